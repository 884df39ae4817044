package dk.solmevia.ui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The overlay card shell: a drop shadow, the border, the fill, and a coloured
 * severity bar, plus the geometry for placing and stacking cards and a corner
 * close button.
 */
final class ToastCard {

    /** Width of the severity bar at the card's left edge. */
    static final int BAR = 4;
    static final int SHADOW = 2;
    static final int MARGIN = 6;
    static final int STACK_GAP = 6;

    /** The least width for a card placed beside the panel. */
    static final int MIN_BESIDE_W = 130;
    private static final int BORDER_W = 2;

    private ToastCard() {
    }

    enum Kind {
        INFO(0xFFE07A3F),
        OK(0xFF5FAE3E),
        WARN(0xFFF2C744),
        ERROR(0xFFFF6B5E);

        final int bar;

        Kind(int bar) {
            this.bar = bar;
        }
    }

    record Slot(int x1, int w, boolean beside) {
    }

    /**
     * Where a card goes: beside, to the LEFT of {@code leftEdge}, when there is at
     * least {@link #MIN_BESIDE_W} of room, otherwise right-aligned inside the panel.
     *
     * @param maxW the width the card would take if it had the room — it may take less
     */
    static Slot slot(int leftEdge, int panelX, int panelW, int maxW) {
        // This is the room left of leftEdge after a margin on each side and the shadow. Example:
        // leftEdge 200 gives 200 - 12 - 2 = 186, enough to go beside.
        int space = leftEdge - 2 * MARGIN - SHADOW;
        if (space >= MIN_BESIDE_W) {
            // x1 is the card's right edge, kept MARGIN plus SHADOW clear of leftEdge so the shadow
            // doesn't touch it.
            return new Slot(leftEdge - MARGIN - SHADOW, Math.min(maxW, space), true);
        }
        // The card is at least 80 wide even when the panel is narrower.
        int w = Math.max(80, Math.min(maxW, panelW - 2 * MARGIN));
        return new Slot(panelX + panelW - MARGIN, w, false);
    }

    /**
     * One card column's vertical flow: each card claims its height, and the next
     * card starts below it.
     */
    static final class Stack {

        private int y;

        Stack(int top) {
            y = top;
        }

        /** Where the next card in this column may start. */
        int peek() {
            return y;
        }

        /** Claims {@code height}, advancing by the gap beneath. Returns the card's top. */
        int next(int height) {
            int at = y;
            // The advance includes SHADOW, so the next card starts below the previous card's
            // shadow, plus the gap.
            y += height + SHADOW + STACK_GAP;
            return at;
        }
    }

    /** Inner x: the card's left edge, past the accent bar, with horizontal padding. */
    static int contentX(int x0, int pad) {
        return x0 + BAR + pad;
    }

    /** Paints the card's shadow, border, fill and severity bar at {@code x0, y0, x1, y1}. */
    static void paint(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, Kind kind, boolean hover) {
        // Each fill covers the one before, so the order matters: shadow, then border colour, then
        // inner fill, then bar.
        g.fill(x0 + SHADOW, y0 + SHADOW, x1 + SHADOW, y1 + SHADOW, 0xFF0A0B0D);
        g.fill(x0, y0, x1, y1, hover ? 0xFF4A515A : 0xFF343A42);
        // The inset leaves a BORDER_W rim of the border colour showing.
        g.fill(x0 + BORDER_W, y0 + BORDER_W, x1 - BORDER_W, y1 - BORDER_W, 0xFF1F2328);
        // The bar is painted last, so it covers the border along the left edge.
        g.fill(x0, y0, x0 + BAR, y1, kind.bar);
    }

    /**
     * The corner dismiss, as a rectangle {x, y, w, h}: inset by {@code pad} from the
     * top-right, sized to the text line.
     */
    static int[] closeRect(int x1, int y0, int pad, int lineHeight) {
        // The square's side is the line height plus 2 px.
        int s = lineHeight + 2;
        return new int[]{x1 - pad - s, y0 + pad - 1, s, s};
    }

    /** A filled square with a centred bold ×. */
    static void paintClose(GuiGraphicsExtractor g, Font font, int[] r, boolean hover) {
        g.fill(r[0], r[1], r[0] + r[2], r[1] + r[3], hover ? 0xFF353B43 : 0xFF2A2F36);
        Component x = Component.literal("\u00d7").withStyle(ChatFormatting.BOLD);
        // The × is centred horizontally by its measured width.
        g.text(font, x, r[0] + (r[2] - font.width(x)) / 2, r[1] + (r[3] - 8) / 2,
                hover ? 0xFFFFFFFF : 0xFFE8EBE6, false);
    }
}
