package dk.solmevia.compat.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.chat.InputKeys;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class InputTest {

    /** A screen that maps each key the way the terminal does. */
    private static final class Probe extends CompatScreen {
        InputKeys.Mapped mapped = new InputKeys.Mapped(InputKeys.Action.NONE, false);

        Probe() {
            super(Component.literal("probe"));
        }

        @Override
        public boolean keyPressed(Input.Key e) {
            mapped = InputKeys.map(e.key(), e.modifiers(), false);
            return true;
        }
    }

    @Test
    void vanillaKeysReachTheEditingKeysAsHidWithLeftRightModifiers() {
        Probe screen = new Probe();
        // Left arrow (HID 80) with right Ctrl (0x80) and left Shift (0x1): extend by a word.
        screen.keyPressed(new KeyEvent(80, 0, 0x81));
        assertEquals(InputKeys.Action.WORD_LEFT, screen.mapped.action());
        assertTrue(screen.mapped.select());
        // C (HID 6) with left Ctrl: copy.
        screen.keyPressed(new KeyEvent(6, 0, 0x40));
        assertEquals(InputKeys.Action.COPY, screen.mapped.action());
        // Keypad Enter (HID 88) alone: the buffer decides.
        screen.keyPressed(new KeyEvent(88, 0, 0));
        assertEquals(InputKeys.Action.ENTER, screen.mapped.action());
    }
}
