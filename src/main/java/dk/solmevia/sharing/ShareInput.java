package dk.solmevia.sharing;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Recognises a pasted share as its canonical code: a bare code, its three-group display form, or a
 * {@code /s/<code>} link from any host (only the path is used). Unlike finding a code in chat
 * ({@link ShareCodes#IN_TEXT}), this is an exact parse of the whole pasted text.
 */
public final class ShareInput {

    /**
     * Any host is accepted, and the path token may be bare (12) or dashed (14). The whole text
     * must match, so a query or fragment makes it fail.
     */
    private static final Pattern URL = Pattern.compile("(?i)https?://[^\\s/?#]+/s/([0-9A-Za-z-]{12,14})/?");

    private static final Pattern DASHED =
            Pattern.compile("[0-9A-Za-z]{4}-[0-9A-Za-z]{4}-[0-9A-Za-z]{4}");

    private ShareInput() {
    }

    /**
     * The canonical code the pasted text names, or null if it doesn't parse. The whole text must be
     * a code or a share URL, and a bare 12-character word only counts when it has a digit or is all
     * caps.
     */
    public static @Nullable String exactCode(@Nullable String text) {
        if (text == null) {
            return null;
        }
        String s = text.strip();
        // Capping the length at 120 bounds the regex work done on pasted text.
        if (s.isEmpty() || s.length() > 120) {
            return null;
        }
        Matcher u = URL.matcher(s);
        return u.matches() ? codeOf(u.group(1)) : codeOf(s);
    }

    /** The token as a code: dashed is taken on faith, bare words need a hint they are codes. */
    private static @Nullable String codeOf(String s) {
        // normalize still checks every character against the alphabet.
        if (DASHED.matcher(s).matches()) {
            return ShareCodes.normalize(s);
        }
        // A mixed-case word such as "Architecture" has no digit, so it is rejected. "ABCDEFGHJKMN"
        // is accepted.
        boolean codeLike = s.length() == ShareCodes.LENGTH
                && s.chars().allMatch(Character::isLetterOrDigit)
                && (s.chars().anyMatch(Character::isDigit) || s.equals(s.toUpperCase(Locale.ROOT)));
        return codeLike ? ShareCodes.normalize(s) : null;
    }
}
