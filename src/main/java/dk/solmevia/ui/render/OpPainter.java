package dk.solmevia.ui.render;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class OpPainter {
    // Distance from the font's draw origin down to its baseline.
    private static final int DRAW_BASELINE = 7;

    private OpPainter() {
    }

    /** Draws the ops that intersect the viewport band [clipTop, clipBottom). */
    public static void paint(GuiGraphicsExtractor g, Font font, ChatFonts fonts,
                             Laid laid, int x, int y, int clipTop, int clipBottom) {
        for (Laid.Op op : laid.ops()) {
            // Skips ops entirely outside the band. The bottom edge is exclusive.
            if (op.bottom() + y <= clipTop || op.top() + y >= clipBottom) {
                continue;
            }
            if (op instanceof Laid.Rect r) {
                g.fill(x + r.x0(), y + r.y0(), x + r.x1(), y + r.y1(), r.color());
            } else if (op instanceof Laid.Text t) {
                // Aligns baselines. With a baseline of 7, the text is drawn at the line's top.
                g.text(font, fonts.component(t.runs()), x + t.x(), y + t.y() + t.baseline() - DRAW_BASELINE,
                        0xFFFFFFFF, false);
            }
        }
    }
}
