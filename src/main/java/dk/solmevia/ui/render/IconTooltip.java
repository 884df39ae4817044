package dk.solmevia.ui.render;

import java.util.List;

/**
 * Placement + text layout for the chat panel's icon tooltips: centered on the triggering icon and
 * clamped into the screen. Pure logic: the caller supplies the text metrics and draws the laid-out
 * card, which uses the shared {@link MarkdownRenderer#card}.
 */
public final class IconTooltip {
    private IconTooltip() {}

    static final int PAD_X = 4;
    static final int PAD_Y = 2;
    static final int MARGIN = 2;
    /** Widest a tooltip's text gets before it wraps. */
    public static final int MAX_TEXT_W = 200;

    /**
     * Card top-left for a tooltip anchored under an icon: centered horizontally on the icon,
     * {@link #MARGIN} px under {@code below}, clamped so the card keeps {@link #MARGIN} px from the
     * screen edges.
     */
    public static int[] place(int iconX, int iconW, int below, int tipW, int tipH, int screenW, int screenH) {
        // Integer halves: odd widths shift the card by at most 1px.
        int x = iconX + iconW / 2 - tipW / 2;
        // If the card is wider than the screen minus the margins, max wins and the card is pinned
        // to the left margin.
        x = Math.max(MARGIN, Math.min(x, screenW - MARGIN - tipW));
        int y = below + MARGIN;
        y = Math.max(MARGIN, Math.min(y, screenH - MARGIN - tipH));
        return new int[]{x, y};
    }

    /** {@link #place} variant for tips anchored above {@code above}. */
    public static int[] placeAbove(int iconX, int iconW, int above, int tipW, int tipH, int screenW, int screenH) {
        // Reuses the horizontal clamp. The y from place() is overwritten.
        int[] p = place(iconX, iconW, 0, tipW, tipH, screenW, screenH);
        int y = above - MARGIN - tipH;
        // With no room above, the card is pushed down to the top margin and may cover the icon.
        p[1] = Math.max(MARGIN, Math.min(y, screenH - MARGIN - tipH));
        return p;
    }

    /** Laid-out tooltip card for {@code text} at the small size, with its origin at (0, 0); the
     *  text wraps at {@link #MAX_TEXT_W}. */
    public static Laid layout(String text, FontSize fs, TextMetrics m) {
        return layout(text, fs, m, MAX_TEXT_W);
    }

    public static Laid layout(String text, FontSize fs, TextMetrics m, int maxTextW) {
        int small = fs.small();
        List<Run> runs = List.of(new Run(text, Face.REGULAR, small, ChatTheme.TEXT));
        // Wraps at the computed text width, not at maxTextW, so the line count matches the text
        // area drawn below. Empty text still counts as one line.
        int lines = RichText.wrap(runs, textWidth(text, fs, m, maxTextW), m).size();
        int w = width(text, fs, m, maxTextW);
        int h = Math.max(1, lines) * m.lineHeight(small) + PAD_Y * 2;
        Laid out = new Laid();
        MarkdownRenderer.card(out, 0, 0, w, h, ChatTheme.CARD_BG, ChatTheme.CARD_BORDER);
        // w - PAD_X * 2 is exactly textWidth, the same width used for the count above.
        MarkdownRenderer.text(out, runs, PAD_X, PAD_Y, w - PAD_X * 2, small, m);
        out.setHeight(h);
        return out;
    }

    /** The tooltip card's width for {@code text} at the small size. */
    public static int width(String text, FontSize fs, TextMetrics m) { return width(text, fs, m, MAX_TEXT_W); }

    public static int width(String text, FontSize fs, TextMetrics m, int maxTextW) {
        return textWidth(text, fs, m, maxTextW) + PAD_X * 2;
    }

    /** The text's width when it fits the limit (at least 40px), otherwise the widest of its wrapped
     *  lines. */
    private static int textWidth(String text, FontSize fs, TextMetrics m, int maxTextW) {
        int small = fs.small();
        int full = (int) Math.ceil(m.width(text, Face.REGULAR, small));
        // The wrap limit never goes below 40, even if maxTextW is smaller.
        int max = Math.max(40, maxTextW);
        if (full <= max) return full;
        float widest = 0;
        for (RichText.Line line : RichText.wrap(List.of(new Run(text, Face.REGULAR, small, ChatTheme.TEXT)), max, m)) {
            widest = Math.max(widest, line.width());
        }
        // Rounds up so the widest wrapped line is never narrower than its measured width.
        return (int) Math.ceil(widest);
    }
}
