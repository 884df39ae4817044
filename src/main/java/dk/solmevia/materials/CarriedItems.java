package dk.solmevia.materials;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Count what a player is carrying: every stack counts itself, plus the contents of its
 * container (only for a stack in its own slot) and of its bundle, nested up to
 * {@link #MAX_BUNDLE_DEPTH} bundle levels. Generic over the stack type so the recursion
 * can be tested without the game's registries.
 */
public final class CarriedItems {

    /** One walkable stack (inventory entry or held stack): its item, size, and contents. */
    public interface Reader<S> {
        /** Item ID, or {@code null} for an empty slot. */
        @Nullable String itemId(S stack);

        int count(S stack);

        /** Contents of a container item; empty if none. */
        Iterable<S> containerContents(S stack);

        /** Contents of a bundle; empty if none. */
        Iterable<S> bundleContents(S stack);
    }

    /** How many bundle levels deep contents are still counted. */
    static final int MAX_BUNDLE_DEPTH = 16;

    private CarriedItems() {}

    /** Walk every stack (each with its own contents) into a map of item ID to total count. */
    public static <S> Map<String, Long> count(Iterable<S> stacks, Reader<S> reader) {
        Map<String, Long> out = new HashMap<>();
        // Top-level stacks start with multiplier 1, count as in their own slot, and sit at bundle
        // depth 0.
        for (S s : stacks) add(out, s, reader, 1L, true, 0);
        return out;
    }

    private static <S> void add(Map<String, Long> out, S s, Reader<S> reader,
            long times, boolean ownSlot, int bundles) {
        String id = reader.itemId(s);
        int n = reader.count(s);
        // An empty slot or a non-positive count adds nothing, and its contents are not walked
        // either.
        if (id == null || n <= 0) return;
        // Contents are multiplied by the number of enclosing stacks.
        long total = multiply(times, n);
        out.merge(id, total, CarriedItems::sum);
        // Container contents are only walked for a stack in its own slot, not for nested ones.
        if (ownSlot) {
            for (S inner : reader.containerContents(s)) add(out, inner, reader, total, false, bundles);
        }
        if (bundles < MAX_BUNDLE_DEPTH) {
            // Each bundle level adds one to the depth, so recursion stops after 16 nested bundles
            // whatever the data holds.
            for (S inner : reader.bundleContents(s)) add(out, inner, reader, total, false, bundles + 1);
        }
    }

    /** Saturating multiply / sum: large counts clamp to {@code Long.MAX_VALUE} instead of wrapping. */
    static long multiply(long a, long b) {
        // Example: a stack of 3 bundles each holding 4 of an item gives multiply(3, 4) = 12. The
        // division guard catches overflow before it happens.
        return a != 0 && b > Long.MAX_VALUE / a ? Long.MAX_VALUE : a * b;
    }

    static long sum(long a, long b) {
        long r = a + b;
        // Both operands are non-negative here, so an overflow shows up as a negative result.
        return r < 0 ? Long.MAX_VALUE : r;
    }
}
