package dk.solmevia.litematica;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dk.solmevia.tools.SafeText;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

/**
 * The model-facing view of Litematica placements, kept pure (plain {@link PlacementSnapshot}s) so it
 * can be tested without a live Litematica.
 */
public final class PlacementList {

    public static final String TOOL = "list_placements";
    public static final int MAX_ENTRIES = 12;
    public static final int MAX_REGIONS = 8;
    public static final int MAX_NAME_CHARS = 64;
    /** The one-liner's own budgets, smaller than the list's. */
    public static final int MAX_HINT_NAMES = 3;
    public static final int MAX_HINT_NAME_CHARS = 40;

    /** The prompt-facing wording for when Litematica is missing or incompatible. */
    public static final String UNAVAILABLE =
            "Litematica is not installed or not compatible, so there are no placements to list.";

    /**
     * What the tool reports against.
     *
     * @param schematicsRoot the Litematica schematics root; a file under it is reported by its path
     *                       relative to the root, otherwise by its file name alone
     * @param library        the library-ids signal; ids are only resolved when it is "on"
     */
    public record Context(String dimension, BlockPos player, @Nullable BlockPos target, Path schematicsRoot,
                          String library) {
        public Context {
            // Normalized once here so the startsWith check in relative() compares absolute,
            // normalized paths on both sides.
            schematicsRoot = schematicsRoot.toAbsolutePath().normalize();
        }
    }

    private PlacementList() {
    }

    /**
     * The tool's result: the placements in {@link #sorted} order, capped to {@link #MAX_ENTRIES},
     * with a {@code more} count for the rest.
     *
     * <p>{@code libraryIds} resolves the shown user placements' relative file paths to library ids.
     * It is called at most once, only when the library is "on" and a shown user placement has a
     * file under the schematics root.</p>
     */
    public static JsonObject result(List<PlacementSnapshot> all, Context ctx,
                                    Function<Collection<String>, Map<String, String>> libraryIds) {
        List<PlacementSnapshot> sorted = sorted(all, ctx.player(), ctx.target());
        // shown is a view over sorted, which is a fresh copy from sorted(). sorted must not change
        // while shown is in use.
        List<PlacementSnapshot> shown = sorted.subList(0, Math.min(MAX_ENTRIES, sorted.size()));

        // One lookup for all the shown user placements' files under the schematics root.
        Map<String, String> ids = Map.of();
        if ("on".equals(ctx.library())) {
            Set<String> rels = new LinkedHashSet<>();
            for (PlacementSnapshot p : shown) {
                // Architect's own placements are never looked up as library ids.
                String rel = p.architect() ? null : relative(p.file(), ctx.schematicsRoot());
                if (rel != null) {
                    rels.add(rel);
                }
            }
            if (!rels.isEmpty()) {
                // A single call with distinct paths. It is skipped entirely when no shown user
                // placement lies under the root.
                Map<String, String> got = libraryIds.apply(rels);
                ids = got == null ? Map.of() : got; // the resolver is external; treat null as nothing
            }
        }

        JsonObject out = new JsonObject();
        out.addProperty("dimension", ctx.dimension());
        out.add("player", xyz(ctx.player()));
        if (ctx.target() != null) {
            out.add("target", xyz(ctx.target()));
        }
        out.addProperty("library", ctx.library());
        JsonArray list = new JsonArray();
        for (PlacementSnapshot p : shown) {
            list.add(entry(p, ctx, ids));
        }
        out.add("placements", list);
        // "more" is present only when entries were cut, e.g. 15 placements give 12 shown and more
        // = 3.
        if (sorted.size() > shown.size()) {
            out.addProperty("more", sorted.size() - shown.size());
        }
        return out;
    }

    /**
     * A short summary of the user's (non-Architect) placements: their count, the first few names,
     * and the one the target or the player is inside, if any. Null when every placement is
     * Architect's.
     */
    public static @Nullable JsonObject ownSummary(List<PlacementSnapshot> all, @Nullable BlockPos player,
                                                  @Nullable BlockPos target) {
        List<PlacementSnapshot> own = new ArrayList<>();
        for (PlacementSnapshot p : all) {
            // Filtered before sorting, so count, names and the inside checks cover user placements
            // only.
            if (!p.architect()) {
                own.add(p);
            }
        }
        if (own.isEmpty()) {
            return null;
        }
        own = sorted(own, player, target);
        JsonObject o = new JsonObject();
        o.addProperty("count", own.size());
        JsonArray names = new JsonArray();
        for (int i = 0; i < Math.min(MAX_HINT_NAMES, own.size()); i++) {
            names.add(clip(own.get(i).name(), MAX_HINT_NAME_CHARS));
        }
        o.add("names", names);
        for (PlacementSnapshot p : own) {
            // The first match in sort order is taken, and the sort already puts placements holding
            // the target first.
            if (target != null && targetInside(p, target)) {
                o.addProperty("target_inside", clip(p.name(), MAX_HINT_NAME_CHARS));
                break;
            }
        }
        for (PlacementSnapshot p : own) {
            if (player != null && playerInside(p, player)) {
                o.addProperty("player_inside", clip(p.name(), MAX_HINT_NAME_CHARS));
                break;
            }
        }
        return o;
    }

