/*
 * Builds a checkbox placed at x,y with a width cap and an initial selected state.
 */
package dk.solmevia.compat.gui;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.network.chat.Component;

/**
 * Checkbox factory.
 */
public final class Checkboxes {
    private Checkboxes() {}

    public static Checkbox create(
            Component label, Font font, int x, int y, int maxWidth, boolean selected, Consumer<Boolean> onChange) {
        // The change listener receives the checkbox and its new value; the lambda drops the
        // checkbox, so callers only ever see the boolean.
        return Checkbox.builder(label, font)
                .pos(x, y)
                .maxWidth(maxWidth)
                .selected(selected)
                .onValueChange((cb, v) -> onChange.accept(v))
                .build();
    }
}
