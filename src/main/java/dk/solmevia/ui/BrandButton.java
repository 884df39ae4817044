package dk.solmevia.ui;

import dk.solmevia.compat.gui.CompatButton;
import dk.solmevia.ui.render.BrandButtonStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * A button drawn in the Architect palette: a border, a face and an optional drop shadow, with
 * colours from {@link BrandButtonStyle} for its variant and state. A label that does not fit is
 * cut with an ellipsis.
 */
public final class BrandButton extends CompatButton {

    /**
     * How long the face holds its pressed state after a keyboard press. A key press has no
     * release event, so the hold is timed.
     */
    private static final long KEY_PRESS_MS = 120;

    private final BrandButtonStyle.Variant variant;

    /** True between a mouse press and its release. */
    private boolean mouseDown;

    /** {@link Util#getMillis} deadline of a keyboard-press hold; {@code 0} when none is running. */
    private long pressedUntil;

    private BrandButton(int x, int y, int w, int h, Component label, OnPress onPress,
            BrandButtonStyle.Variant variant, CreateNarration narration) {
        super(x, y, w, h, label, onPress, narration);
        this.variant = variant;
    }

    public static Builder of(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public BrandButtonStyle.Variant variant() {
        return variant;
    }

    /** Whether the face is currently drawn pressed. */
    boolean pressed() {
        // Pressed while the mouse is held, or until a keyboard hold's deadline passes.
        return mouseDown || Util.getMillis() < pressedUntil;
    }

    /** The palette this button draws with for its current state. Package-private for tests. */
    BrandButtonStyle style() {
        return BrandButtonStyle.of(variant, active, isHovered(), isFocused(), pressed());
    }

    @Override
    protected void mouseDown() {
        mouseDown = true;
    }

    @Override
    protected void mouseUp() {
        mouseDown = false;
    }

    @Override
    protected void keyActivated() {
        // A repeated key press restarts the hold from the latest press rather than adding to it.
        pressedUntil = Util.getMillis() + KEY_PRESS_MS;
    }

    /**
     * Draws the shadow (when the style has one), the border, the face and the centred label, all
     * from the current {@link BrandButtonStyle}. The label is read from {@link #getMessage()} every
     * frame.
     */
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        BrandButtonStyle s = style();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // Border and face start s.drop() px below the button's top edge.
        int top = y + s.drop();
        // With a shadow, the bottom 2 px are kept for the shadow strip instead of the face.
        int faceBottom = s.hasShadow() ? y + h - 2 : y + h;

        if (s.hasShadow()) {
            g.fill(x, faceBottom, x + w, y + h, s.shadow());
        }
        g.fill(x, top, x + w, faceBottom, s.border());
        // The face is inset 1 px on every side, so the border fill shows as a 1 px frame.
        g.fill(x + 1, top + 1, x + w - 1, faceBottom - 1, s.face());

        Font font = Minecraft.getInstance().font;
        Component label = getMessage();
        // The label gets w - 6 px, 3 each side. When it does not fit, it is cut to leave room for
        // the ellipsis: a 150 px button allows 144 px in all.
        String text = font.width(label) <= w - 6 ? label.getString()
                : font.plainSubstrByWidth(label.getString(), (w - 6) - font.width("…")) + "…";
        int textX = x + (w - font.width(text)) / 2;
        // The label is centred in the face between top and faceBottom, then nudged 1 px down.
        int textY = top + (faceBottom - top - font.lineHeight) / 2 + 1;
        g.text(font, text, textX, textY, s.text(), false);
    }

    /** Fluent construction -- bounds and variant are easy to get wrong positionally. */
    public static final class Builder {
        private final Component label;
        private final OnPress onPress;
        private BrandButtonStyle.Variant variant = BrandButtonStyle.Variant.SECONDARY;
        private int x;
        private int y;
        /**
         * The default size is 150 by 20 when bounds() is not called.
         */
        private int w = 150;
        private int h = 20;
        private @Nullable CreateNarration narration;

        private Builder(Component label, OnPress onPress) {
            this.label = label;
            this.onPress = onPress;
        }

        /** The palette variant the button draws with. */
        public Builder variant(BrandButtonStyle.Variant variant) {
            this.variant = variant;
            return this;
        }

        /** Position and size. */
        public Builder bounds(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            return this;
        }

        public BrandButton build() {
            return new BrandButton(x, y, w, h, label, onPress, variant,
                    narration != null ? narration : DEFAULT_NARRATION);
        }
    }
}
