package dk.solmevia.ui.render;

import java.util.ArrayList;
import java.util.List;

/**
 * Word wrapping for styled runs: a paragraph's runs become measured lines.
 */
public final class RichText {

    private RichText() {
    }

    /**
     * One laid line. {@code width} is the line's pixel width without its
     * trailing spaces, which are also stripped from {@link #runs}.
     * {@link #continues} marks a line that carries on the line before it
     * within the same paragraph.
     */
    public record Line(List<Run> runs, float width, boolean continues) {
        public Line(List<Run> runs, float width) {
            this(runs, width, false);
        }

        public boolean isEmpty() {
            return runs.isEmpty();
        }
    }

    /**
     * A word with its trailing spaces: its pieces, their visible width
     * (trailing spaces stripped - what a line end costs) and full width.
     */
    private record Word(List<Run> pieces, float visible, float full) {
    }

    /**
     * Word-wrap styled runs into lines no wider than {@code maxWidth}. A word
     * wider than the width is broken by code point. Every line after the first
     * of a paragraph carries {@link Line#continues()}; each paragraph yields at
     * least one line.
     */
    public static List<Line> wrap(List<Run> runs, float maxWidth, TextMetrics m) {
        // The width is floored at 1 so a zero or negative width still makes progress.
        float max = Math.max(1, maxWidth);
        List<Line> out = new ArrayList<>();
        List<Run> line = new ArrayList<>();
        // The running width is a one-element array so breakLongWord can update it for the line it
        // leaves open.
        float[] w = {0};
        for (List<Word> paragraph : paragraphs(runs, m)) {
            int first = out.size();
            for (Word word : paragraph) {
                // The overflow test uses the word's visible width, so trailing spaces alone never
                // push a word to the next line.
                if (!line.isEmpty() && w[0] + word.visible() > max) {
                    out.add(finish(line, w[0], m));
                    line = new ArrayList<>();
                    w[0] = 0;
                }
                // Only a word that overflows an empty line is hard-broken; its remainder stays
                // open for the words after it.
                if (line.isEmpty() && word.visible() > max) {
                    line = breakLongWord(word, max, m, out, w);
                } else {
                    line.addAll(word.pieces());
                    // The full width, spaces included, is added because the next word follows
                    // those spaces.
                    w[0] += word.full();
                }
            }
            // Every paragraph closes its line here, so an empty paragraph still yields one empty
            // line.
            out.add(finish(line, w[0], m));
            line = new ArrayList<>();
            w[0] = 0;
            for (int i = first + 1; i < out.size(); i++) {
                Line l = out.get(i);
                out.set(i, new Line(l.runs(), l.width(), true));
            }
        }
        return out;
    }