    /** The ordering both the listed page and the one-liner use. */
    static List<PlacementSnapshot> sorted(List<PlacementSnapshot> all, @Nullable BlockPos player,
                                          @Nullable BlockPos target) {
        // Copied so the caller's list is not reordered. Each key is negated where needed because
        // false sorts before true: user placements come first, then those containing the target or
        // player, then the selected one. With no player the distance key is 0 for all, so the name
        // decides.
        List<PlacementSnapshot> out = new ArrayList<>(all);
        // User placements first, then the one under the target, the one the player is in, the
        // selected one, the nearest, and finally by name.
        out.sort(Comparator.comparing(PlacementSnapshot::architect)
                .thenComparing(p -> target == null || !targetInside(p, target))
                .thenComparing(p -> player == null || !playerInside(p, player))
                .thenComparing(p -> !p.selected())
                .thenComparingLong(p -> player == null ? 0L : distanceSq(box(p), player))
                .thenComparing(PlacementSnapshot::name));
        return out;
    }

    private static JsonObject entry(PlacementSnapshot p, Context ctx, Map<String, String> ids) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id().toString());
        String name = p.name() == null ? "" : p.name();
        // Only Architect's placements lose the prefix, e.g. "Architect: Tower" becomes "Tower".
        if (p.architect() && name.startsWith("Architect: ")) {
            name = name.substring("Architect: ".length());
        }
        o.addProperty("name", clip(name, MAX_NAME_CHARS));
        o.addProperty("architect", p.architect());
        // File, size, flags and regions are reported only for user placements.
        if (!p.architect()) {
            String rel = relative(p.file(), ctx.schematicsRoot());
            if (rel != null) {
                o.addProperty("file", SafeText.cleanPath(rel, 128));
            } else if (p.file() != null && p.file().getFileName() != null) {
                // Outside the schematics root: name the file alone, not the full directory.
                o.addProperty("file", SafeText.cleanPath(p.file().getFileName().toString(), 128));
            }
            o.addProperty("in_schematics", rel != null);
            // The lookup key is the same relative path that result() sent to the resolver.
            String id = rel == null ? null : ids.get(rel);
            if (id != null) {
                o.addProperty("library_id", id);
            }
            // Each size component is reported as its absolute length, so a negative extent shows
            // as positive.
            o.add("size", xyz(new BlockPos(Math.abs(p.size().getX()), Math.abs(p.size().getY()), Math.abs(p.size().getZ()))));
            o.addProperty("enabled", p.enabled());
            o.addProperty("rendering", p.rendering());
            o.addProperty("locked", p.locked());
            JsonArray regions = new JsonArray();
            for (int i = 0; i < Math.min(MAX_REGIONS, p.regions().size()); i++) {
                regions.add(region(p.regions().get(i)));
            }
            o.add("regions", regions);
            // With 11 regions, 8 are listed and regions_more is 3.
            if (p.regions().size() > MAX_REGIONS) {
                o.addProperty("regions_more", p.regions().size() - MAX_REGIONS);
            }
        }
        o.add("origin", xyz(p.origin()));
        o.addProperty("rotation", rotationName(p.rotation()));
        o.addProperty("mirror", mirrorName(p.mirror()));
        o.addProperty("selected", p.selected());
        o.add("box", boxJson(box(p)));
        o.addProperty("target_inside", ctx.target() != null && targetInside(p, ctx.target()));
        o.addProperty("player_inside", playerInside(p, ctx.player()));
        return o;
    }

    private static JsonObject region(PlacementSnapshot.Region r) {
        JsonObject o = new JsonObject();
        o.addProperty("name", clip(r.name(), MAX_NAME_CHARS));
        o.add("box", boxJson(new BlockPos[]{r.min(), r.max()}));
        o.addProperty("enabled", r.enabled());
        o.add("pos", xyz(r.pos()));
        // default_pos, rotation and mirror are written only when they differ from the default,
        // keeping entries short.
        if (!r.pos().equals(r.defaultPos())) {
            o.add("default_pos", xyz(r.defaultPos()));
        }
        if (r.rotation() != Rotation.NONE) {
            o.addProperty("rotation", rotationName(r.rotation()));
        }
        if (r.mirror() != Mirror.NONE) {
            o.addProperty("mirror", mirrorName(r.mirror()));
        }
        return o;
    }

    /**
     * The path relative to the schematics root, joined with forward slashes. Null when the file is
     * absent, is the root itself, or lies outside the root.
     */
    static @Nullable String relative(@Nullable Path file, Path root) {
        if (file == null) {
            return null;
        }
        Path abs = file.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so root "/a/schem" does not match
        // "/a/schematics2/x". The root itself yields null.
        if (!abs.startsWith(root) || abs.equals(root)) {
            return null;
        }
        Path rel = root.relativize(abs);
        List<String> parts = new ArrayList<>();
        for (Path part : rel) {
            parts.add(part.toString());
        }
        // Always joined with "/" regardless of platform separator, so library lookups see the same
        // key on every OS.
        return String.join("/", parts);
    }

    /**
     * {min,max} of what this placement occupies: the union of its regions, or just the origin when
     * it has none.
     */
    static BlockPos[] box(PlacementSnapshot p) {
        if (p.regions().isEmpty()) {
            // A placement with no regions is a one-block box at its origin.
            return new BlockPos[]{p.origin(), p.origin()};
        }
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (PlacementSnapshot.Region r : p.regions()) {
            // A region's corners may come in any order, so both are checked on every axis.
            x0 = Math.min(x0, Math.min(r.min().getX(), r.max().getX()));
            y0 = Math.min(y0, Math.min(r.min().getY(), r.max().getY()));
            z0 = Math.min(z0, Math.min(r.min().getZ(), r.max().getZ()));
            x1 = Math.max(x1, Math.max(r.min().getX(), r.max().getX()));
            y1 = Math.max(y1, Math.max(r.min().getY(), r.max().getY()));
            z1 = Math.max(z1, Math.max(r.min().getZ(), r.max().getZ()));
        }
        return new BlockPos[]{new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1)};
    }

    /**
     * Checks the regions, deliberately not the {@link #box}: a build over several sub-regions has a
     * box that contains the spaces between them, so "the target is inside this placement" means
     * "is in one of the regions".
     */
    static boolean targetInside(PlacementSnapshot p, BlockPos target) {
        if (p.regions().isEmpty()) {
            // With no regions, this falls back to the origin box.
            return inside(box(p), target);
        }
        for (PlacementSnapshot.Region r : p.regions()) {
            if (inside(new BlockPos[]{r.min(), r.max()}, target)) {
                return true;
            }
        }
        return false;
    }

    static boolean playerInside(PlacementSnapshot p, BlockPos player) {
        // The whole box counts here, including the gaps between regions.
        return inside(box(p), player);
    }

    private static boolean inside(BlockPos[] b, BlockPos q) {
        return between(q.getX(), b[0].getX(), b[1].getX())
                && between(q.getY(), b[0].getY(), b[1].getY())
                && between(q.getZ(), b[0].getZ(), b[1].getZ());
    }

    private static boolean between(int v, int a, int b) {
        // Inclusive on both ends and independent of which bound is larger.
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }

    /** Squared distance from {@code q} to the box's nearest face; zero when {@code q} is inside it. */
    private static long distanceSq(BlockPos[] b, BlockPos q) {
        long dx = gap(q.getX(), b[0].getX(), b[1].getX());
        long dy = gap(q.getY(), b[0].getY(), b[1].getY());
        long dz = gap(q.getZ(), b[0].getZ(), b[1].getZ());
        // For a box spanning x 0..10 with q.x = 13, dx is 3. Axes inside the box add 0.
        return dx * dx + dy * dy + dz * dz;
    }

    private static long gap(int v, int a, int b) {
        int lo = Math.min(a, b);
        int hi = Math.max(a, b);
        // Cast to long before subtracting so a difference between far-apart ints doesn't overflow.
        return v < lo ? (long) lo - v : (v > hi ? (long) v - hi : 0L);
    }

    private static JsonObject boxJson(BlockPos[] b) {
        JsonObject o = new JsonObject();
        // Corners are reordered so min holds the smaller value on every axis.
        o.add("min", xyz(new BlockPos(Math.min(b[0].getX(), b[1].getX()), Math.min(b[0].getY(), b[1].getY()), Math.min(b[0].getZ(), b[1].getZ()))));
        o.add("max", xyz(new BlockPos(Math.max(b[0].getX(), b[1].getX()), Math.max(b[0].getY(), b[1].getY()), Math.max(b[0].getZ(), b[1].getZ()))));
        return o;
    }

    private static JsonObject xyz(BlockPos p) {
        JsonObject o = new JsonObject();
        o.addProperty("x", p.getX());
        o.addProperty("y", p.getY());
        o.addProperty("z", p.getZ());
        return o;
    }

    /** Cleans and clips a name with {@link SafeText#clean}. */
    private static String clip(@Nullable String s, int max) {
        return SafeText.clean(s, max);
    }

    public static String rotationName(Rotation r) {
        return switch (r) {
            case NONE -> "none";
            case CLOCKWISE_90 -> "cw_90";
            case CLOCKWISE_180 -> "cw_180";
            case COUNTERCLOCKWISE_90 -> "ccw_90";
        };
    }

    public static String mirrorName(Mirror m) {
        return switch (m) {
            case NONE -> "none";
            case LEFT_RIGHT -> "left_right";
            case FRONT_BACK -> "front_back";
        };
    }
}
