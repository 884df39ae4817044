package dk.solmevia.settings;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The per-world preferences, gathered in one place: which model to use, whether screenshots are
 * allowed (the privacy opt-in), whether a busy build lets a new chat message run immediately, and
 * whether to plan first.
 *
 * <p>Three model tiers exist: {@code "apprentice"}, {@code "builder"} and {@code "master"}, from
 * quickest to strongest. {@code null} leaves the choice to the server.
 *
 * <p>Pure data, so it can be stored and tested within the core.
 */
public record Settings(@Nullable String model, boolean screenshots, boolean instantBuild, boolean planFirst) {

    /** The accepted tier ids, quickest to strongest. 'model' must be one of these or {@code null}. */
    public static final List<String> TIERS = List.of("apprentice", "builder", "master");

    /** Older model names, mapped onto the current tiers so saved settings survive. */
    private static final Map<String, String> LEGACY = Map.of("haiku", "apprentice", "sonnet", "builder", "opus", "master");

    /** Short ids shown to the player in place of tier names. */
    public static final List<String> TIER_NAMES = List.of("small", "medium", "large");

    /**
     * A null model leaves the tier to the server. Screenshots, instant build and plan-first all
     * start on.
     */
    public static final Settings DEFAULT = new Settings(null, true, true, true);

    /** Instant build and plan-first default to on. */
    public Settings(@Nullable String model, boolean screenshots) {
        this(model, screenshots, true);
    }

    public Settings(@Nullable String model, boolean screenshots, boolean instantBuild) {
        this(model, screenshots, instantBuild, true);
    }

    /** {@code model} is normalized to a tier id; anything that isn't one becomes {@code null}. */
    public Settings {
        // This runs for every construction, including the shorter constructors and the
        // with-methods, so a Settings never holds an unnormalized model. For example, " Opus "
        // becomes "master" and "gpt" becomes null.
        model = normalizeModel(model);
    }

    public Settings withModel(@Nullable String m) {
        return new Settings(m, screenshots, instantBuild, planFirst);
    }

    public Settings withScreenshots(boolean on) {
        return new Settings(model, on, instantBuild, planFirst);
    }

    public Settings withInstantBuild(boolean on) {
        return new Settings(model, screenshots, on, planFirst);
    }

    public Settings withPlanFirst(boolean on) {
        return new Settings(model, screenshots, instantBuild, on);
    }

    /** A tier id, its short name, or an old model name, normalized to a tier id; {@code null} if not one of these. */
    public static @Nullable String normalizeModel(@Nullable String m) {
        if (m == null) return null;
        String s = m.strip().toLowerCase(Locale.ROOT);
        // Legacy names are mapped first and short names second, so both "Sonnet" and "medium" end
        // up as "builder".
        s = LEGACY.getOrDefault(s, s);
        int index = TIER_NAMES.indexOf(s);
        // TIER_NAMES and TIERS are matched by index, so reordering either list changes which short
        // name maps to which tier.
        if (index >= 0) s = TIERS.get(index);
        return TIERS.contains(s) ? s : null;
    }

    /** The short name shown for {@code tier}, or {@code null} if {@code tier} is not a known tier. */
    public static @Nullable String shownId(@Nullable String tier) {
        String t = normalizeModel(tier);
        return t == null ? null : TIER_NAMES.get(TIERS.indexOf(t));
    }

    /** The display name (e.g. "Medium") for {@code tier}, or {@code null} if it's not a known tier. */
    public static @Nullable String tierName(@Nullable String tier) {
        String t = normalizeModel(tier);
        if (t == null) return null;
        String n = TIER_NAMES.get(TIERS.indexOf(t));
        // Only the first letter is capitalized, so "medium" becomes "Medium". Every entry in
        // TIER_NAMES must be non-empty.
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }
}
