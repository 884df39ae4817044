package dk.solmevia.chat;

/**
 * Modifier-aware reduction of key events to editing {@link Action}s.
 *
 * <p>With {@code mac} set, the macOS spellings apply: {@code ⌘} is the
 * primary (copy/paste/undo) and line modifier, {@code ⌥} the word modifier,
 * and {@code Ctrl+A}/{@code Ctrl+E} move to the line start/end. Otherwise
 * {@code Ctrl} is both the primary and the word modifier.
 */
public final class InputKeys {
    private InputKeys() {}

    public enum Action {
        LEFT, RIGHT,
        WORD_LEFT, WORD_RIGHT,
        LINE_START, LINE_END,
        TEXT_START, TEXT_END,
        UP, DOWN,
        BACKSPACE, DELETE,
        DELETE_WORD_BACK, DELETE_WORD_FORWARD,
        DELETE_TO_LINE_START, DELETE_TO_LINE_END,
        SELECT_ALL, COPY, CUT, PASTE, UNDO, REDO,
        /**
         * ENTER leaves the choice to the buffer, while NEWLINE and SEND are forced.
         */
        ENTER, NEWLINE, SEND, TAB,
        NONE
    }

    /** An action plus whether {@code shift} turns it into a selection extend. */
    public record Mapped(Action action, boolean select) {
        static final Mapped NONE = new Mapped(Action.NONE, false);
    }

    /**
     * @param key the key code (USB HID usage numbering)
     * @param mods the modifier bit mask (left and right bit per modifier)
     * @param mac use the macOS modifier spellings
     */
    public static Mapped map(int key, int mods, boolean mac) {
        // Each modifier has a left and a right bit, and either one sets the flag.
        boolean shift = (mods & 0x3) != 0;   // either Shift
        boolean ctrl = (mods & 0xc0) != 0;   // either Ctrl
        boolean alt = (mods & 0x300) != 0;   // either Alt/⌥
        boolean cmd = (mods & 0xc00) != 0;   // either ⌘/Super
        // The primary modifier counts only without the other of Ctrl and ⌘, so Ctrl+⌘+C maps to
        // nothing.
        boolean primary = mac ? cmd && !ctrl : ctrl && !cmd;
        // Shift is not excluded here, so Shift plus the word modifier extends a selection by
        // words.
        boolean word    = mac ? alt && !cmd && !ctrl : ctrl && !alt && !cmd;
        boolean plain   = !ctrl && !alt && !cmd;
        // Unlisted keys map to NONE. Plain Enter maps to ENTER so that InputBuffer.enter() decides
        // between sending and a line break. On mac either ⌘ or Ctrl with Enter sends; elsewhere
        // only Ctrl does. Tab maps only with no modifier at all, Shift included.
        return switch (key) {
            // A: select all; on mac Ctrl+A goes to the line start.
            case 4 -> primary && !alt && !shift ? of(Action.SELECT_ALL)
                    : mac && ctrl && !cmd && !alt ? new Mapped(Action.LINE_START, shift) : Mapped.NONE;
            // C
            case 6 -> primary && !alt && !shift ? of(Action.COPY) : Mapped.NONE;
            // E: on mac Ctrl+E goes to the line end.
            case 8 -> mac && ctrl && !cmd && !alt ? new Mapped(Action.LINE_END, shift) : Mapped.NONE;
            // V
            case 25 -> primary && !alt && !shift ? of(Action.PASTE) : Mapped.NONE;
            // X
            case 27 -> primary && !alt && !shift ? of(Action.CUT) : Mapped.NONE;
            // Y: redo outside mac.
            case 28 -> !mac && primary && !alt && !shift ? of(Action.REDO) : Mapped.NONE;
            // Z: undo, with Shift redo.
            case 29 -> primary && !alt ? of(shift ? Action.REDO : Action.UNDO) : Mapped.NONE;
            // Enter and keypad Enter.
            case 40, 88 -> (mac ? cmd || ctrl : ctrl) ? of(Action.SEND)
                    : shift ? of(Action.NEWLINE) : of(Action.ENTER);
            // Backspace
            case 42 -> mac
                    ? (cmd ? of(Action.DELETE_TO_LINE_START)
                            : alt ? of(Action.DELETE_WORD_BACK) : of(Action.BACKSPACE))
                    : ctrl && shift ? of(Action.DELETE_TO_LINE_START)
                            : ctrl ? of(Action.DELETE_WORD_BACK) : of(Action.BACKSPACE);
            // Tab
            case 43 -> plain && !shift ? of(Action.TAB) : Mapped.NONE;
            // Home
            case 74 -> new Mapped((mac ? cmd : ctrl) ? Action.TEXT_START : Action.LINE_START, shift);
            // Delete (forward)
            case 76 -> mac
                    ? (cmd ? of(Action.DELETE_TO_LINE_END)
                            : alt ? of(Action.DELETE_WORD_FORWARD) : of(Action.DELETE))
                    : ctrl && shift ? of(Action.DELETE_TO_LINE_END)
                            : ctrl ? of(Action.DELETE_WORD_FORWARD) : of(Action.DELETE);
            // End
            case 77 -> new Mapped((mac ? cmd : ctrl) ? Action.TEXT_END : Action.LINE_END, shift);
            // Right
            case 79 -> new Mapped(
                    mac && cmd ? Action.LINE_END
                            : word ? Action.WORD_RIGHT : Action.RIGHT, shift);
            // Left
            case 80 -> new Mapped(
                    mac && cmd ? Action.LINE_START
                            : word ? Action.WORD_LEFT : Action.LEFT, shift);
            // Down
            case 81 -> new Mapped(mac && cmd ? Action.TEXT_END : Action.DOWN, shift);
            // Up
            case 82 -> new Mapped(mac && cmd ? Action.TEXT_START : Action.UP, shift);
            default -> Mapped.NONE;
        };
    }

    /**
     * Actions built here ignore Shift, so copy, paste, deletions and Enter never extend a
     * selection.
     */
    private static Mapped of(Action a) {
        return new Mapped(a, false);
    }
}
