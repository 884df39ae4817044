package dk.solmevia.materials;

import dk.solmevia.i18n.Tr;
import dk.solmevia.net.ServerMessage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Rows of the materials review table. One entry per item, most still-outstanding on top.
 * Pure — assembling, grouping and ordering only.
 */
public final class MaterialsTable {

    /**
     * One item line: {@code needed} is the total need, {@code remaining} what is still to be
     * built, {@code have} what is carried. {@code stacks} is the short stack breakdown of
     * {@code needed} (null when it isn't worth saying).
     */
    public record Row(String itemId, Tr name, long needed, @Nullable Tr stacks, long have, long remaining) {
        public boolean enough() {
            // This compares carried against remaining, not needed, so already-built items stop
            // counting against the player.
            return have >= remaining;
        }
    }

    private MaterialsTable() {}

    /**
     * The rows for a materials message: entries with a count of 0 or less are skipped, the
     * rest grouped by item and sorted by remaining descending, then needed descending, then id.
     *
     * @param inventory item id → total carried
     * @param builtCounts item id → count already built (subtracted from need); null when unknown
     */
    public static List<Row> rows(ServerMessage.MaterialsInfo info, Materials.ItemLookup lookup,
                                 Map<String, Long> inventory, @Nullable Map<String, Long> builtCounts) {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (ServerMessage.MaterialItem i : info.items()) {
            // Counts of 0 or less are dropped, so every row has needed of at least 1.
            if (i.count() > 0) counts.merge(i.item(), (long) i.count(), Long::sum);
        }
        List<Row> out = new ArrayList<>();
        for (var e : counts.entrySet()) {
            String id = e.getKey();
            long needed = e.getValue();
            Materials.ItemInfo item = lookupSafely(lookup, id);
            Tr name = item != null ? item.name() : Tr.literal(id);
            Tr stacks = item != null ? shortStacks(needed, item.maxStack()) : null;
            // A missing map means nothing is built yet, and negative built counts are treated as
            // 0.
            long done = builtCounts == null ? 0 : Math.max(0, builtCounts.getOrDefault(id, 0L));
            out.add(new Row(id, name, needed, stacks, inventory.getOrDefault(id, 0L),
                    Math.max(0, needed - done)));
        }
        // Every comparison but the id is descending. Example: remaining 5/needed 10 sorts above
        // remaining 5/needed 8, and both sort above remaining 2.
        out.sort(Comparator.comparingLong(Row::remaining).reversed()
                .thenComparing(Comparator.comparingLong(Row::needed).reversed())
                .thenComparing(Row::itemId));
        return out;
    }

    /**
     * The short stack breakdown for a materials row; null when the stack size is 1 or less or
     * the count is below one full stack (see {@link Materials#stacks}).
     */
    public static @Nullable Tr shortStacks(long count, int maxStack) {
        if (maxStack <= 1 || count < maxStack) return null;
        long full = count / maxStack;
        long rest = count % maxStack;
        // Example with maxStack 64: 128 gives short_stacks(2), and 130 gives short_stacks_rest(2,
        // 2). Unlike Materials.stacks, a single full stack has no phrase of its own.
        return rest == 0
                ? Tr.of("architect.materials.short_stacks", full)
                : Tr.of("architect.materials.short_stacks_rest", full, rest);
    }

    private static Materials.@Nullable ItemInfo lookupSafely(Materials.ItemLookup lookup, String id) {
        try {
            return lookup.lookup(id);
        } catch (RuntimeException e) {
            // A throwing lookup must not abort the row build;
            // the caller falls back to the raw id, like Materials.render.
            return null;
        }
    }
}
