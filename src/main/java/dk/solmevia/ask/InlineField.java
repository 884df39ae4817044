package dk.solmevia.ask;

import dk.solmevia.chat.InputBuffer;
import dk.solmevia.chat.InputKeys;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The small editable input used by approval prompts.
 *
 * <p>The question action stays separate from the editable text:
 * {@link #focused()} says whether typing goes into {@link #buffer}, not
 * whether the action can be confirmed.
 */
public final class InlineField {
    /** What the caller should do after {@link #key}. */
    public enum Key {
        /**
         * The key was consumed as an edit or a movement, and the caller has nothing more to do.
         */
        HANDLED,

        /** Enter or send: confirm the action. */
        SUBMIT,

        /** Tab: keep the action, leave the field. */
        LEAVE,

        /** Not a key this field understands. */
        IGNORED
    }

    /**
     * This is the same cap that answerChange uses when it cleans the submitted text.
     */
    private final InputBuffer buffer = new InputBuffer(Question.MAX_OTHER_CHARS);

    private boolean focused;

    public boolean focused() {
        return focused;
    }

    public void focus() {
        focused = true;
    }

    public void blur() {
        focused = false;
    }

    public String text() {
        return buffer.text();
    }

    public boolean isEmpty() {
        // Whitespace-only text counts as empty, matching answerChange, which refuses a blank
        // change.
        return buffer.text().isBlank();
    }

    public int cursor() {
        return buffer.cursor();
    }

    public int selectionStart() {
        return buffer.selectionStart();
    }

    public int selectionEnd() {
        return buffer.selectionEnd();
    }

    public void type(String s) {
        buffer.type(oneLine(s));
    }

    public void paste(String s) {
        buffer.insert(oneLine(s));
    }

    public void clear() {
        buffer.clear();
    }

    /** The same editing keys as the chat input, except that a field is one line. */
    public Key key(InputKeys.Mapped m, boolean mac, Supplier<String> clipboard, Consumer<String> copy) {
        boolean sel = m.select();
        switch (m.action()) {
            case LEFT -> buffer.left(sel);
            case RIGHT -> buffer.right(sel);
            case WORD_LEFT -> buffer.wordLeft(sel);
            case WORD_RIGHT -> buffer.wordRight(sel, mac);
            // The field is a single line, so line bounds and text bounds are the same.
            case LINE_START, TEXT_START -> buffer.textStart(sel);
            case LINE_END, TEXT_END -> buffer.textEnd(sel);
            case BACKSPACE -> buffer.backspace();
            case DELETE -> buffer.delete();
            case DELETE_WORD_BACK -> buffer.deleteWordBack();
            case DELETE_WORD_FORWARD -> buffer.deleteWordForward(mac);
            // There is no direct delete to a bound: select up to the bound, then delete the
            // selection.
            case DELETE_TO_LINE_START -> {
                buffer.textStart(true);
                buffer.deleteSelection();
            }
            case DELETE_TO_LINE_END -> {
                buffer.textEnd(true);
                buffer.deleteSelection();
            }
            case SELECT_ALL -> buffer.selectAll();
            case COPY -> {
                if (buffer.hasSelection()) copy.accept(buffer.selectedText());
            }
            case CUT -> {
                if (buffer.hasSelection()) copy.accept(buffer.cut());
            }
            case PASTE -> paste(clipboard.get());
            case UNDO -> buffer.undo();
            case REDO -> buffer.redo();
            case ENTER, SEND -> {
                return Key.SUBMIT;
            }
            case TAB -> {
                return Key.LEAVE;
            }
            case NONE -> {
                return Key.IGNORED;
            }
            // Any other action is reported as handled, so the caller treats it as consumed.
            default -> {
                return Key.HANDLED;
            }
        }
        return Key.HANDLED;
    }

    /** The field is one line: line breaks and tabs become a single space. */
    private static String oneLine(String s) {
        // Each run becomes one space: "a\r\nb" becomes "a b".
        return s.replaceAll("[\\r\\n\\t]+", " ");
    }
}
