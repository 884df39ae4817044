package dk.solmevia.ui;

import dk.solmevia.chat.ChatMode;

import java.util.function.Consumer;

/**
 * The mode selector's state, kept apart from any widget: whether the menu hangs open and which
 * row the keyboard has. Nothing here knows a pixel.
 */
final class ModeMenu {

    /** The rows, in the order they are drawn. The index is what {@link #highlighted()} holds. */
    static final ChatMode[] ITEMS = ChatMode.values();

    static final int KEY_ENTER = 40;
    static final int KEY_ESCAPE = 41;
    static final int KEY_RIGHT = 79;
    static final int KEY_LEFT = 80;
    static final int KEY_DOWN = 81;
    static final int KEY_UP = 82;
    static final int KEY_KP_ENTER = 88;

    private boolean open;
    private int highlighted;

    boolean isOpen() { return open; }

    int highlighted() { return highlighted; }

    /** Opens the menu with the current mode preselected, or closes it if it is open. */
    void toggle(ChatMode active) {
        if (open) {
            close();
        } else {
            open = true;
            // indexOf falls back to row 0 when the mode is not in ITEMS.
            highlighted = indexOf(active);
        }
    }

    void close() {
        open = false;
    }

    /** Moves the highlight to the row under the pointer. Out-of-range rows are ignored. */
    void hover(int row) {
        if (open && row >= 0 && row < ITEMS.length) {
            highlighted = row;
        }
    }

    /**
     * Applies a choice and closes. Choosing the mode already shown is a no-op: it closes the
     * drawer and does not hand a redundant switch to the session.
     */
    void choose(int row, ChatMode active, Consumer<ChatMode> onSelect) {
        // Closes first, so an out-of-range row still shuts the menu without a selection.
        close();
        if (row >= 0 && row < ITEMS.length && ITEMS[row] != active) {
            onSelect.accept(ITEMS[row]);
        }
    }

    /** Returns true if a key was consumed, so the caller stops propagating it. */
    boolean keyPressed(int key, ChatMode active, Consumer<ChatMode> onSelect) {
        if (!open) {
            return false;
        }
        switch (key) {
            case KEY_ENTER, KEY_KP_ENTER -> choose(highlighted, active, onSelect);
            case KEY_ESCAPE -> close();
            case KEY_DOWN -> highlighted = (highlighted + 1) % ITEMS.length;
            // Adding the length before subtracting keeps the index non-negative. With 3 rows, up
            // from 0 gives (0 + 3 - 1) % 3 = 2.
            case KEY_UP -> highlighted = (highlighted + ITEMS.length - 1) % ITEMS.length;
            // Other keys are not consumed, even with the menu open.
            default -> { return false; }
        }
        return true;
    }

    private static int indexOf(ChatMode m) {
        for (int i = 0; i < ITEMS.length; i++) {
            if (ITEMS[i] == m) {
                return i;
            }
        }
        return 0;
    }
}
