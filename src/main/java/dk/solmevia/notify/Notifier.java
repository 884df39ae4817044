package dk.solmevia.notify;

import dk.solmevia.ask.Question;
import dk.solmevia.chat.Conversation;
import dk.solmevia.i18n.Tr;

import java.util.function.BooleanSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Notifies the player when the model answers (or asks them a question) while the terminal is
 * closed. Toasts go to a {@link Sink}; {@link #lastShown()} and {@link #terminalOpened()} expose
 * the state.
 */
public final class Notifier implements Conversation.Listener {

    /** Preview length cap for the toast body. */
    static final int PREVIEW_CHARS = 90;

    /** What the HUD sink is asked to render. */
    public record Toast(Tr title, String preview, String hintKey, boolean sound) {}

    /** Where the toast is drawn. */
    public interface Sink {
        void show(Toast toast);

        /** Tear down immediately (the terminal opened). */
        void hide();
    }

    /**
     * Queried on every event, not cached.
     */
    private final BooleanSupplier terminalOpen;
    /** Both default on; real settings are wired in via {@link #setPreferences}. */
    private BooleanSupplier enabled = () -> true;
    private BooleanSupplier sound = () -> true;
    /**
     * A no-op sink until setSink is called; toasts shown before that are still recorded in last.
     */
    private Sink sink = new Sink() {
        @Override public void show(final Toast toast) {}
        @Override public void hide() {}
    };
    /** A reply arrived while the terminal was closed and hasn't been seen yet. */
    private @Nullable String unseen;
    /**
     * The toast as actually shown, with sound already dropped when sound is off.
     */
    private @Nullable Toast last;

    public Notifier(final BooleanSupplier terminalOpen) {
        this.terminalOpen = terminalOpen;
    }

    public void setSink(final Sink sink) {
        this.sink = sink;
    }

    /** The master switch and sound setting, read per event. */
    public void setPreferences(final BooleanSupplier enabled, final BooleanSupplier sound) {
        this.enabled = enabled;
        this.sound = sound;
    }

    /** Shows a toast when enabled; drops its sound when sound is turned off. */
    private void show(final Toast t) {
        // When disabled, neither last nor the sink is touched.
        if (!enabled.getAsBoolean()) {
            return;
        }
        // Sound is dropped only when the toast wants it and the sound setting is off.
        final boolean dropSound = t.sound() && !sound.getAsBoolean();
        final Toast shown = dropSound ? new Toast(t.title(), t.preview(), t.hintKey(), false) : t;
        this.last = shown;
        this.sink.show(shown);
    }

    /** A model reply completed — toast only when the terminal is closed. */
    @Override
    public void onReplyFinished(final String messageId, final String text) {
        if (this.terminalOpen.getAsBoolean()) {
            return; // the reply is already on the terminal's screen
        }
        // Only the first unseen reply is kept; later replies still toast, but terminalOpened
        // returns the earliest id.
        if (this.unseen == null) {
            this.unseen = messageId;
        }
        // The unseen id above is recorded even when notifications are disabled, since show only
        // gates the toast.
        this.show(new Toast(Tr.of("architect.notify.reply"), preview(text),
                "architect.notify.open_hint", true));
    }

    /** The model asked a question — toast with sound while the terminal is closed. */
    @Override
    public void onQuestion(final Question q) {
        // Questions never set the unseen reply.
        if (!this.terminalOpen.getAsBoolean()) {
            this.show(questionToast(q, true));
        }
    }

    /**
     * The terminal closed while a question is still open: shows the question again, without sound.
     */
    public void terminalClosed(final @Nullable Question open) {
        // Does not check terminalOpen; a null question shows nothing.
        if (open != null) {
            this.show(questionToast(open, false));
        }
    }

    /**
     * The player opened the terminal. Returns the reply they hadn't seen yet and clears the
     * pending toast; null if nothing was pending.
     */
    public @Nullable String terminalOpened() {
        // Reads and clears in one step, and hides the sink even if nothing was shown.
        final String id = this.unseen;
        this.unseen = null;
        this.last = null;
        this.sink.hide();
        return id;
    }

    /** The last toast shown, or null after the terminal opened. */
    public @Nullable Toast lastShown() {
        return this.last;
    }

    /** Shows the given toast, only while the terminal is closed. */
    public void announce(final Toast toast) {
        // Same terminal gate as replies, but the unseen reply is left alone.
        if (!this.terminalOpen.getAsBoolean()) {
            this.show(toast);
        }
    }

    static String preview(final String markdown) {
        // Uses the last paragraph outside code fences, stripped of markdown.
        String para = "";
        final StringBuilder cur = new StringBuilder();
        boolean fence = false;
        // The -1 limit keeps trailing empty lines; they only end the current paragraph.
        for (final String raw : markdown.split("\n", -1)) {
            String line = raw.strip();
            // Fence lines are dropped themselves; an unclosed fence hides everything after it.
            if (line.startsWith("```")) {
                fence = !fence;
            } else if (!fence) {
                if (line.isEmpty() || line.matches("[-*_]{3,}")) { // blank or thematic break
                    if (!cur.isEmpty()) {
                        para = cur.toString();
                        cur.setLength(0);
                    }
                } else {
                    // Removes one leading heading, quote, bullet or list-number marker, e.g. "##
                    // Done" becomes "Done" and "2) Next" becomes "Next".
                    line = line.replaceFirst("^(#{1,6}\\s+|>\\s*|[-*+]\\s+|\\d+[.)]\\s+)", "");
                    if (!cur.isEmpty()) {
                        cur.append(' ');
                    }
                    cur.append(line);
                }
            }
        }
        // Flushes a last paragraph that no blank line closed.
        if (!cur.isEmpty()) {
            para = cur.toString();
        }
        // Removes bold markers and backticks, then lone * or _ at word edges: "**Wall** is
        // _done_." becomes "Wall is done.", while "foo_bar" stays as is.
        final String plain = para
                .replace("**", "").replace("`", "")
                .replaceAll("(^|\\s)[*_]([^*_\\s])", "$1$2")
                .replaceAll("([^*_\\s])[*_](?=\\s|$|[.,!?:;])", "$1")
                .replaceAll("\\s+", " ").strip();
        if (plain.length() <= PREVIEW_CHARS) {
            return plain;
        }
        // Backs off to the last space only past index 60: a space at 75 keeps 75 chars, while a
        // last space at 40 keeps all 90 and cuts mid-word.
        String cut = plain.substring(0, PREVIEW_CHARS);
        final int space = cut.lastIndexOf(' ');
        if (space > PREVIEW_CHARS - 30) {
            cut = cut.substring(0, space);
        }
        // The ellipsis makes the result up to PREVIEW_CHARS + 1 chars.
        return cut.stripTrailing() + "…";
    }

    /**
     * The toast for a question; {@code sound} tells whether it plays a sound.
     */
    private static Toast questionToast(final Question q, final boolean sound) {
        // The question text gets the same markdown stripping and length cap as replies.
        return new Toast(Tr.of("architect.ask.reminder.title"), preview(q.text()),
                "architect.ask.reminder.body", sound);
    }
}
