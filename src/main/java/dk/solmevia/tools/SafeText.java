package dk.solmevia.tools;

import org.jspecify.annotations.Nullable;

/**
 * Scrubs untrusted text before it is shown: control, format, separator, surrogate, private-use and
 * unassigned codepoints and the section sign ({@code §}) are dropped, whitespace runs collapse to a
 * single space, and over-long text is cut with an ellipsis.
 *
 * <p>This is normalisation, not a safelist: letters, symbols, spaces and punctuation survive, so a
 * label still reads naturally and a path still reads as a path.</p>
 */
public final class SafeText {

    private SafeText() {
    }

    /**
     * Cleans {@code raw} and limits it to {@code max} codepoints; {@code [} and {@code ]} become
     * {@code (} and {@code )}. A {@code null}, empty or invisible input becomes {@code ""}.
     */
    public static String clean(@Nullable String raw, int max) {
        return limit(flatten(raw, true), max);
    }

    /**
     * Cleans a file path or id like {@link #clean}, but keeps {@code [} and {@code ]} as they are so
     * the path is not altered.
     */
    public static String cleanPath(@Nullable String raw, int max) {
        return limit(flatten(raw, false), max);
    }

    /**
     * Drops invisible and layout-breaking codepoints and the section sign, and collapses whitespace
     * to single spaces (no leading or trailing space). Output stops growing at 4096 chars.
     *
     * <p>{@code brackets} folds {@code [} and {@code ]} to ASCII parens.</p>
     */
    private static String flatten(@Nullable String raw, boolean brackets) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // Capacity is capped at 1024 so a huge input does not reserve a huge buffer up front.
        var out = new StringBuilder(Math.min(raw.length(), 1024));
        boolean inSpace = false;
        // The loop stops once the output reaches 4096 chars, so the work on a very long input
        // stays bounded; limit() then cuts it further.
        for (int i = 0; i < raw.length() && out.length() < 4096; ) {
            int cp = raw.codePointAt(i);
            // Advances one or two chars, so a surrogate pair is read as one codepoint; a lone
            // surrogate is typed SURROGATE and dropped.
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            if (type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR
                    || type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.SURROGATE || type == Character.UNASSIGNED
                    || type == Character.PRIVATE_USE || cp == '§'
                    || Character.isWhitespace(cp) || type == Character.SPACE_SEPARATOR) {
                // A run of dropped codepoints and whitespace becomes one space.
                if (!inSpace && out.length() > 0) {
                    // Skipping the space while the output is empty means leading dropped
                    // codepoints never produce a leading space.
                    out.append(' ');
                }
                inSpace = true;
                continue;
            }
            inSpace = false;
            if (brackets && cp == '[') {
                out.append('(');
            } else if (brackets && cp == ']') {
                out.append(')');
            } else {
                out.appendCodePoint(cp);
            }
        }
        int n = out.length();
        // Runs collapse to one space, so at most one trailing space can exist here.
        if (n > 0 && out.charAt(n - 1) == ' ') {
            out.setLength(n - 1);
        }
        return out.toString();
    }

    private static String limit(String s, int max) {
        int count = s.codePointCount(0, s.length());
        if (count <= max) {
            return s;
        }
        // Keep max - 1 codepoints and mark the cut with a single ellipsis character.
        int cut = s.offsetByCodePoints(0, Math.max(0, max - 1));
        // Trailing spaces are stripped before the ellipsis is added, so a cut at a word gap gives
        // "abc…" rather than "abc …".
        return s.substring(0, cut).stripTrailing() + '…';
    }
}
