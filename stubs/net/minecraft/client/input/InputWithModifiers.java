// Stand-in for Minecraft's InputWithModifiers (stubs/): only what Architect calls.
package net.minecraft.client.input;

/**
 * An input event carrying a modifier mask. Keys are USB HID usage ids (Enter 40, Escape 41,
 * Space 44, keypad Enter 88); the mask has a left and a right bit per modifier: Shift 0x1|0x2,
 * Ctrl 0x40|0x80, Alt 0x100|0x200, Super/Cmd 0x400|0x800.
 */
public interface InputWithModifiers {
    int SHIFT = 0x3;
    int CONTROL = 0xC0;
    int ALT = 0x300;
    int SUPER = 0xC00;

    /** The key id or mouse button number. */
    int input();

    int modifiers();

    default boolean hasShiftDown() {
        return (modifiers() & SHIFT) != 0;
    }

}
