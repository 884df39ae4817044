package dk.solmevia.markers;

import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.render.Face;
import dk.solmevia.ui.render.Laid;
import dk.solmevia.ui.render.OpPainter;
import dk.solmevia.ui.render.Run;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/// The strip's text measuring and drawing, all through `ChatFonts` at the
/// small size.
final class MarkerText {

    private final ChatFonts fonts = ChatFonts.get();

    int size() {
        return fonts.size().small();
    }

    /// Line height for the strip, at least 10 px.
    int lineH() {
        // One pixel is added to the font line height for breathing room, with a floor of 10 px.
        return Math.max(10, fonts.lineHeight(size()) + 1);
    }

    int width(final String s) {
        // Rounded to whole pixels, so the sum of several widths can drift from the width of the
        // joined text.
        return Math.round(fonts.width(s, Face.REGULAR, size()));
    }

    /// `s` cut to fit `max` px, keeping the start.
    String fit(final String s, final int max) {
        if (width(s) <= max) {
            return s;
        }
        int end = s.length();
        // Drops one character at a time until prefix plus "…" fits. If nothing fits, the result is
        // "…" alone, which may still exceed `max`.
        while (end > 0 && width(s.substring(0, end) + "…") > max) {
            end--;
        }
        return s.substring(0, end) + "…";
    }

    void draw(final GuiGraphicsExtractor g, final Font font, final String s, final int color, final int x, final int top, final int lh) {
        final int sz = size();
        final Laid l = new Laid();
        l.add(new Laid.Text(0, 0, fonts.lineHeight(sz), fonts.baseline(sz), List.of(new Run(s, Face.REGULAR, sz, color))));
        // Centers the font's line box vertically within `lh`.
        OpPainter.paint(g, font, fonts, l, x, top + (lh - fonts.lineHeight(sz)) / 2, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /// A clickable label: accent, underlined on hover. Returns its width so the
    /// caller can lay out the next one.
    int link(final GuiGraphicsExtractor g, final Font font, final String s, final int x, final int top, final int lh,
             final boolean hover, final int color, final int hoverColor) {
        final int w = width(s);
        draw(g, font, s, hover ? hoverColor : color, x, top, lh);
        if (hover) {
            // The underline sits 1 px below the baseline and uses the same vertical centering as
            // draw.
            final int base = top + (lh - fonts.lineHeight(size())) / 2 + fonts.baseline(size()) + 1;
            g.fill(x, base, x + w, base + 1, hoverColor);
        }
        return w;
    }
}
