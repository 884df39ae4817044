package dk.solmevia.ui.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class MarkdownRenderer {
    private MarkdownRenderer() {
    }

    /**
     * Lays out chat markdown: headings, paragraphs, nested lists, quotes,
     * fenced code blocks and rules. {@code streaming} holds back trailing
     * markup that later text may still complete.
     */
    public static Laid layout(String markdown, boolean streaming, int width, FontSize fs, TextMetrics m) {
        return layout(Markdown.parse(markdown, streaming), width, fs, m);
    }

    public static Laid layout(List<Markdown.Block> blocks, int width, FontSize fs, TextMetrics m) {
        // The default text color. runs() compares against this exact value to decide whether bold
        // text is recolored.
        return layout(blocks, width, fs, m, ChatTheme.TEXT);
    }

    public static Laid layout(List<Markdown.Block> blocks, int width, FontSize fs, TextMetrics m, int textColor) {
        Laid out = new Laid();
        int body = fs.body();
        // Half a line height, but at least 3. A line height of 9 gives a gap of 4.
        int gap = Math.max(3, m.lineHeight(body) / 2);
        int y = 0;
        Markdown.Block prev = null;
        for (Markdown.Block b : blocks) {
            if (prev != null) {
                y += spaceBetween(prev, b, gap);
            }
            if (b instanceof Markdown.Heading h) {
                y = text(out, runs(h.spans(), Face.SEMIBOLD, fs.heading(h.level()), -1, fs), 0, y,
                        width, fs.heading(h.level()), m);
            } else if (b instanceof Markdown.Paragraph p) {
                y = text(out, runs(p.spans(), null, body, textColor, fs), 0, y, width, body, m);
            } else if (b instanceof Markdown.ListItem li) {
                y = listItem(out, li, y, width, fs, m, textColor);
            } else if (b instanceof Markdown.Quote q) {
                y = quote(out, q, y, width, fs, m);
            } else if (b instanceof Markdown.CodeBlock c) {
                y = codeBlock(out, c, y, width, fs, m);
            } else if (b instanceof Markdown.Rule) {
                // A 1px rule centered within one gap. It consumes gap/2 + 1 + gap/2 vertically.
                int ry = y + gap / 2;
                out.add(new Laid.Rect(0, ry, width, ry + 1, ChatTheme.RULE));
                y = ry + 1 + gap / 2;
            }
            prev = b;
        }
        out.setHeight(y);
        return out;
    }

    private static int spaceBetween(Markdown.Block prev, Markdown.Block next, int gap) {
        // Consecutive list items form one list; headings open their section.
        if (prev instanceof Markdown.ListItem && next instanceof Markdown.ListItem) {
            return 2;
        }
        // Takes precedence over the previous-heading case, so a heading after a heading gets gap +
        // 3.
        if (next instanceof Markdown.Heading) {
            return gap + 3;
        }
        if (prev instanceof Markdown.Heading) {
            return 2;
        }
        return gap;
    }

    // --- spans to runs -----------------------------------------------------

    /** Maps parsed spans to styled runs; inline code uses the mono face. */
    static List<Run> runs(List<Markdown.Span> spans, Face forced, int size, int color, FontSize fs) {
        List<Run> out = new ArrayList<>();
        for (Markdown.Span s : spans) {
            if (s.code()) {
                out.add(new Run(s.text(), Face.MONO, codeSize(size), ChatTheme.INLINE_CODE_TEXT, ChatTheme.INLINE_CODE_BG));
                continue;
            }
            Face f = forced != null ? forced : Face.of(s.bold(), s.italic(), false);
            // Bold text turns white only with no forced face and the default text color. Any other
            // color passes through unchanged.
            int c = s.bold() && forced == null && color == ChatTheme.TEXT ? -1 : color;
            out.add(new Run(s.text(), f, size, c));
        }
        return out;
    }

    /** Code is drawn one size smaller, but never below 6. */
    static int codeSize(int size) {
        // Sizes 7 and 6 both give 6.
        return Math.max(6, size - 1);
    }

    /** Wraps runs to {@code width}, recording draw ops; returns the new y. */
    public static int text(Laid out, List<Run> runs, int x, int y, int width, int size, TextMetrics m) {
        int lh = m.lineHeight(size);
        int base = m.baseline(size);
        // Pills are collected from the unwrapped runs and consumed in drawn order. This relies on
        // wrap keeping run order.
        Commands cmds = new Commands(runs);
        for (RichText.Line line : RichText.wrap(runs, width, m)) {
            float rx = x;
            for (Run r : line.runs()) {
                float w = m.width(r.text(), r.face(), r.size());
                // The pill background extends 1px past the text on each side and stops 1px above
                // the next line.
                if (r.background() != 0 && !r.text().isBlank()) {
                    out.add(new Laid.Rect(Math.round(rx) - 1, y, Math.round(rx + w) + 1, y + lh - 1, r.background()));
                    String cmd = cmds.next(r);
                    if (cmd != null) {
                        out.cmd(new Laid.Cmd(Math.round(rx) - 1, y, Math.round(rx + w) + 1, y + lh, cmd));
                    }
                }
                rx += w;
            }
            out.add(new Laid.Text(x, y, lh, base, line.runs(), line.continues() ? 1 : 0));
            y += lh;
        }
        return y;
    }

    // --- component helpers -------------------------------------------------

    /** True when a code span or block is a single MC command worth a button. */
    public static boolean isCommand(String code) {
        String t = code.strip();
        // Needs a slash plus at least one more character, on a single line. A lone "/" is not a
        // command.
        return t.length() > 1 && t.charAt(0) == '/' && t.indexOf('\n') < 0;
    }

    /**
     * Matches code-pill cells to the commands laid out for them: wrapping may
     * split one pill across cells, so a command covers consecutive pill cells
     * until all of its non-whitespace characters are accounted for.
     */
    static final class Commands {
        private final ArrayDeque<String> pending = new ArrayDeque<>();
        private String current;
        private int left;

        Commands(List<Run> runs) {
            for (Run r : runs) {
                if (r.background() != 0 && !r.text().isBlank()) {
                    pending.add(r.text());
                }
            }
        }

        /** The command to run on this cell, or null if its pill isn't a command. */
        String next(Run piece) {
            // Counting non-whitespace ignores spaces lost at wrap points. "/give @p stone" has 12.
            // Cells "/give @p" (7) and "stone" (5) take left from 12 to 5 to 0, so both cells map
            // to the same command.
            if (left <= 0) {
                current = pending.poll();
                if (current == null) {
                    return null;
                }
                left = current.replaceAll("\\s", "").length();
            }
            left -= piece.text().replaceAll("\\s", "").length();
            // Cells of a non-command pill still consume their characters, so later pills stay
            // aligned.
            return isCommand(current) ? current.strip() : null;
        }
    }

    private static int listItem(Laid out, Markdown.ListItem li, int y, int width, FontSize fs, TextMetrics m,
            int textColor) {
        int body = fs.body();
        // Each depth level indents by the width of "0000".
        int indent = li.depth() * Math.round(m.width("0000", Face.REGULAR, body));
        // Bullets differ by depth; ordered items keep their number.
        String marker = li.ordered() ? li.marker()
                : (li.depth() == 0 ? "•" : "◦");
        // The body starts one space right of a two-digit marker (`00.`), so
        // items line up regardless of their marker.
        float column = Math.max(m.width("00.", Face.REGULAR, body), m.width("•", Face.REGULAR, body))
                + m.width(" ", Face.REGULAR, body);
        int textX = indent + Math.round(column) + 1;
        // Bullets sit 1px right of numbers.
        int markerX = li.ordered() ? indent : indent + 1;
        int color = li.ordered() ? ChatTheme.MUTED : (li.depth() == 0 ? ChatTheme.TEXT : ChatTheme.MUTED);
        out.add(new Laid.Text(markerX, y, m.lineHeight(body), m.baseline(body),
                List.of(new Run(marker, Face.REGULAR, body, color)), 2));
        // An empty item still takes one line for its marker.
        if (li.spans().isEmpty()) {
            return y + m.lineHeight(body);
        }
        // Text width never drops below 20, even when the indent exceeds the width.
        return text(out, runs(li.spans(), null, body, textColor, fs), textX, y, Math.max(20, width - textX), body, m);
    }

    private static int quote(Laid out, Markdown.Quote q, int y, int width, FontSize fs, TextMetrics m) {
        int body = fs.body();
        int textX = 8;
        int end = text(out, runs(q.spans(), null, body, ChatTheme.QUOTE_TEXT, fs), textX, y, Math.max(20, width - textX),
                body, m);
        // The bar is drawn after the text so that its height matches the wrapped text.
        out.add(new Laid.Rect(1, y, 3, end - 1, ChatTheme.QUOTE_BAR));
        return end;
    }

    private static int codeBlock(Laid out, Markdown.CodeBlock c, int y, int width, FontSize fs, TextMetrics m) {
        int size = codeSize(fs.body());
        int padX = 5;
        int padY = 4;
        Laid inner = new Laid();
        int iy = 0;
        // An empty code block still takes one line.
        List<String> lines = c.lines().isEmpty() ? List.of("") : c.lines();
        for (String line : lines) {
            // Blank lines keep their height inside the block.
            if (line.isEmpty()) {
                iy += m.lineHeight(size);
                continue;
            }
            iy = text(inner, List.of(new Run(line, Face.MONO, size, ChatTheme.CODE_TEXT)),
                    0, iy, Math.max(20, width - 2 * padX), size, m);
        }
        // The card height is the inner content plus padY above and below.
        int h = iy + 2 * padY;
        card(out, 0, y, width, y + h, ChatTheme.CODE_BG, ChatTheme.CODE_BORDER);
        out.append(inner, padX, y + padY);
        // The whole block can be copied.
        out.copy(new Laid.Copy(0, y, width, y + h, String.join("\n", c.lines()), true));
        // A block becomes one command button only if it is a single line.
        if (c.lines().size() == 1 && isCommand(c.lines().get(0))) {
            out.cmd(new Laid.Cmd(0, y, width, y + h, c.lines().get(0).strip()));
        }
        return y + h;
    }

    /** Adds a filled rectangle. */
    public static void rect(Laid out, int x0, int y0, int x1, int y1, int color) {
        out.add(new Laid.Rect(x0, y0, x1, y1, color));
    }

    /** Interior fill with a 2px shadow strip along the bottom. */
    public static void block(Laid out, int x0, int y0, int x1, int y1, int fill, int shadow) {
        // Assumes the area is at least 2px tall. The bottom 2px are shadow.
        rect(out, x0, y0, x1, y1 - 2, fill);
        rect(out, x0, y1 - 2, x1, y1, shadow);
    }

    /** A bordered panel with a dark bottom edge. */
    public static void card(Laid out, int x0, int y0, int x1, int y1, int fill, int border) {
        // Paints the border as a full rectangle and then insets the fill 1px. The last row is then
        // overpainted darker.
        rect(out, x0, y0, x1, y1, border);
        rect(out, x0 + 1, y0 + 1, x1 - 1, y1 - 2, fill);
        rect(out, x0 + 1, y1 - 2, x1 - 1, y1 - 1, fill);
        rect(out, x0, y1 - 1, x1, y1, ChatTheme.SHADOW);
    }
}
