package dk.solmevia.permissions;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * The permission mode of each category, plus the grants that last only for
 * this session. Mode changes are handed to the saver.
 */
public final class Permissions {

    /** How a category is handled: run freely, or ask the player first. */
    public enum Mode {
        /**
         * ALLOW is also the mode of any category the config does not set.
         */
        ALLOW, ASK;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static @Nullable Mode byId(@Nullable String s) {
            if (s == null) return null;
            // Surrounding spaces and case are ignored, so " ASK " reads as ASK. Anything else
            // gives null.
            return switch (s.strip().toLowerCase(Locale.ROOT)) {
                case "allow" -> ALLOW;
                case "ask" -> ASK;
                default -> null;
            };
        }
    }

    private final Map<PermissionCategory, Mode> modes = new EnumMap<>(PermissionCategory.class);
    /** "Always" for a category means for this session, so it is never persisted. */
    private final Set<PermissionCategory> allowedThisSession = EnumSet.noneOf(PermissionCategory.class);
    private final Consumer<Map<String, String>> saver;

    public Permissions(@Nullable Map<String, String> config, Consumer<Map<String, String>> saver) {
        this.saver = saver;
        // Every category starts at ALLOW. Unknown keys and unreadable modes in the config are
        // skipped, so a category is never left without a mode.
        for (PermissionCategory c : PermissionCategory.values()) modes.put(c, Mode.ALLOW);
        if (config != null) config.forEach((k, v) -> {
            PermissionCategory c = PermissionCategory.byId(k);
            Mode m = Mode.byId(v);
            if (c != null && m != null) modes.put(c, m);
        });
    }

    /** All categories allowed, with a saver that does nothing. */
    public static Permissions defaults() {
        return new Permissions(null, m -> {});
    }

    public Mode mode(PermissionCategory c) {
        // Never null: the constructor gives every category a mode.
        return modes.get(c);
    }

    public void set(PermissionCategory c, Mode m) {
        // Setting a mode, even the same one, drops the session grant. The saver is only called
        // when the mode actually changes.
        allowedThisSession.remove(c);
        if (modes.put(c, m) != m) saver.accept(toConfig());
    }

    public void allowForSession(PermissionCategory c) {
        allowedThisSession.add(c);
    }

    public boolean allowedForSession(PermissionCategory c) {
        return allowedThisSession.contains(c);
    }

    /** The question must be asked: the category wants asking and this session has not allowed it. */
    public boolean needsApproval(PermissionCategory c) {
        return modes.get(c) == Mode.ASK && !allowedThisSession.contains(c);
    }

    /** The persisted shape: modes only; session grants are left out. */
    public Map<String, String> toConfig() {
        Map<String, String> out = new LinkedHashMap<>();
        // EnumMap iterates in declaration order, and the LinkedHashMap keeps that order in the
        // saved map.
        modes.forEach((c, m) -> out.put(c.id, m.id()));
        return out;
    }
}
