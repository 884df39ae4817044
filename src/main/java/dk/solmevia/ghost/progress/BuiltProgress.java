package dk.solmevia.ghost.progress;

import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * How much of a ghost stands in the world: every block of its schematic, placed by the ghost's
 * transform, compared with the world cell through {@link BlockMatch}.
 */
public final class BuiltProgress {

    private BuiltProgress() {
    }

    /**
     * A ghost schematic as one dense grid in the schematic frame.
     *
     * @param cells    per cell, x fastest, then z, then y: an index into {@code expected}, or -1 for
     *                 an empty cell (air or structure void)
     * @param expected serialized block states, already mirrored and rotated as the ghost shows them
     */
    public record Schematic(int minX, int minY, int minZ, int sx, int sy, int sz, int[] cells, String[] expected) {
    }

    /** Correctly built cells per block id (no properties), measured against ghost {@code version}. */
    public record BlockCounts(int version, Map<String, Integer> built) {
    }

    /** The world as the measurement reads it. */
    public interface World {
        /** The serialized state at a world cell, or null for air. */
        @Nullable String stateAt(int x, int y, int z);
    }

    /**
     * The figures of one measurement.
     *
     * @param total   the ghost's blocks
     * @param built   cells holding the expected block
     * @param missing cells still air
     * @param wrong   cells holding another block
     * @param needed  blocks per block id
     * @param builtPerBlock built cells per block id
     */
    public record Figures(int total, int built, int missing, int wrong,
                          Map<String, Integer> needed, Map<String, Integer> builtPerBlock) {
        /** Built share in whole percent, rounded down, so 100 means complete. */
        public int percent() {
            return total == 0 ? 100 : (int) (built * 100L / total);
        }
    }

    /** Measures the schematic placed by {@code t} against {@code world}. */
    public static Figures measure(Schematic s, PlacementTransform t, World world) {
        int[] need = new int[s.expected().length];
        int[] ok = new int[s.expected().length];
        int missing = 0, wrong = 0;
        int[] cells = s.cells();
        for (int i = 0; i < cells.length; i++) {
            int e = cells[i];
            if (e < 0) continue;
            need[e]++;
            int x = i % s.sx(), z = i / s.sx() % s.sz(), y = i / (s.sx() * s.sz());
            int[] w = t.world(s.minX() + x, s.minY() + y, s.minZ() + z);
            String actual = world.stateAt(w[0], w[1], w[2]);
            if (actual == null) missing++;
            else if (BlockMatch.samePlaced(s.expected()[e], actual)) ok[e]++;
            else wrong++;
        }
        Map<String, Integer> needed = new TreeMap<>();
        Map<String, Integer> builtPerBlock = new TreeMap<>();
        int total = 0, built = 0;
        for (int e = 0; e < need.length; e++) {
            if (need[e] == 0) continue;
            String id = BlockMatch.blockId(s.expected()[e]);
            needed.merge(id, need[e], Integer::sum);
            builtPerBlock.merge(id, ok[e], Integer::sum);
            total += need[e];
            built += ok[e];
        }
        return new Figures(total, built, missing, wrong, needed, builtPerBlock);
    }
}
