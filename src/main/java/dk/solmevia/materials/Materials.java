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
 * The "building materials" summary: what a build needs. Pure — item names and stack sizes
 * are resolved by the caller through {@link ItemLookup}; this just groups and formats.
 */
public final class Materials {

    /** Display facts for one item, looked up from the running game. */
    public record ItemInfo(Tr name, int maxStack) {}

    @FunctionalInterface
    public interface ItemLookup {
        /** {@code null} when the id isn't a known item (the caller decides the fallback). */
        @Nullable ItemInfo lookup(String id);
    }

    /** A lookup with no game present: name = the raw id, stack size = 64. */
    public static final ItemLookup RAW_IDS = id -> new ItemInfo(Tr.literal(id), 64);

    private Materials() {}

    /**
     * The full materials message. Lines are grouped by item — counts summed across entries
     * sharing the identifier — sorted most-needed first (ties by id), with a stacks breakdown
     * when the stack size is bigger than 1 and the count reaches at least one full stack.
     * A title line with the build name, version and total comes first.
     */
    public static Tr render(ServerMessage.MaterialsInfo info, ItemLookup lookup) {
        // Group by item type: counts summed across entries sharing the identifier.
        Map<String, Long> counts = new java.util.LinkedHashMap<>();
        // Counts are widened to long before summing so many large entries cannot overflow int.
        // Counts of 0 or less are not filtered out here, so they lower an item's sum.
        for (ServerMessage.MaterialItem i : info.items()) {
            counts.merge(i.item(), (long) i.count(), Long::sum);
        }
        // An empty item list gives only the "none" message, with no title line.
        if (counts.isEmpty()) return Tr.of("architect.materials.none");
        // Most needed first; the id tiebreak pins the order for identical counts.
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(counts.entrySet());
        // reversed() applies only to the count comparison, so ties still sort by id ascending.
        sorted.sort(Comparator.<Map.Entry<String, Long>>comparingLong(Map.Entry::getValue)
                .reversed()
                .thenComparing(Map.Entry::getKey));
        // The title total is the sum of the grouped counts.
        long total = sorted.stream().mapToLong(Map.Entry::getValue).sum();
        List<Tr> lines = new ArrayList<>();
        String name = info.buildName();
        if (name != null && !name.isBlank()) {
            // A blank name falls back to the unnamed title, and the version is shown only when
            // present.
            lines.add(info.version() != null
                    ? Tr.of("architect.materials.title_version", name, info.version(), total)
                    : Tr.of("architect.materials.title", name, total));
        } else {
            lines.add(Tr.of("architect.materials.title_unnamed", total));
        }
        for (Map.Entry<String, Long> e : sorted) {
            // A throwing lookup must not abort the whole render.
            ItemInfo item = lookupSafely(lookup, e.getKey());
            // An unknown id or a failing lookup shows the raw id and has no stacks breakdown.
            Tr itemName = item != null ? item.name() : Tr.literal(e.getKey());
            Tr stacks = item != null ? stacks(e.getValue(), item.maxStack()) : null;
            lines.add(stacks == null
                    ? Tr.of("architect.materials.line", itemName, e.getValue())
                    : Tr.of("architect.materials.line_stacks", itemName, e.getValue(), stacks));
        }
        return Tr.lines(lines);
    }

    private static @Nullable ItemInfo lookupSafely(ItemLookup lookup, String id) {
        try {
            return lookup.lookup(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The stacks breakdown for a count, or {@code null} when the stack size is 1 or less or
     * the count is below one full stack. A remainder of 0 omits the remainder part, and a
     * single full stack uses its own phrase.
     */
    public static @Nullable Tr stacks(long count, int maxStack) {
        // Example with maxStack 64: 63 gives null, 64 gives the single-stack phrase, 128 gives 2
        // stacks, and 130 gives 2 stacks plus 2.
        if (maxStack <= 1 || count < maxStack) return null;
        long full = count / maxStack;
        long rest = count % maxStack;
        if (rest == 0) {
            return full == 1 ? Tr.of("architect.materials.stack")
                    : Tr.of("architect.materials.stacks", full);
        }
        return full == 1 ? Tr.of("architect.materials.stack_rest", rest)
                : Tr.of("architect.materials.stacks_rest", full, rest);
    }
}
