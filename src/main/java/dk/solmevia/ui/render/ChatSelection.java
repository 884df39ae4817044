package dk.solmevia.ui.render;

import dk.solmevia.chat.InputBuffer;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Text selection over a chat layout: a press sets the anchor, a drag moves the focus, a double-click
 * selects a word and a triple-click a block of continued lines. Positions are kept in layout-line
 * coordinates, so a selection can be carried over to a fresh layout ({@link #relayout}).
 *
 * <p>The hit-test picks the nearest line (vertical distance weighs far more than horizontal), then
 * the character boundary nearest the cursor, measured with the line's placed runs through a
 * {@link TextMetrics}. Artifact lines lose ties in the hit-test and are skipped when copying and
 * highlighting.
 */
public final class ChatSelection {
    /**
     * Orders by line, then by char index within the line; start() and end() depend on this order.
     */
    public record Pos(int line, int index) implements Comparable<Pos> {
        @Override public int compareTo(Pos o) {
            return line != o.line ? Integer.compare(line, o.line) : Integer.compare(index, o.index);
        }
    }

    /** One bubble's copy text and the layout lines it covers ({@code source} may be null). */
    public record Span(int first, int last, @Nullable String source) {}

    /**
     * Fixed when the selection is built; every Pos.line indexes this list, so a new layout needs a
     * new ChatSelection.
     */
    private final List<Laid.Text> lines;
    private final List<Span> spans;
    private final TextMetrics m;
    private @Nullable Pos anchor, focus;

    public ChatSelection(Laid laid, List<Span> spans, TextMetrics m) {
        this.lines = lines(laid);
        this.spans = spans;
        this.m = m;
    }

    /** Text lines of a layout, in op order. */
    public static List<Laid.Text> lines(Laid laid) {
        List<Laid.Text> out = new ArrayList<>();
        for (Laid.Op op : laid.ops()) if (op instanceof Laid.Text t) out.add(t);
        return out;
    }

    /** The selectable lines. */
    public List<Laid.Text> lines() { return lines; }

    /** Same selection over a re-laid chat: kept when both ends' lines still exist, with the char
     *  indexes clamped to the new line lengths; otherwise the new selection is empty. */
    public ChatSelection relayout(Laid laid, List<Span> newSpans) {
        ChatSelection s = new ChatSelection(laid, newSpans, m);
        // Only the upper bound is checked. If either end's line is gone, s keeps null ends, so the
        // whole selection is dropped rather than cut short.
        if (anchor != null && focus != null && anchor.line() < s.lines.size() && focus.line() < s.lines.size()) {
            s.anchor = s.clamp(anchor);
            s.focus = s.clamp(focus);
        }
        return s;
    }

    private Pos clamp(Pos p) {
        // Example: index 12 on a line that is now 8 chars long becomes 8.
        return new Pos(p.line(), Math.min(p.index(), lines.get(p.line()).text().length()));
    }

    /**
     * A caret (anchor equal to focus) counts as empty, just like no selection.
     */
    public boolean isEmpty() { return anchor == null || focus == null || anchor.equals(focus); }

    public void clear() { anchor = focus = null; }

    /** Earlier end of the selection, or null when nothing is selected. */
    public @Nullable Pos start() {
        return anchor == null || focus == null ? null : anchor.compareTo(focus) <= 0 ? anchor : focus;
    }

    /** Later end of the selection, or null when nothing is selected. */
    public @Nullable Pos end() {
        return anchor == null || focus == null ? null : anchor.compareTo(focus) <= 0 ? focus : anchor;
    }

    /** Press at ({@code x},{@code y}): a plain click places the caret there, {@code shift} keeps the
     *  existing anchor and moves only the focus, and a double/triple click selects the word/block
     *  under the point regardless of {@code shift}. Returns false when the layout has no lines. */
    public boolean click(double x, double y, int count, boolean shift) {
        Pos p = hit(x, y);
        if (p == null) return false;
        String t = lines.get(p.line()).text();
        switch (count) {
            case 2 -> {
                int[] w = InputBuffer.wordAt(t, p.index());
                anchor = new Pos(p.line(), w[0]);
                focus = new Pos(p.line(), w[1]);
            }
            case 3 -> {
                // Walk up while the current line continues the one above. Line 0 always stops the
                // walk, even if it is flagged.
                int a = p.line(); while (a > 0 && lines.get(a).has(Laid.Text.CONTINUES)) a--;
                // Walk down while the next line continues this one.
                int b = p.line(); while (b + 1 < lines.size() && lines.get(b + 1).has(Laid.Text.CONTINUES)) b++;
                anchor = new Pos(a, 0);
                focus = new Pos(b, lines.get(b).text().length());
            }
            default -> {
                // Shift with no existing anchor acts like a plain click.
                if (!shift || anchor == null) anchor = p;
                focus = p;
            }
        }
        return true;
    }

    public void drag(double x, double y) {
        Pos p = hit(x, y);
        // A drag with no earlier press selects nothing.
        if (p != null && anchor != null) focus = p;
    }

    /** The layout position nearest ({@code x},{@code y}): the line with the smallest weighted
     *  distance (vertical distance dominates, horizontal breaks ties, artifact lines are penalized),
     *  then the character index under {@code x} on it. A point outside the text clamps to the nearest
     *  line; null only for an empty layout. */
    public @Nullable Pos hit(double x, double y) {
        if (lines.isEmpty()) return null;
        int best = -1;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < lines.size(); i++) {
            Laid.Text t = lines.get(i);
            // vertical = gap to the line's band (0 inside; the bottom edge belongs to the next band);
            // horizontal = gap to the line's text extent. Equal distances keep the earlier line.
            double dy = y < t.top() ? t.top() - y : y >= t.bottom() ? y - t.bottom() + 1 : 0;
            double right = t.x() + width(t, t.text().length());
            double dx = x < t.x() ? t.x() - x : x > right ? x - right : 0;
            // One pixel of vertical gap outweighs 10,000 px of horizontal gap. The artifact
            // penalty is half a vertical pixel. Example: an artifact line with dy 0 and dx 0
            // scores 5000 and loses to a text line with dy 0 and dx 300 (score 300). It still
            // beats any line with dy 1 (score 10000 or more).
            double d = dy * 10_000 + dx + (t.has(Laid.Text.ARTIFACT) ? 5_000 : 0);
            if (d < bestD) { bestD = d; best = i; }
        }
        // best is always set here: the list is non-empty and every d is finite.
        Laid.Text t = lines.get(best);
        return new Pos(best, indexAt(t, x));
    }

    /** Index of the character boundary nearest {@code x} on the line, by each character's midpoint. */
    int indexAt(Laid.Text t, double x) {
        String s = t.text();
        double rel = x - t.x();
        float prev = 0;
        int next;
        // Steps by code point, so a surrogate pair is never split by a caret.
        for (int i = 0; i < s.length(); i = next) {
            next = i + Character.charCount(s.codePointAt(i));
            float w = width(t, next);
            // Example: a char from 10 to 16 px is split at 13. A rel of 12 places the caret before
            // it; a rel of 14 places it after.
            if (rel < (prev + w) / 2) return i;
            prev = w;
        }
        return s.length();
    }

    /** Pixel width of the first {@code chars} characters of the line's text. */
    public float width(Laid.Text t, int chars) {
        float w = 0;
        int left = chars;
        for (Run r : t.runs()) {
            if (left <= 0) break;
            // chars counts UTF-16 units across the runs in order. Each run gives at most its own
            // length.
            String part = r.text().substring(0, Math.min(left, r.text().length()));
            w += m.width(part, r.face(), r.size());
            left -= part.length();
        }
        return w;
    }

    /** The selected text across lines ("\n" between lines, a blank line between paragraphs and
     *  bubbles). A range covering a whole span with a source yields that source instead of the laid
     *  lines. Empty when nothing is selected. */
    public String text() {
        Pos a = start(), b = end();
        if (a == null || b == null || a.equals(b)) return "";
        return text(a, b);
    }

    String text(Pos a, Pos b) {
        StringBuilder sb = new StringBuilder();
        int lastLine = -1;
        int line = a.line();
        while (line <= b.line()) {
            Span span = spanOf(line);
            // The source replaces the laid lines only when this is the span's first text line and
            // the selection covers it from its start through the end of the span's last line.
            if (span != null && span.source() != null && line == firstText(span)
                    && a.compareTo(new Pos(firstText(span), 0)) <= 0
                    && b.compareTo(new Pos(span.last(), lines.get(span.last()).text().length())) >= 0) {
                separator(sb, lastLine, line, false);
                sb.append(span.source());
                lastLine = span.last();
                // Skips the rest of the span, including lines whose text was already replaced by
                // the source.
                line = span.last() + 1;
                continue;
            }
            Laid.Text t = lines.get(line);
            if (!t.has(Laid.Text.ARTIFACT)) {
                String s = t.text();
                int from = line == a.line() ? Math.min(a.index(), s.length()) : 0;
                int to = line == b.line() ? Math.min(b.index(), s.length()) : s.length();
                separator(sb, lastLine, line, t.has(Laid.Text.CONTINUES));
                // Math.max keeps the range from going negative, so append never sees from greater
                // than to.
                sb.append(s, from, Math.max(from, to));
                lastLine = line;
            }
            line++;
        }
        return sb.toString();
    }

    /** Separator before {@code line}, measured from the last emitted line: a blank line between
     *  different spans, a space before a continuing line, a blank line across a vertical gap of 3px
     *  or more, and "\n" when the line starts lower than the previous one. */
    private void separator(StringBuilder sb, int lastLine, int line, boolean continues) {
        if (lastLine < 0) return;
        Span prev = spanOf(lastLine), cur = spanOf(line);
        // Spans are compared by identity, as returned from the list. Two lines that belong to no
        // span both give null, so they count as the same span.
        if (prev != cur) sb.append("\n\n");
        else if (continues) sb.append(' ');
        else if (lines.get(line).top() >= lines.get(lastLine).bottom() + 3) sb.append("\n\n");
        else if (lines.get(line).top() != lines.get(lastLine).top()) sb.append('\n');
    }

    /** First non-artifact line of a span (or its last line). */
    private int firstText(Span s) {
        int i = s.first();
        while (i < s.last() && lines.get(i).has(Laid.Text.ARTIFACT)) i++;
        return i;
    }

    private @Nullable Span spanOf(int line) {
        // Linear scan. If spans overlap, the first one in the list wins.
        for (Span s : spans) if (line >= s.first() && line <= s.last()) return s;
        return null;
    }

    /** Selection rects for the host to tint, in the layout's own coordinates. */
    public List<int[]> highlight() {
        List<int[]> out = new ArrayList<>();
        Pos a = start(), b = end();
        if (a == null || b == null || a.equals(b)) return out;
        for (int i = a.line(); i <= b.line(); i++) {
            Laid.Text t = lines.get(i);
            if (t.has(Laid.Text.ARTIFACT)) continue;
            int len = t.text().length();
            int from = i == a.line() ? Math.min(a.index(), len) : 0;
            int to = i == b.line() ? Math.min(b.index(), len) : len;
            // Lines before the last one extend 2px past their selected text.
            int x0 = Math.round(t.x() + width(t, from));
            // The 2px tail still gives an empty middle line a rect, so the line break shows as
            // selected. An empty last line is dropped by the x1 > x0 check.
            int x1 = Math.round(t.x() + width(t, to)) + (i < b.line() ? 2 : 0);
            if (x1 > x0) out.add(new int[]{ x0, t.top(), x1, t.bottom() });
        }
        return out;
    }
}
