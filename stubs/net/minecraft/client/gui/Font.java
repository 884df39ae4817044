// Stand-in for Minecraft's Font (stubs/): only what Architect calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text measuring with a fixed advance of {@link #ADVANCE} px per code point, whatever the style or
 * font, and a line height of 9. Wrapping breaks between words, and inside a word only when the word
 * alone is wider than the line.
 */
public class Font {
    /** Advance of every code point, in GUI pixels. */
    public static final int ADVANCE = 6;

    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(ADVANCE);

    /** Where text is drawn in the world: normally, through blocks, or with polygon offset. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }

    public int width(String text) {
        return (int) splitter.stringWidth(text);
    }

    public int width(FormattedText text) {
        return (int) splitter.stringWidth(text);
    }

    public int width(FormattedCharSequence text) {
        return (int) splitter.stringWidth(text);
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The longest prefix of {@code text} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int fit = Math.max(0, maxWidth) / ADVANCE;
        int n = text.codePointCount(0, text.length());
        return fit >= n ? text : text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /**
     * Wraps styled text into lines no wider than {@code maxWidth}: at line breaks, at the last space
     * that fits (the space itself is dropped), or mid-word when a word does not fit on a line alone.
     * Empty text gives one empty line.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((style, s) -> {
            s.codePoints().forEach(cp -> {
                cps.add(cp);
                styles.add(style);
            });
            return Optional.empty();
        }, Style.EMPTY);

        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int n = cps.size();
        while (true) {
            int end = start;
            int lastSpace = -1;
            while (end < n && cps.get(end) != '\n' && end - start < perLine) {
                if (cps.get(end) == ' ') lastSpace = end;
                end++;
            }
            if (end >= n || cps.get(end) == '\n') {
                lines.add(line(cps, styles, start, end));
                if (end >= n) break;
                start = end + 1;
            } else if (cps.get(end) == ' ') {
                lines.add(line(cps, styles, start, end));
                start = end + 1;
            } else if (lastSpace > start) {
                lines.add(line(cps, styles, start, lastSpace));
                start = lastSpace + 1;
            } else {
                lines.add(line(cps, styles, start, end));
                start = end;
            }
        }
        return lines;
    }

    /** One line as runs of equal style. */
    private static FormattedCharSequence line(List<Integer> cps, List<Style> styles, int from, int to) {
        List<FormattedCharSequence> runs = new ArrayList<>();
        int i = from;
        while (i < to) {
            Style st = styles.get(i);
            StringBuilder b = new StringBuilder();
            while (i < to && styles.get(i).equals(st)) b.appendCodePoint(cps.get(i++));
            runs.add(FormattedCharSequence.forward(b.toString(), st));
        }
        return runs.isEmpty() ? FormattedCharSequence.EMPTY : FormattedCharSequence.composite(runs);
    }
}
