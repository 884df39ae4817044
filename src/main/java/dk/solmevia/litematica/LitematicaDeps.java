package dk.solmevia.litematica;

import dk.solmevia.i18n.Tr;

import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.version.VersionInterval;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Litematica/MaLiLib versions off the loader (no Litematica classes, so this is safe to
 * call unconditionally) and says which ones are installed and whether they are older than the
 * oldest builds Architect declares as dependencies.
 */
public final class LitematicaDeps {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** Notice key shown when the installed Litematica/MaLiLib is below the declared oldest build. */
    public static final String NOTICE_KEY = "architect.ghost.litematica_update";

    /**
     * Filled by current() on first use and then reused. Volatile so a value stored on one thread
     * is seen by others. Two threads may both find it null and both run read(); the last store is
     * kept.
     */
    private static volatile @Nullable Status cached;

    /** What the loader says (no Litematica classes involved); a value is null when it is missing or undeclared. */
    public record Status(@Nullable String litematica, @Nullable String litematicaMin,
                         @Nullable String malilib, @Nullable String malilibMin,
                         @Nullable String minecraft) {

        /** All-null status, for when the loader can't be read. */
        public static final Status UNKNOWN = new Status(null, null, null, null, null);

        /** Installed build is below Architect's declared oldest build on either mod. */
        public boolean outdated() {
            // below() is false when either side can't be parsed, so UNKNOWN or an unreadable
            // version never counts as outdated.
            return below(litematica, litematicaMin) || below(malilib, malilibMin);
        }

        /** "Litematica a and MaLiLib b or newer for Minecraft c (installed: ...)", for chat. */
        public @Nullable String needsText() {
            if (litematicaMin == null && malilibMin == null) {
                return null; // no floor declared, so there is nothing to name
            }
            var b = new StringBuilder();
            if (litematicaMin != null) {
                b.append("Litematica ").append(litematicaMin);
            }
            if (malilibMin != null) {
                // The separator is added only after a Litematica part. With only a MaLiLib floor
                // the text starts "MaLiLib 0.21.0 or newer".
                b.append(b.isEmpty() ? "" : " and ").append("MaLiLib ").append(malilibMin);
            }
            b.append(" or newer");
            if (minecraft != null) {
                b.append(" for Minecraft ").append(minecraft);
            }
            b.append(" (installed: Litematica ").append(orMissing(litematica))
                    .append(", MaLiLib ").append(orMissing(malilib)).append(')');
            return b.toString();
        }

        private static String orMissing(@Nullable String v) {
            return v == null ? "missing" : v;
        }
    }

    /**
     * The notice for a client on an out-of-date (or incompatible) Litematica.
     * {@code readerFailed} counts a broken load as outdated. No notice when either floor is
     * undeclared.
     */
    public static @Nullable Tr startupNotice(Status status, boolean readerFailed) {
        // Both floors must be declared even when readerFailed is set. readerFailed with
        // Status.UNKNOWN therefore gives no notice, because UNKNOWN has no floors.
        if ((!status.outdated() && !readerFailed)
                || status.litematicaMin() == null || status.malilibMin() == null) {
            return null;
        }
        return Tr.of(NOTICE_KEY,
                // placeholders for values the loader couldn't read
                status.litematica() == null ? "-" : status.litematica(),
                status.malilib() == null ? "-" : status.malilib(),
                status.minecraft() == null ? "?" : status.minecraft(),
                status.litematicaMin(), status.malilibMin());
    }

    private LitematicaDeps() {
    }

    public static Status current() {
        Status s = cached;
        if (s == null) {
            // read() catches its own failures, so this never stores null and the loader is not
            // asked again afterwards.
            cached = s = read();
        }
        return s;
    }

    private static Status read() {
        try {
            FabricLoader loader = FabricLoader.getInstance();
            // Architect's own dependency metadata carries the floor
            Optional<ModDependency> lite = Optional.empty();
            Optional<ModDependency> mali = Optional.empty();
            Optional<ModContainer> self = loader.getModContainer("architect");
            if (self.isPresent()) {
                for (ModDependency dep : self.get().getMetadata().getDependencies()) {
                    // Only DEPENDS entries set a floor; other kinds for the same id are ignored.
                    // If an id appears twice, the later entry wins.
                    if (dep.getKind() == ModDependency.Kind.DEPENDS && "litematica".equals(dep.getModId())) {
                        lite = Optional.of(dep);
                    } else if (dep.getKind() == ModDependency.Kind.DEPENDS && "malilib".equals(dep.getModId())) {
                        mali = Optional.of(dep);
                    }
                }
            }
            return new Status(installed(loader, "litematica"), lite.map(LitematicaDeps::minimum).orElse(null),
                    installed(loader, "malilib"), mali.map(LitematicaDeps::minimum).orElse(null),
                    installed(loader, "minecraft"));
        } catch (RuntimeException | LinkageError e) {
            // LinkageError is caught as well as runtime failures. Any failure degrades to UNKNOWN,
            // which is never outdated and yields no notice.
            LOG.debug("Architect: could not read the Litematica/MaLiLib versions", e);
            return Status.UNKNOWN;
        }
    }

    private static @Nullable String installed(FabricLoader loader, String id) {
        return loader.getModContainer(id)
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse(null);
    }

    /** The floor this build declared: the min of its first dependency interval. */
    private static @Nullable String minimum(ModDependency dep) {
        List<VersionInterval> intervals = dep.getVersionIntervals();
        // Only the first interval is used. A range with no lower bound gives no floor.
        if (intervals == null || intervals.isEmpty() || intervals.get(0).getMin() == null) {
            return null;
        }
        return intervals.get(0).getMin().getFriendlyString();
    }

    /** True when the installed build is older than the declared floor. */
    public static boolean below(@Nullable String installed, @Nullable String minimum) {
        int[] a = numbers(installed);
        int[] b = numbers(minimum);
        // If either version is unreadable this is false, so an unparseable build is never reported
        // as old.
        return a != null && b != null && compare(a, b) < 0;
    }

    /**
     * The dotted release numbers of a version string, or {@code null} when none can be read:
     * strip build metadata after '+', then take the last dash-separated part when it is dotted
     * numbers ("1.21.4-0.21.0" -> 0.21.0), otherwise the first part ("1.7.0-beta" -> 1.7.0).
     */
    static int @Nullable [] numbers(@Nullable String version) {
        if (version == null) {
            return null;
        }
        String v = version.trim();
        // "0.21.0+abc" becomes "0.21.0".
        int plus = v.indexOf('+'); // "+hash" build metadata is not release data
        if (plus >= 0) {
            v = v.substring(0, plus);
        }
        // "1.21.4-0.21.0" takes "0.21.0", while "1.7.0-beta" falls back to "1.7.0".
        // "1.21.4-beta-2" takes "2", because a single number counts as dotted.
        String[] dashed = v.split("-");
        if (dashed.length > 1 && dotted(dashed[dashed.length - 1])) {
            v = dashed[dashed.length - 1];
        } else {
            v = dashed[0];
        }
        // "beta", or an empty string, gives null.
        if (!dotted(v)) {
            return null;
        }
        String[] parts = v.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // A part that matches the digit pattern can still be too large for an int, e.g.
                // "99999999999"; that makes the whole version unreadable.
                out[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    private static boolean dotted(String s) {
        return s.matches("\\d+(\\.\\d+)*");
    }

    static int compare(int[] a, int[] b) {
        // Missing trailing parts count as 0, so 1.2 equals 1.2.0 and 1.2 is below 1.2.1.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
