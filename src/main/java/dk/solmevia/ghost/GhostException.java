package dk.solmevia.ghost;

import dk.solmevia.i18n.Tr;

/** A ghost error with a localized, user-facing message. */
public class GhostException extends RuntimeException {

    private final Tr text;

    /** @param text The message; its English form becomes {@link #getMessage()}. */
    public GhostException(Tr text) {
        // getMessage() is always the English form, whatever language the player sees.
        super(text.english());
        this.text = text;
    }

    /** Like {@link #GhostException(Tr)}, with a cause. */
    public GhostException(Tr text, Throwable cause) {
        super(text.english(), cause);
        this.text = text;
    }

    /**
     * The literal text is shown as given, without translation.
     */
    public GhostException(String message) { this(Tr.literal(message)); }

    /** The localized message this exception carries. */
    public Tr text() { return text; }
}
