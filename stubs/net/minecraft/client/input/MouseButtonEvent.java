// Stand-in for Minecraft's MouseButtonEvent (stubs/): only what Architect calls.
package net.minecraft.client.input;

/**
 * A mouse button press or release at GUI coordinates. Buttons are numbered as HID button usages:
 * 1 is the primary (left) button, 2 the secondary (right), 3 the middle.
 */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    public MouseButtonEvent(double x, double y, int button) {
        this(x, y, button, 0);
    }

    @Override
    public int input() {
        return button;
    }
}