    /** Splits runs into words grouped per {@code \n}-separated paragraph; a
     *  word ends where a non-space follows a space and may span runs. */
    private static List<List<Word>> paragraphs(List<Run> runs, TextMetrics m) {
        List<List<Word>> paragraphs = new ArrayList<>();
        List<Word> words = new ArrayList<>();
        List<Run> pieces = new ArrayList<>();
        // A word ends only where a non-space follows spaces. Spaces stay on the end of the word
        // before them, and leading spaces join the first word.
        boolean inTrailingSpace = false;
        for (Run r : runs) {
            String t = r.text();
            StringBuilder cur = new StringBuilder();
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                // The newline itself is dropped. "a\n\nb" gives three paragraphs with an empty
                // middle one, and a trailing newline adds an empty last paragraph.
                if (c == '\n') {
                    if (!cur.isEmpty()) {
                        pieces.add(r.withText(cur.toString()));
                        cur.setLength(0);
                    }
                    if (!pieces.isEmpty()) {
                        words.add(word(pieces, m));
                        pieces = new ArrayList<>();
                    }
                    paragraphs.add(words);
                    words = new ArrayList<>();
                    inTrailingSpace = false;
                } else {
                    boolean space = c == ' ';
                    if (!space && inTrailingSpace) {
                        if (!cur.isEmpty()) {
                            pieces.add(r.withText(cur.toString()));
                            cur.setLength(0);
                        }
                        words.add(word(pieces, m));
                        pieces = new ArrayList<>();
                    }
                    inTrailingSpace = space;
                    cur.append(c);
                }
            }
            // Each run contributes its own piece, so a word can span runs with different styles.
            if (!cur.isEmpty()) {
                pieces.add(r.withText(cur.toString()));
            }
        }
        if (!pieces.isEmpty()) {
            words.add(word(pieces, m));
        }
        // The last paragraph is always added, so empty input gives one empty paragraph.
        paragraphs.add(words);
        return paragraphs;
    }

    private static Word word(List<Run> pieces, TextMetrics m) {
        float full = 0;
        float visible = 0;
        for (int i = 0; i < pieces.size(); i++) {
            Run p = pieces.get(i);
            float pw = m.width(p.text(), p.face(), p.size());
            full += pw;
            if (i == pieces.size() - 1) {
                String trimmed = p.text().stripTrailing();
                // Only the last piece's trailing spaces are removed from the visible width; spaces
                // inside the word still count.
                visible = full - pw + (trimmed.length() == p.text().length()
                        ? pw : m.width(trimmed, p.face(), p.size()));
            }
        }
        return new Word(List.copyOf(pieces), visible, full);
    }

    /** Hard-break a word wider than {@code max} by code point, leaving the
     *  line in progress open for the word's remainder. */
    private static List<Run> breakLongWord(Word word, float max, TextMetrics m, List<Line> out, float[] w) {
        List<Run> line = new ArrayList<>();
        w[0] = 0;
        for (Run p : word.pieces()) {
            String t = p.text();
            int start = 0;
            while (start < t.length()) {
                int end = start;
                while (end < t.length()) {
                    // Stepping by code point keeps surrogate pairs together.
                    int next = t.offsetByCodePoints(end, 1);
                    float cw = m.width(t.substring(start, next), p.face(), p.size());
                    // Each line takes at least one code point even if that overflows. A space
                    // never forces a break; it overflows and is stripped when the line is
                    // finished.
                    if (w[0] + cw > max && (!line.isEmpty() || end != start) && t.charAt(end) != ' ') {
                        break;
                    }
                    end = next;
                }
                if (end > start) {
                    String part = t.substring(start, end);
                    line.add(p.withText(part));
                    w[0] += m.width(part, p.face(), p.size());
                    start = end;
                }
                // Text left in this piece means the current line is full.
                if (start < t.length()) {
                    out.add(finish(line, w[0], m));
                    line = new ArrayList<>();
                    w[0] = 0;
                }
            }
        }
        // The last partial line is returned open, and its width stays in w[0].
        return line;
    }

    private static Line finish(List<Run> pieces, float fullWidth, TextMetrics m) {
        List<Run> merged = new ArrayList<>();
        for (Run p : pieces) {
            if (!merged.isEmpty()) {
                Run prev = merged.get(merged.size() - 1);
                // Adjacent pieces with identical style merge into one run.
                if (prev.face() == p.face() && prev.size() == p.size()
                        && prev.color() == p.color() && prev.background() == p.background()) {
                    merged.set(merged.size() - 1, prev.withText(prev.text() + p.text()));
                    continue;
                }
            }
            merged.add(p);
        }
        float width = fullWidth;
        while (!merged.isEmpty()) {
            Run last = merged.get(merged.size() - 1);
            String trimmed = last.text().stripTrailing();
            // Trailing spaces are stripped from the last run, and the width shrinks by their
            // measured width.
            if (trimmed.length() == last.text().length()) {
                break;
            }
            width -= m.width(last.text(), last.face(), last.size())
                    - m.width(trimmed, last.face(), last.size());
            merged.set(merged.size() - 1, last.withText(trimmed));
            if (!trimmed.isEmpty()) {
                break;
            }
            // A run that was only spaces is removed entirely, and the run before it is trimmed next.
            merged.remove(merged.size() - 1);
        }
        // The width is floored at 0 against measuring differences.
        return new Line(List.copyOf(merged), Math.max(0, width));
    }
}
