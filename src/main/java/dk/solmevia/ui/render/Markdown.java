package dk.solmevia.ui.render;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Markdown {
    private Markdown() {
    }

    /**
     * A run of inline text with one style. Adjacent spans with the same style are
     * merged.
     */
    public record Span(String text, boolean bold, boolean italic, boolean code) {
        public static Span plain(String text) {
            return new Span(text, false, false, false);
        }
    }

    /** A block-level structure produced from the source. */
    public sealed interface Block permits Heading, Paragraph, ListItem, Quote, CodeBlock, Rule {
    }

    public record Heading(int level, List<Span> spans) implements Block {
    }

    public record Paragraph(List<Span> spans) implements Block {
    }

    public record ListItem(boolean ordered, String marker, int depth, List<Span> spans) implements Block {
    }

    public record Quote(List<Span> spans) implements Block {
    }

    public record CodeBlock(String language, List<String> lines) implements Block {
    }

    public record Rule() implements Block {
    }

    private enum Kind {
        PARAGRAPH, HEADING, ITEM, QUOTE;
    }

    /**
     * One in-progress block, raw: {@code text} is joined inline source that is
     * only split into {@link Span}s once the block is complete.
     */
    private static final class Raw {
        final Kind kind;
        final StringBuilder text = new StringBuilder();
        int level;
        boolean ordered;
        String marker = "";
        int depth;

        Raw(Kind kind, String first) {
            this.kind = kind;
            this.text.append(first);
        }
    }

    /**
     * Parses the source into blocks. With {@code stream} set, an unfinished
     * fence line and trailing markup that later input may still complete are
     * held back, and an unclosed fence is shown as code. Pass {@code false}
     * for finished text.
     */
    public static List<Block> parse(String source, boolean stream) {
        // Normalizes CRLF and lone CR to LF, and tabs to four spaces, so the indent counts in the
        // patterns only ever see spaces. The -1 limit keeps trailing empty strings, so after a
        // final newline the last line is empty and nothing is held back while streaming.
        String[] lines = source
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replace("\t", "    ")
                .split("\n", -1);

        // Holds finished blocks (code, rules) and in-progress Raw blocks in source order. Raw text
        // is split into spans only after all lines are read.
        List<Object> raw = new ArrayList<>();
        // The block a following plain line continues. Blank lines, headings, rules and fences
        // reset it, so text after them starts a new paragraph.
        Raw open = null;
        String fence = null;
        String fenceLang = "";
        List<String> code = null;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean last = i == lines.length - 1;
            if (code != null) {
                String t = line.strip();
                if (isFence(t, fence)) {
                    raw.add(new CodeBlock(fenceLang, List.copyOf(code)));
                    code = null;
                    fence = null;
                } else if (!stream || !last || !isPartialFence(t, fence)) {
                    code.add(stripTrailing(line));
                }
                continue;
            }
            // Only the last line of streaming input is checked here. Any earlier line with the
            // same prefix is parsed normally.
            if (stream && last && PARTIAL_MARKER.matcher(line).matches()) {
                // A prefix that may still grow into a heading, list, quote or fence.
                continue;
            }
            Matcher m;
            if ((m = FENCE.matcher(line)).matches()) {
                open = null;
                String marker = m.group(1);
                // The closer must use the same character and be at least as long. With an opener
                // of "````", a line of "```" stays code.
                fence = marker.substring(0, 1).repeat(marker.length());
                fenceLang = m.group(2) == null ? "" : m.group(2).strip();
                code = new ArrayList<>();
            } else if (line.isBlank()) {
                open = null;
            } else if ((m = HEADING.matcher(line)).matches()) {
                open = null;
                // Trailing closing hashes are removed: "## Title ##" gives "Title". A heading with
                // no text, such as a bare "##", produces no block.
                String text = m.group(2) == null ? "" : m.group(2).replaceAll("[ \\t]+#+$", "").strip();
                if (!text.isEmpty()) {
                    Raw h = new Raw(Kind.HEADING, text);
                    // Levels 4 to 6 are rendered as level 3.
                    h.level = Math.min(3, m.group(1).length());
                    raw.add(h);
                }
            } else if (RULE.matcher(line).matches()) {
                open = null;
                raw.add(new Rule());
            } else if ((m = BULLET.matcher(line)).matches()) {
                // The stored bullet is fixed. The renderer picks its own glyph by depth.
                open = item(raw, false, "•", m.group(1).length(), m.group(3));
            } else if ((m = ORDERED.matcher(line)).matches()) {
                // Both "1." and "1)" are stored as "1.".
                open = item(raw, true, m.group(2) + ".", m.group(1).length(), m.group(4));
            } else if ((m = QUOTE.matcher(line)).matches()) {
                // Consecutive quote lines fold into one quote.
                String text = m.group(1).strip();
                if (open != null && open.kind == Kind.QUOTE) {
                    open.text.append('\n').append(text);
                } else {
                    open = new Raw(Kind.QUOTE, text);
                    raw.add(open);
                }
            } else {
                String text = line.strip();
                if (open != null && (open.kind == Kind.PARAGRAPH || open.kind == Kind.ITEM || open.kind == Kind.QUOTE)) {
                    // Continuation line: joins the open paragraph, list item or quote.
                    open.text.append('\n').append(text);
                } else {
                    open = new Raw(Kind.PARAGRAPH, text);
                    raw.add(open);
                }
            }
        }
        // Input ended inside a fence.
        if (code != null) {
            if (stream) {
                raw.add(new CodeBlock(fenceLang, List.copyOf(code)));
            } else {
                // An unclosed fence in finished text falls back to plain text.
                StringBuilder sb = new StringBuilder(fence).append(fenceLang);
                for (String c : code) {
                    sb.append('\n').append(c);
                }
                raw.add(new Raw(Kind.PARAGRAPH, sb.toString()));
            }
        }

        List<Block> out = new ArrayList<>();
        for (int i = 0; i < raw.size(); i++) {
            Object o = raw.get(i);
            if (o instanceof Block b) {
                out.add(b);
                continue;
            }
            Raw r = (Raw) o;
            // Only the final block can still be growing, so only it gets streaming inline
            // treatment.
            List<Span> spans = inline(r.text.toString(), stream && i == raw.size() - 1);
            // A list item with no text, such as a bare "-", still renders its marker.
            if (spans.isEmpty() && r.kind != Kind.ITEM) {
                // A block with no visible text is dropped; a list item keeps
                // its marker nonetheless.
                continue;
            }
            out.add(switch (r.kind) {
                case PARAGRAPH -> new Paragraph(spans);
                case HEADING -> new Heading(r.level, spans);
                case ITEM -> new ListItem(r.ordered, r.marker, r.depth, spans);
                case QUOTE -> new Quote(spans);
            });
        }
        return out;
    }

    // --- block scanner -----------------------------------------------------

    private static final Pattern HEADING = Pattern.compile("^ {0,3}(#{1,6})(?:[ \\t]+(.*?))?[ \\t]*$");
    // 3+ identical markers, optionally separated: `***` and `- - -` both count.
    private static final Pattern RULE = Pattern.compile("^ {0,3}([-*_])(?:[ \\t]*\\1){2,}[ \\t]*$");
    private static final Pattern BULLET = Pattern.compile("^( *)([-*+])(?:[ \\t]+(.*)|$)");
    private static final Pattern ORDERED = Pattern.compile("^( *)(\\d{1,3})([.)])(?:[ \\t]+(.*)|$)");
    // `> ` and bare `>` are quote lines.
    private static final Pattern QUOTE = Pattern.compile("^ {0,3}> ?(.*)$");
    /**
     * The info string may not contain a backtick, so "```a`b" is not a fence.
     */
    private static final Pattern FENCE = Pattern.compile("^ {0,3}(`{3,}|~{3,})[ \\t]*([^`]*?)[ \\t]*$");
    // Markup whose completion or promotion arrives in later deltas:
    // heading/quote/list/fence prefixes and the rule's markers. A rule building
    // as `*` then `**` then `***` must not flash through paragraph+rule first.
    private static final Pattern PARTIAL_MARKER = Pattern.compile(
            "^ *(#{1,6}|[-*+_]{1,2}|\\d{1,3}[.)]?|`{1,2}|~{1,2}|>)[ \\t]*$");

    private static Raw item(List<Object> raw, boolean ordered, String marker, int indent, String text) {
        Raw r = new Raw(Kind.ITEM, text == null ? "" : text.strip());
        r.ordered = ordered;
        r.marker = marker;
        // Two or more spaces of indent nest one level.
        r.depth = indent >= 2 ? 1 : 0;
        raw.add(r);
        return r;
    }

    private static boolean isFence(String t, String fence) {
        // The argument is stripped first, so indented closers also match.
        return t.length() >= fence.length() && t.chars().allMatch(c -> c == fence.charAt(0));
    }

    private static boolean isPartialFence(String t, String fence) {
        return !t.isEmpty() && t.length() < fence.length() && t.chars().allMatch(c -> c == fence.charAt(0));
    }

    private static String stripTrailing(String s) {
        return s.stripTrailing();
    }

    // --- inline scanner ----------------------------------------------------

    public static List<Span> inline(String text, boolean stream) {
        List<Span> out = new ArrayList<>();
        // Parses the whole text unstyled. Nested calls add bold and italic.
        new Inline(text, stream, out).parse(0, text.length(), false, false);
        return merge(out);
    }

    private static final class Inline {
        private final String s;
        private final boolean stream;
        private final List<Span> out;

        Inline(String s, boolean stream, List<Span> out) {
            this.s = s;
            this.stream = stream;
            this.out = out;
        }

        // True when the range reaches the end of text that is still streaming.
        private boolean openEnded(int to) {
            return stream && to == s.length();
        }

        // Consumes [from, to) with the active styling, recursing into spans and
        // links so nested markup formats without its outer delimiters leaking.
        void parse(int from, int to, boolean bold, boolean italic) {
            StringBuilder buf = new StringBuilder();
            int i = from;
            while (i < to) {
                char c = s.charAt(i);
                // A backslash before a letter, digit or non-ASCII character stays literal, as does
                // a backslash at the end of the range.
                if (c == '\\' && i + 1 < to && isAsciiPunct(s.charAt(i + 1))) {
                    // An escaped delimiter is literal text and must never be
                    // misread as opening a span.
                    buf.append(s.charAt(i + 1));
                    i += 2;
                    continue;
                }
                if (c == '`') {
                    // A code span closes only on a backtick run of the same length. With
                    // "``a`b``", the single backtick is part of the code.
                    int k = run(i, to, '`');
                    int close = findBackticks(i + k, to, k);
                    if (close >= 0) {
                        flush(buf, bold, italic);
                        addCode(s.substring(i + k, close));
                        i = close + k;
                    } else if (openEnded(to)) {
                        // Unclosed code at the streaming edge is shown as code so far.
                        flush(buf, bold, italic);
                        addCode(s.substring(i + k, to));
                        i = to;
                    } else {
                        // Backticks with no closer become literal text.
                        buf.append(s, i, i + k);
                        i += k;
                    }
                    continue;
                }
                if (c == '[') {
                    // Takes the first ']' with no bracket nesting. The '(' must follow it
                    // directly, or the bracket stays literal.
                    int close = indexOf(']', i + 1, to);
                    if (close >= 0 && close + 1 < to && s.charAt(close + 1) == '(') {
                        int paren = indexOf(')', close + 2, to);
                        // At the streaming edge, a link whose ')' has not arrived still shows only
                        // its label.
                        if (paren >= 0 || openEnded(to)) {
                            flush(buf, bold, italic);
                            // Only the label is shown; the destination is dropped.
                            parse(i + 1, close, bold, italic);
                            i = paren >= 0 ? paren + 1 : to;
                            continue;
                        }
                    }
                    buf.append(c);
                    i++;
                    continue;
                }
                if (c == '*' || c == '_') {
                    int k = run(i, to, c);
                    // More than three delimiters never open emphasis.
                    boolean canOpen = k <= 3 && i + k < to
                            && !Character.isWhitespace(s.charAt(i + k))
                            // Underscores inside words are literal (snake_case).
                            && (c == '*' || i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)));
                    if (canOpen) {
                        int close = findCloser(i + k, to, c, k);
                        // Two delimiters make bold, one italic, three both.
                        boolean b = bold || k >= 2;
                        boolean it = italic || k != 2;
                        if (close >= 0) {
                            flush(buf, bold, italic);
                            parse(i + k, close, b, it);
                            i = close + k;
                            continue;
                        }
                        if (openEnded(to)) {
                            // The closer may still arrive; style the rest as if
                            // it were closed.
                            flush(buf, bold, italic);
                            parse(i + k, to, b, it);
                            i = to;
                            continue;
                        }
                    } else if (openEnded(to) && i + k == to) {
                        // A delimiter run at the streaming edge may still grow
                        // into an opener; hold it back.
                        i = to;
                        continue;
                    }
                    buf.append(s, i, i + k);
                    i += k;
                    continue;
                }
                buf.append(c);
                i++;
            }
            flush(buf, bold, italic);
        }

        private void flush(StringBuilder buf, boolean bold, boolean italic) {
            if (!buf.isEmpty()) {
                out.add(new Span(buf.toString(), bold, italic, false));
                buf.setLength(0);
            }
        }

        private void addCode(String code) {
            // Line breaks inside inline code become spaces.
            String c = code.replace('\n', ' ');
            // Strips one space from each side only if both are present and the content is not all
            // spaces. "` a `" gives "a", and "` `" stays one space.
            if (c.length() >= 2 && c.startsWith(" ") && c.endsWith(" ") && !c.isBlank()) {
                c = c.substring(1, c.length() - 1);
            }
            // Empty code, such as "````" with nothing between, adds no span.
            if (!c.isEmpty()) {
                out.add(new Span(c, false, false, true));
            }
        }

        // Length of the delimiter run starting at [i).
        private int run(int i, int to, char c) {
            int j = i;
            while (j < to && s.charAt(j) == c) {
                j++;
            }
            return j - i;
        }

        private int indexOf(char c, int from, int to) {
            for (int j = from; j < to; j++) {
                if (s.charAt(j) == c) {
                    return j;
                }
            }
            return -1;
        }

        // The next backtick run of exactly [k]; runs of other lengths are skipped.
        private int findBackticks(int from, int to, int k) {
            int j = from;
            while (j < to) {
                if (s.charAt(j) == '`') {
                    int r = run(j, to, '`');
                    if (r == k) {
                        return j;
                    }
                    j += r;
                } else {
                    j++;
                }
            }
            return -1;
        }

        // Index where a closing run of [k] delimiters begins.
        private int findCloser(int from, int to, char c, int k) {
            int j = from;
            while (j < to) {
                char ch = s.charAt(j);
                if (ch == '`') {
                    int r = run(j, to, '`');
                    int close = findBackticks(j + r, to, r);
                    j = close >= 0 ? close + r : j + r;
                    continue;
                }
                // Skips the escaped character, so "\*" never closes.
                if (ch == '\\') {
                    j += 2;
                    continue;
                }
                if (ch != c) {
                    j++;
                    continue;
                }
                int r = run(j, to, c);
                // A closer must directly follow non-whitespace and cannot start at the very
                // beginning of the inner range.
                boolean afterText = j > from && !Character.isWhitespace(s.charAt(j - 1));
                // An underscore run followed by a letter or digit does not close, mirroring the
                // opener rule for snake_case.
                boolean rightOk = c != '_' || j + r >= to || !Character.isLetterOrDigit(s.charAt(j + r));
                // With opener "**" and text "**a***", the returned index is one past the run
                // start. The first '*' stays inside the bold span as literal text.
                if (afterText && rightOk && (r == k || (r == 3 && k < 3))) {
                    // A run of three closes a shorter opener with its last k
                    // delimiters.
                    return j + r - k;
                }
                j += r;
            }
            return -1;
        }
    }

    // Only ASCII punctuation can be backslash-escaped.
    private static boolean isAsciiPunct(char c) {
        return c < 0x80 && !Character.isLetterOrDigit(c) && !Character.isWhitespace(c)
                && !Character.isISOControl(c);
    }

    /**
     * Drops empty spans and joins neighbours with identical style flags, including adjacent code
     * spans.
     */
    private static List<Span> merge(List<Span> in) {
        List<Span> out = new ArrayList<>();
        for (Span sp : in) {
            if (sp.text().isEmpty()) {
                continue;
            }
            if (!out.isEmpty()) {
                Span prev = out.get(out.size() - 1);
                if (prev.bold() == sp.bold() && prev.italic() == sp.italic() && prev.code() == sp.code()) {
                    out.set(out.size() - 1, new Span(prev.text() + sp.text(), sp.bold(), sp.italic(), sp.code()));
                    continue;
                }
            }
            out.add(sp);
        }
        return out;
    }
}
