package dk.solmevia.sharing;

import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Short share codes: 12 characters of Crockford base-32 (so no I, L, O or U). Here they are only
 * normalized, validated and displayed.
 */
public final class ShareCodes {

    public static final int LENGTH = 12;

    /**
     * The 32 symbols of the alphabet, without I, L, O or U.
     */
    static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    /**
     * These ranges must list exactly the ALPHABET characters.
     */
    private static final String GROUP = "[0-9A-HJKMNP-TV-Z]{4}";

    /**
     * A share code as people see it: three groups separated by dashes, not part of a longer
     * dashed word. For scanning chat.
     */
    public static final Pattern IN_TEXT =
            Pattern.compile("(?<![A-Za-z0-9-])" + GROUP + "-" + GROUP + "-" + GROUP + "(?![A-Za-z0-9-])");

    /**
     * Longest accepted raw paste; longer input is rejected before any per-character work.
     */
    static final int MAX_INPUT = 32;

    private ShareCodes() {
    }

    /**
     * Canonical form (uppercase, no separators) of a code a human typed, or null if it can't be one:
     * dashes and spaces are ignored, {@code I} and {@code L} are read as {@code 1}, {@code O} as
     * {@code 0}, and any other character outside the alphabet is rejected.
     */
    public static @Nullable String normalize(@Nullable String input) {
        // Twelve symbols plus separators fit within 32. Anything longer is dropped before the loop
        // runs.
        if (input == null || input.length() > MAX_INPUT) {
            return null;
        }
        StringBuilder b = new StringBuilder(LENGTH);
        for (int i = 0; i < input.length(); i++) {
            // Character.toUpperCase doesn't depend on the locale. A 'u' becomes 'U' and is then
            // rejected.
            char c = Character.toUpperCase(input.charAt(i));
            if (c == '-' || c == ' ') {
                continue;
            }
            if (c == 'I' || c == 'L') {
                c = '1';
            } else if (c == 'O') {
                c = '0';
            }
            if (ALPHABET.indexOf(c) < 0 || b.length() == LENGTH) {
                return null; // bad character, or one too many (rejected here, before the length check can see it)
            }
            b.append(c);
        }
        // Fewer than 12 symbols gives null.
        return b.length() == LENGTH ? b.toString() : null;
    }

    /** True when {@code code} is already canonical. */
    public static boolean isCanonical(@Nullable String code) {
        if (code == null || code.length() != LENGTH) {
            return false;
        }
        for (int i = 0; i < LENGTH; i++) {
            if (ALPHABET.indexOf(code.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /** The code as written down and shown: {@code ABCD-EFGH-JKMN}. */
    public static String display(String code) {
        if (!isCanonical(code)) {
            throw new IllegalArgumentException("not a share code");
        }
        // Example: ABCD1234WXYZ becomes ABCD-1234-WXYZ.
        return code.substring(0, 4) + "-" + code.substring(4, 8) + "-" + code.substring(8, 12);
    }

    /** The canonical code from display form, or null if {@code shown} isn't one. */
    public static @Nullable String fromDisplay(@Nullable String shown) {
        // LENGTH + 2 is the 12 symbols plus the two dashes.
        if (shown == null || shown.length() != LENGTH + 2 || !IN_TEXT.matcher(shown).matches()) {
            return null;
        }
        return shown.replace("-", "").toUpperCase(Locale.ROOT);
    }
}
