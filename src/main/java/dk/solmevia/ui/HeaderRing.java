package dk.solmevia.ui;

import dk.solmevia.compat.gui.Gfx;
import dk.solmevia.ui.render.ContextRing;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * The chat toolbar's context ring: painted at {@link Gfx} virtual scale, bypassing the client GUI
 * scale, with one {@link net.minecraft.client.gui.GuiGraphicsExtractor#fill} per same-color run, per
 * row. The pixels are cached while both the size and the fill are steady.
 */
final class HeaderRing {

    private int cachedD = -1;
    private @Nullable Integer cachedPct;
    private int[] cached = new int[0];

    /** Virtual-px width of the ring's layout box. */
    static int width(int size, int guiScale) {
        int s = Math.max(1, guiScale);
        // Round up to whole virtual px so the box never clips the ring; e.g. diameter 25 at scale
        // 2 gives (25 + 1) / 2 = 13.
        return (ContextRing.diameter(size, s) + s - 1) / s;
    }

    /**
     * Draw the ring with its left edge at virtual {@code x} and its center at virtual {@code centerY}.
     * State: leaves the graphics' own scale untouched (push/pop via {@link Gfx}).
     */
    void draw(GuiGraphicsExtractor g, int x, float centerY, int size, int guiScale, @Nullable Integer pct) {
        int s = Math.max(1, guiScale);
        int d = ContextRing.diameter(size, s);
        // Pixels are rebuilt only when the device diameter or the fill changes; a null fill
        // compares equal to a null fill.
        if (d != cachedD || !Objects.equals(pct, cachedPct)) {
            cached = ContextRing.pixels(d, pct);
            cachedD = d;
            cachedPct = pct;
        }
        int ox = x * s;
        // Rounded to a whole device px; e.g. centerY 10.5, scale 2, diameter 25 gives 21 - 12.5 =
        // 8.5, so the top row lands on 9.
        int oy = Math.round(centerY * s - d / 2.0f);
        Gfx.push(g);
        Gfx.scale(g, 1f / s);
        // One fill per run of equal ARGB in a row, not per pixel.
        for (int row = 0; row < d; row++) {
            int col = 0;
            while (col < d) {
                int argb = cached[row * d + col];
                int end = col + 1;
                while (end < d && cached[row * d + end] == argb) {
                    end++;
                }
                // Fully transparent runs are skipped.
                if (argb >>> 24 != 0) {
                    g.fill(ox + col, oy + row, ox + end, oy + row + 1, argb);
                }
                col = end;
            }
        }
        Gfx.pop(g);
    }
}
