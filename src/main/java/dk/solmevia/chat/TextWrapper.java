package dk.solmevia.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Wrapping of the input text into display lines, independent of the widget: a line is cut after
 * a space so the space stays at the end of the line, and a word longer than the line is broken hard.
 */
public final class TextWrapper {

    /**
     * One display line as an index range into the full text. {@code lastOfParagraph} marks the line
     * that ends a paragraph, where the cursor may sit at the end index.
     */
    public record Line(int start, int end, boolean lastOfParagraph) {
        public String of(String text) {
            // start and end index the full text passed to wrap, not the paragraph.
            return text.substring(start, end);
        }
    }

    private TextWrapper() {}

    /** A newline in the text ends the paragraph, so an empty paragraph becomes an empty display line. */
    public static List<Line> wrap(String text, int maxWidth, ToIntFunction<String> width) {
        var out = new ArrayList<Line>();
        var pStart = 0;
        while (true) {
            var nl = text.indexOf('\n', pStart);
            var pEnd = nl < 0 ? text.length() : nl;
            // Widths below 1 are raised to 1. The newline itself belongs to no line, so a trailing
            // newline yields a final empty line.
            wrapParagraph(text, pStart, pEnd, Math.max(1, maxWidth), width, out);
            if (nl < 0) return out;
            pStart = nl + 1;
        }
    }

    private static void wrapParagraph(
        String text, int start, int end, int maxWidth, ToIntFunction<String> width, List<Line> out
    ) {
        var lineStart = start;
        while (width.applyAsInt(text.substring(lineStart, end)) > maxWidth) {
            // The longest prefix that fits (at least one character, or it loops forever)
            var fit = lineStart + 1;
            while (fit < end && width.applyAsInt(text.substring(lineStart, fit + 1)) <= maxWidth) {
                fit++;
            }
            // Break after the last space so whole words stay together
            var brk = fit;
            // A space at fit itself is accepted. For "ab cd" with room for four characters, fit is
            // 4, the space is at 2, and the lines are "ab " and "cd".
            var space = text.lastIndexOf(' ', fit);
            if (space >= lineStart && space + 1 > lineStart && space < end) {
                brk = space + 1;
            }
            // A fallback hard break, used when no space in the line allows a soft one.
            if (brk <= lineStart) brk = fit;
            out.add(new Line(lineStart, brk, false));
            lineStart = brk;
        }
        out.add(new Line(lineStart, end, true));
    }

    /**
     * The line the cursor sits on. At a wrapping point the index belongs to the next line; if no
     * line holds it, it is the last line.
     */
    public static int lineOf(List<Line> lines, int cursor) {
        for (var i = 0; i < lines.size(); i++) {
            var l = lines.get(i);
            // A wrapped line's end index belongs to the next line. Only a paragraph's last line
            // also claims its end index.
            if (cursor >= l.start() && (cursor < l.end() || cursor == l.end() && l.lastOfParagraph())) {
                return i;
            }
        }
        // wrap always yields at least one line. An empty list here would return -1.
        return lines.size() - 1;
    }
}
