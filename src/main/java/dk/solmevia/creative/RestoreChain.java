package dk.solmevia.creative;

import dk.solmevia.ghost.progress.BlockMatch;
import dk.solmevia.world.AreaBounds;

import java.util.Arrays;
import java.util.List;
import java.util.function.LongConsumer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import org.jspecify.annotations.Nullable;

/**
 * Composes the restore of a build's earlier placements into one paste. Each placement is a
 * {@link Layer}: the snapshot taken before it, and (when recorded) the cells it changed with the
 * states it left there. Per cell the newest layer that changed it decides: when the cell no longer
 * holds what that layer placed, the player changed it since and it is kept; otherwise it goes back
 * to that layer's snapshot, stepping on to older layers while the snapshot only shows what the
 * older layer had placed. A chain of this build's own placements so unwinds to the world before
 * the oldest of them.
 */
public final class RestoreChain {

    /** Stands for a placed state that was not recorded. */
    private static final String UNKNOWN = "";

    private RestoreChain() {
    }

    /** A snapshot's cells in world coordinates. */
    public interface Cells {
        AreaBounds bounds();

        /** The serialized state at a packed position, or null outside the snapshot. */
        @Nullable String state(long packedPos);

        /** Visits every cell of the snapshot. */
        void forEachCell(LongConsumer out);
    }

    /**
     * One earlier placement.
     *
     * @param changed the packed cells it changed, sorted ascending; null when no record was kept,
     *                and then every cell of its snapshot counts as changed
     * @param states  the state it left in each changed cell, index-aligned with {@code changed}
     * @param still   the changed cells that still hold that state; null when unknown (all do)
     * @param cells   the snapshot taken before it
     */
    public record Layer(long @Nullable [] changed, String @Nullable [] states, long @Nullable [] still, Cells cells) {
    }

    /**
     * The composed restore.
     *
     * @param cells  the packed cells to restore, unique and sorted ascending
     * @param source per cell, the index of the layer whose snapshot supplies its state
     * @param kept   changed cells left alone because they hold something else now
     */
    public record Result(long[] cells, int[] source, int kept) {
        public int size() {
            return cells.length;
        }

        /** The state restored at cell {@code i}. */
        public @Nullable String state(List<Layer> layers, int i) {
            return layers.get(source[i]).cells().state(cells[i]);
        }
    }

    /** Composes the layers, newest first. */
    public static Result compose(List<Layer> layers) {
        int n = layers.size();
        long[][] still = new long[n][];
        LongOpenHashSet all = new LongOpenHashSet();
        for (int k = 0; k < n; k++) {
            Layer l = layers.get(k);
            if (l.changed() == null) l.cells().forEachCell(all::add);
            else for (long c : l.changed()) all.add(c);
            if (l.still() != null) {
                still[k] = l.still().clone();
                Arrays.sort(still[k]);
            }
        }
        long[] candidates = all.toLongArray();
        Arrays.sort(candidates);
        long[] cells = new long[candidates.length];
        int[] source = new int[candidates.length];
        int size = 0, kept = 0;
        for (long c : candidates) {
            int k = 0;
            while (k < n && placedAt(layers.get(k), c) == null) k++;
            if (k == n) continue;
            if (still[k] != null && Arrays.binarySearch(still[k], c) < 0) {
                kept++;
                continue;
            }
            // Step to the next older layer that changed the cell while this snapshot shows what
            // that layer placed there (or what it placed is not recorded).
            for (int j = k + 1; j < n; j++) {
                String older = placedAt(layers.get(j), c);
                if (older == null) continue;
                String before = layers.get(k).cells().state(c);
                if (!older.equals(UNKNOWN) && (before == null || !same(older, before))) break;
                k = j;
            }
            cells[size] = c;
            source[size++] = k;
        }
        return new Result(Arrays.copyOf(cells, size), Arrays.copyOf(source, size), kept);
    }

    /** What a layer placed at a cell: null when it did not change it, {@link #UNKNOWN} without a record. */
    private static @Nullable String placedAt(Layer l, long c) {
        long[] changed = l.changed();
        if (changed == null) return l.cells().state(c) == null ? null : UNKNOWN;
        int i = Arrays.binarySearch(changed, c);
        if (i < 0) return null;
        String[] states = l.states();
        return states == null ? UNKNOWN : states[i];
    }

    /** Whether {@code actual} still is what was {@code placed}, judged as the still-scan judges it. */
    private static boolean same(String placed, String actual) {
        return isAir(placed) ? isAir(actual) : !isAir(actual) && BlockMatch.samePlaced(placed, actual);
    }

    /** Whether a serialized state is any kind of air. */
    public static boolean isAir(String state) {
        return state.equals("minecraft:air") || state.equals("minecraft:cave_air") || state.equals("minecraft:void_air");
    }
}
