package dk.solmevia.ui.render;

/** The font faces chat text uses. */
public enum Face {
    REGULAR("regular"), SEMIBOLD("semibold"), ITALIC("italic"), MONO("mono");

    /** Base id of the face. */
    public final String id;

    Face(String id) { this.id = id; }

    /** The face a text run needs (inline code wins over emphasis, bold over italic). */
    public static Face of(boolean bold, boolean italic, boolean code) {
        // The order sets precedence. Bold plus italic gives SEMIBOLD; there is no bold-italic
        // face.
        if (code) return MONO;
        if (bold) return SEMIBOLD;
        if (italic) return ITALIC;
        return REGULAR;
    }
}
