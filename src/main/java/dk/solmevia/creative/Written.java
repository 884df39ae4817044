package dk.solmevia.creative;

import it.unimi.dsi.fastutil.ints.IntArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * What a deploy wrote into the world: the blocks it placed, plus the cells it cleared to air.
 */
public final class Written {
    /**
     * Shared empty instance.
     */
    public static final Written NONE = new Written(new long[0], new String[0], new long[0]);

    /** Sorted packed-BlockPos keys of the placed blocks, parallel to {@link #state(int)} entries. */
    private final long[] blocks;
    /** The state string of each placed block. */
    private final String[] states;
    /** Sorted packed keys of cells the deploy cleared to air. */
    private final long[] clears;

    private Written(long[] blocks, String[] states, long[] clears) {
        this.blocks = blocks;
        this.states = states;
        this.clears = clears;
    }

    /** Incremental builder collecting placed and cleared cells. */
    public static final class Builder {
        private long[] blocks = new long[64];
        private String[] states = new String[64];
        private int n;
        private long[] clears = new long[64];
        private int c;

        public Builder block(int x, int y, int z, String state) {
            if (n == blocks.length) {
                // blocks and states always grow together, so indices stay parallel.
                blocks = Arrays.copyOf(blocks, n * 2);
                states = Arrays.copyOf(states, n * 2);
            }
            blocks[n] = BlockPos.asLong(x, y, z);
            states[n++] = state;
            return this;
        }

        public Builder clear(int x, int y, int z) {
            if (c == clears.length) clears = Arrays.copyOf(clears, c * 2);
            clears[c++] = BlockPos.asLong(x, y, z);
            return this;
        }

        public Written build() {
            // Sort + dedupe (a cell may be emitted more than once; the last occurrence wins).
            int[] order = new int[n];
            for (int i = 0; i < n; i++) order[i] = i;
            long[] keys = blocks;
            // mergeSort is stable, so equal keys keep emission order. The dedupe below relies on
            // the last emitted state landing last. Example: (p,"stone") then (p,"dirt") leaves one
            // entry, "dirt".
            IntArrays.mergeSort(order, (p, q) -> Long.compare(keys[p], keys[q]));
            long[] b = new long[n];
            String[] s = new String[n];
            int k = 0;
            for (int i = 0; i < n; i++) {
                int j = order[i];
                if (k > 0 && b[k - 1] == keys[j]) k--; // later occurrence overwrites
                b[k] = keys[j];
                s[k++] = states[j];
            }
            long[] placed = Arrays.copyOf(b, k);
            long[] cl = Arrays.copyOf(clears, c);
            Arrays.sort(cl);
            // Cells that are placed win over cleared ones.
            long[] emptied = Arrays.stream(cl).distinct()
                    .filter(p -> Arrays.binarySearch(placed, p) < 0)
                    .toArray();
            return new Written(placed, Arrays.copyOf(s, k), emptied);
        }
    }

    public int blockCount() {
        return blocks.length;
    }

    public BlockPos blockPos(int i) {
        return BlockPos.of(blocks[i]);
    }

    public String state(int i) {
        return states[i];
    }

    /**
     * binarySearch relies on blocks being sorted, which build guarantees.
     */
    public boolean placesBlockAt(BlockPos p) {
        return Arrays.binarySearch(blocks, p.asLong()) >= 0;
    }

    /** True when this deploy placed a block at {@code p} or cleared it. */
    public boolean touches(BlockPos p) {
        long k = p.asLong();
        return Arrays.binarySearch(blocks, k) >= 0 || Arrays.binarySearch(clears, k) >= 0;
    }

    /** Write the placed blocks, plus every cleared cell as air, into a state map. */
    public void putInto(Map<Long, String> out) {
        for (int i = 0; i < blocks.length; i++) out.put(blocks[i], states[i]);
        // Clears and blocks are disjoint, so order between them does not matter. Existing keys in
        // out are overwritten.
        for (long c : clears) out.put(c, "minecraft:air");
    }

    /** The count of cells the deploy cleared. */
    public int clearCount() {
        return clears.length;
    }

    /** The cells the deploy cleared. */
    public List<BlockPos> clearCells() {
        List<BlockPos> out = new ArrayList<>(clears.length);
        for (long p : clears) out.add(BlockPos.of(p));
        return out;
    }

    @Override
    public String toString() {
        return "Written[" + blocks.length + " blocks, " + clears.length + " clears]";
    }
}
