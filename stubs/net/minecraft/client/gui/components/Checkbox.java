// Stand-in for Minecraft's Checkbox (stubs/): only what Architect calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A labelled box toggled by a click or by Enter/Space while focused; drawn as "[x] label". */
public class Checkbox extends AbstractWidget {
    private static final int BOX = 17;
    private static final int GAP = 4;

    private final Font font;
    private boolean selected;
    private final @Nullable OnValueChange onValueChange;

    private Checkbox(int x, int y, int width, Component message, Font font, boolean selected,
            @Nullable OnValueChange onValueChange) {
        super(x, y, width, BOX, message);
        this.font = font;
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    /** Flips the box and reports the new value. */
    public void onPress() {
        selected = !selected;
        if (onValueChange != null) onValueChange.onValueChange(this, selected);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !event.isSelection()) return false;
        playDownSound(Minecraft.getInstance().getSoundManager());
        onPress();
        return true;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(getX(), getY(), getX() + BOX, getY() + BOX, active ? 0xFF8B8B8B : 0xFF4B4B4B);
        int color = active ? 0xFFE0E0E0 : 0xFFA0A0A0;
        // The box is drawn as the text "[x]" or "[ ]" over a plain fill, where Minecraft draws a
        // checkbox sprite.
        g.text(font, selected ? "[x]" : "[ ]", getX(), getY() + (BOX - 8) / 2, color, false);
        g.text(font, getMessage(), getX() + BOX + GAP, getY() + (BOX - 8) / 2, color, false);
    }

    /** Called with the new value after a toggle. */
    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean selected);
    }

    /** Builds a checkbox; its width is the box plus the label, capped by {@link #maxWidth}. */
    public static final class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private int maxWidth = Integer.MAX_VALUE;
        private boolean selected;
        private @Nullable OnValueChange onValueChange;

        private Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox build() {
            int w = Math.min(maxWidth, BOX + GAP + font.width(message));
            return new Checkbox(x, y, w, message, font, selected, onValueChange);
        }
    }
}
