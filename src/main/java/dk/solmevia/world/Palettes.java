package dk.solmevia.world;

import dk.solmevia.world.structures.BlockClassifier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Shapes block sets into palettes for the model.
 * A wall of a thousand cells reduces to the same few lines a wall of four
 * would: the blocks that make it up, nothing else.
 * Counts in, maps out.
 */
public final class Palettes {

    /**
     * Static helpers only; never instantiated.
     */
    private Palettes() {
    }

    /** Carrier and empty entries that describe nothing around them. */
    private static final Set<String> AIR_LIKE = Set.of("air", "cave_air", "void_air", "structure_void");
    private static final Set<String> INVISIBLE = Set.of("barrier", "light");

    /** Type suffixes stripped for style family readings, longest first. */
    private static final String[] SHAPE_SUFFIXES = {
            "_wall_hanging_sign", "_hanging_sign", "_wall_sign", "_pressure_plate", "_fence_gate", "_trapdoor",
            "_button", "_stairs", "_slab", "_wall", "_fence", "_door", "_sign", "_planks", "_log", "_wood",
            "_hyphae", "_stem", "_leaves", "_sapling", "_pane"
    };

    /** True when the id names nothing around it: air-like or invisible. */
    public static boolean isIgnored(String blockId) {
        return isAirLike(blockId) || INVISIBLE.contains(bare(blockId));
    }

    /** True when the id names an empty cell. */
    public static boolean isAirLike(String blockId) {
        return AIR_LIKE.contains(bare(blockId));
    }

    /**
     * Only the "minecraft:" namespace is stripped, so "othermod:air" keeps its prefix and is not
     * treated as air-like or invisible.
     */
    private static String bare(String blockId) {
        return blockId.startsWith("minecraft:") ? blockId.substring("minecraft:".length()) : blockId;
    }

    /**
     * Material family: stone_bricks collapses to stone_brick,
     * dark_oak_stairs to dark_oak. Lets two parts of a build tagged with
     * different block types still name the same style.
     */
    public static String family(String blockId) {
        // Any namespace is dropped and case is folded, so "Minecraft:Oak_Log" and "oak_log" land
        // in the same family.
        String s = blockId.toLowerCase(Locale.ROOT);
        int colon = s.indexOf(':');
        if (colon >= 0) {
            s = s.substring(colon + 1);
        }
        // Stripped and unstripped variants share a family, so stripped_oak_log reads as oak, like
        // oak_log.
        if (s.startsWith("stripped_")) {
            s = s.substring("stripped_".length());
        }
        // Only the first matching suffix is removed, which is why the list runs longest first:
        // "oak_wall_sign" must lose "_wall_sign", not just "_sign". The length check keeps an id
        // that is exactly a suffix from becoming empty.
        for (String suffix : SHAPE_SUFFIXES) {
            if (s.endsWith(suffix) && s.length() > suffix.length()) {
                s = s.substring(0, s.length() - suffix.length());
                break;
            }
        }
        // Runs after the suffix cut, so stone_brick_stairs and stone_bricks both end as
        // stone_brick, and deepslate_tiles as deepslate_tile.
        if (s.endsWith("bricks")) {
            s = s.substring(0, s.length() - 1);
        } else if (s.endsWith("tiles")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * The visual materials of a build seen as architecture: who makes the walls,
     * who holds the columns, who crowns the roof. Accent is a pillar material
     * that clearly played a part without being one of the two main columns.
     */
    public record Style(String primary, @Nullable String secondary, @Nullable String accent, @Nullable String roof) {
    }

    /** Entries by count, most common first, ties broken by id so output stays stable. */
    public static List<Map.Entry<String, Integer>> sortDesc(Map<String, Integer> counts) {
        // Non-positive counts are dropped here, so every later caller sees only blocks that are
        // present.
        List<Map.Entry<String, Integer>> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (e.getValue() > 0) {
                list.add(Map.entry(e.getKey(), e.getValue()));
            }
        }
        // Count descending, then id ascending: equal counts always come out in the same order,
        // whatever the map's iteration order.
        list.sort(Comparator.comparingInt(Map.Entry<String, Integer>::getValue).reversed()
                .thenComparing(Map.Entry::getKey));
        return list;
    }

    /** Top entries beyond the ignored sets, most common first. */
    public static List<Map.Entry<String, Integer>> top(Map<String, Integer> counts, int n) {
        List<Map.Entry<String, Integer>> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : sortDesc(counts)) {
            if (!isIgnored(e.getKey())) {
                list.add(e);
            }
        }
        // Returns an immutable copy; n of 0 gives an empty list.
        return list.size() > n ? List.copyOf(list.subList(0, n)) : List.copyOf(list);
    }

