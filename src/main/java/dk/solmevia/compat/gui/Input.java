package dk.solmevia.compat.gui;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Wrappers around the vanilla input events that {@link CompatScreen} hands its subclasses. The
 * vanilla events already number keys as USB HID usage ids (Enter 40, Escape 41, keypad Enter 88),
 * carry a left and a right bit per modifier (Shift 0x3, Ctrl 0xC0, Alt 0x300, Super 0xC00) and
 * number mouse buttons from 1 (primary), which is what callers and {@code InputKeys} expect.
 */
public final class Input {
    private Input() {}

    /** A mouse button press, release or drag at GUI coordinates. */
    public record Click(MouseButtonEvent mc) {
        /** The button: 1 is the primary (left) button. */
        public int button() {
            return mc.button();
        }

        public double x() {
            return mc.x();
        }

        public double y() {
            return mc.y();
        }

        public boolean hasShiftDown() {
            return mc.hasShiftDown();
        }
    }

    /** A key press. */
    public record Key(KeyEvent mc) {
        /** The key as a USB HID usage id. */
        public int key() {
            return mc.key();
        }

        /** The modifier mask, one left and one right bit per modifier. */
        public int modifiers() {
            return mc.modifiers();
        }

        public boolean isEscape() {
            return mc.isEscape();
        }

        public boolean hasShiftDown() {
            return mc.hasShiftDown();
        }
    }

    /** A typed character. */
    public record Char(CharacterEvent mc) {
        /** The Unicode code point typed. */
        public int codepoint() {
            return mc.codepoint();
        }

        /** Whether the character may go into chat text. */
        public boolean isAllowedChatCharacter() {
            return mc.isAllowedChatCharacter();
        }

        public String codepointAsString() {
            return mc.codepointAsString();
        }
    }
}
