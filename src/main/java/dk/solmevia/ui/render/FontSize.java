package dk.solmevia.ui.render;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The chat pane's visual zoom: a base body size, from which the small text and the heading sizes
 * derive.
 */
public enum FontSize {
    SMALL(7),
    MEDIUM(8),
    LARGE(9);

    public static final FontSize DEFAULT = MEDIUM;

    private final int body;

    FontSize(int body) {
        this.body = body;
    }

    /** Body-text size. */
    public int body() {
        return body;
    }

    /** Small text — one step under the body. */
    public int small() {
        // Example: SMALL gives 6.
        return body - 1;
    }

    /** Heading size by level: h1 is body + 2, h2 body + 1, h3 and deeper the body size (levels are
     *  clamped to 1..3). */
    public int heading(int level) {
        // Level 0 or below counts as h1. Example: MEDIUM level 2 gives 8 + 1 = 9.
        int above = Math.max(0, 3 - Math.max(1, Math.min(3, level)));
        return body + above;
    }

    public String id() {
        // The lowercase constant name. Both parse and the /font completions use it, so renaming a
        // constant changes the accepted input.
        return name().toLowerCase(Locale.ROOT);
    }

    /** The size for an id ("small"/"medium"/"large", case-insensitive), or null when unknown. */
    public static @Nullable FontSize parse(@Nullable String s) {
        if (s == null) return null;
        // Blank input matches no id and returns null.
        for (FontSize f : values()) if (f.id().equals(s.strip().toLowerCase(Locale.ROOT))) return f;
        return null;
    }
}
