// Stand-in for Minecraft's KeyEvent (stubs/): only what Architect calls.
package net.minecraft.client.input;

/** A key press: {@code key} is a USB HID usage id, {@code modifiers} the left/right bit mask. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public static final int ENTER = 40;
    public static final int ESCAPE = 41;
    public static final int BACKSPACE = 42;
    public static final int TAB = 43;
    public static final int SPACE = 44;
    public static final int HOME = 74;
    public static final int DELETE = 76;
    public static final int END = 77;
    public static final int RIGHT = 79;
    public static final int LEFT = 80;
    public static final int DOWN = 81;
    public static final int UP = 82;
    public static final int KP_ENTER = 88;

    public KeyEvent(int key, int modifiers) {
        this(key, 0, modifiers);
    }

    @Override
    public int input() {
        return key;
    }

    public boolean isEscape() {
        return key == ESCAPE;
    }

    /** Enter, keypad Enter or Space: the keys that press a focused button. */
    public boolean isSelection() {
        return key == ENTER || key == KP_ENTER || key == SPACE;
    }

}
