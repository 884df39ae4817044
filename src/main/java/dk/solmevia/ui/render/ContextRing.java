package dk.solmevia.ui.render;

import org.jspecify.annotations.Nullable;

/**
 * The context-fullness ring as a CPU-filled ARGB bitmap: a thin track ring plus a thicker fill arc
 * running clockwise from the top. Coverage is computed as a 4×4 supersample per pixel so the ring
 * stays anti-aliased at any diameter.
 *
 * <p>The fill color steps with the percentage: GREEN below 50%, DARK_GREEN from 50%, ORANGE from 70%
 * and RED from 85%.
 */
public final class ContextRing {
    private ContextRing() {}

    /** Supersamples per pixel along each axis. */
    private static final int SS = 4;

    static final int GREEN = 0xFF5FAE3E;
    static final int DARK_GREEN = 0xFF3F7F27;
    static final int ORANGE = 0xFFD9A52A;
    static final int RED = 0xFFFF6B5E;

    /** The track ring's color. */
    public static final int TRACK = 0xFF55595F;

    /**
     * Thresholds are inclusive. A value above 100 stays RED and a negative one stays GREEN.
     */
    public static int color(int pct) {
        if (pct >= 85) return RED;
        if (pct >= 70) return ORANGE;
        return pct >= 50 ? DARK_GREEN : GREEN;
    }

    /** The ring's pixel diameter for an icon size at the current GUI scale (at least 5). */
    public static int diameter(int size, int guiScale) {
        // 0.727 × 1.1 is about 0.8 of the scaled size. Example: size 16 at scale 2 gives
        // round(25.59) = 26. A GUI scale below 1 counts as 1.
        return Math.max(5, Math.round(0.727f * size * Math.max(1, guiScale) * 1.1f));
    }

    /** The ring bitmap ({@code d}×{@code d}, row-major): a track ring 10% of the diameter thick and,
     *  for a positive {@code pct}, a fill arc 23% thick in {@link #color}. {@code pct} null = no fill. */
    public static int[] pixels(int d, @Nullable Integer pct) {
        // mid is the centerline radius: the thick arc's outer edge touches the bitmap edge, and
        // the thin track is centered inside it. The minimum thicknesses keep tiny rings visible.
        double thinT = Math.max(1.0, d * 0.10), thickT = Math.max(2.0, d * 0.23), mid = d / 2.0 - thickT / 2;
        double c = d / 2.0;
        // The arc length is clamped to 0..100, but color() gets the raw pct.
        double frac = pct == null ? 0.0 : Math.max(0, Math.min(100, pct)) / 100.0;
        int fillColor = pct == null ? 0 : color(pct);
        int[] px = new int[d * d];
        for (int y = 0; y < d; y++) for (int x = 0; x < d; x++) {
            int nFill = 0, nTrack = 0;
            for (int sy = 0; sy < SS; sy++) for (int sx = 0; sx < SS; sx++) {
                double dx = x + (sx + 0.5) / SS - c, dy = y + (sy + 0.5) / SS - c;
                double dist = Math.abs(Math.hypot(dx, dy) - mid);
                // Where the arc and the track overlap, the sample counts as fill only.
                if (dist <= thickT / 2 && frac > 0 && clockwiseFromTop(dx, dy) < frac) nFill++;
                else if (dist <= thinT / 2) nTrack++;
            }
            px[y * d + x] = blend(fillColor, nFill, TRACK, nTrack);
        }
        return px;
    }

    /** A point's fraction of the way around clockwise from 12 o'clock, in [0, 1). */
    static double clockwiseFromTop(double dx, double dy) {
        // atan2(dx, -dy) with y growing downward puts 12 o'clock at 0 and 3 o'clock at 0.25.
        double f = Math.atan2(dx, -dy) / (2 * Math.PI);
        return f < 0 ? f + 1 : f;
    }

    /** Weighted average of two ARGB colors over SS² samples; alpha scales with total coverage. */
    private static int blend(int a, int na, int b, int nb) {
        int n = na + nb;
        // An uncovered pixel is fully transparent, which also avoids dividing by zero.
        if (n == 0) return 0x00000000;
        // Alpha follows total coverage; RGB is weighted by how many samples each color took.
        int alpha = Math.round(255f * n / (SS * SS));
        int r = ((a >> 16 & 0xFF) * na + (b >> 16 & 0xFF) * nb) / n;
        int g = ((a >> 8 & 0xFF) * na + (b >> 8 & 0xFF) * nb) / n;
        int bl = ((a & 0xFF) * na + (b & 0xFF) * nb) / n;
        return alpha << 24 | r << 16 | g << 8 | bl;
    }
}