    /**
     * Reads a style from per block counts.
     * Main column is the most common of body and pillar, second column the next
     * when it carries at least a tenth of the main column, so decorative mixes
     * stay unreported. Roof is passed in by the caller.
     */
    public static @Nullable Style style(Map<String, Integer> counts, @Nullable String roof) {
        List<Map.Entry<String, Integer>> sorted = sortDesc(counts);
        String primary = null;
        String secondary = null;
        String accent = null;
        int primaryCount = 0;
        // Only BODY and PILLAR blocks compete. Because the list is sorted descending, the first
        // candidate failing the tenth test means none later can pass.
        for (Map.Entry<String, Integer> e : sorted) {
            BlockClassifier.Role r = BlockClassifier.role(e.getKey());
            if (r != BlockClassifier.Role.BODY && r != BlockClassifier.Role.PILLAR) {
                continue;
            }
            if (primary == null) {
                primary = e.getKey();
                primaryCount = e.getValue();
            } else if (secondary == null && e.getValue() * 10 >= primaryCount) {
                secondary = e.getKey();
            }
        }
        // Accent: the most common other pillar material with at least three blocks.
        for (Map.Entry<String, Integer> e : sorted) {
            String id = e.getKey();
            if (BlockClassifier.role(id) == BlockClassifier.Role.PILLAR
                    && !id.equals(primary) && !id.equals(secondary) && e.getValue() >= 3) {
                accent = id;
                break;
            }
        }
        // Falls back to any visible non-DECOR block. This only happens when no BODY or PILLAR
        // block exists, so secondary and accent are then always null.
        if (primary == null) {
            for (Map.Entry<String, Integer> e : sorted) {
                if (!isIgnored(e.getKey()) && BlockClassifier.role(e.getKey()) != BlockClassifier.Role.DECOR) {
                    primary = e.getKey();
                    break;
                }
            }
        }
        // Null when nothing counted qualifies, for example a box of only air or decor.
        return primary == null ? null : new Style(primary, secondary, accent, roof);
    }

    /**
     * Material palette of a build: ids by count turned to families, then share,
     * so stone_bricks and stone_brick_stairs name one style and the raw ids stay
     * out of the answer. Share is a rounded fraction of all counted blocks.
     */
    public static LinkedHashMap<String, Double> stylePalette(Map<String, Integer> counts, int n) {
        Map<String, Integer> families = new HashMap<>();
        long total = 0;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            // Ignored ids count neither toward a family nor toward the total, so shares are of
            // visible blocks only.
            if (!isIgnored(e.getKey()) && e.getValue() > 0) {
                families.merge(family(e.getKey()), e.getValue(), Integer::sum);
                total += e.getValue();
            }
        }
        LinkedHashMap<String, Double> out = new LinkedHashMap<>();
        if (total == 0) {
            return out;
        }
        for (Map.Entry<String, Integer> e : top(families, n)) {
            // Rounded to two decimals: 37 of 120 blocks gives 0.3083, reported as 0.31. Families
            // under 0.005 round to 0 and are left out, so the map can hold fewer than n entries.
            // Order stays most common first.
            double share = Math.round(e.getValue() * 100.0 / total) / 100.0;
            if (share > 0) {
                out.put(e.getKey(), share);
            }
        }
        return out;
    }
}
