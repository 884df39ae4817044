package dk.solmevia.world;

import dk.solmevia.compat.BlockStates;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Reads the blocks of a box from the client's loaded world as a tick task and hands the result back as a
 * future. The work is done section by section (16x16x16) and spread over as many ticks as the per-tick
 * deadline requires. Cells in unloaded chunks get the index -1.
 */
public final class AreaReader implements TickTasks.Task {

    private final ClientLevel level;
    private final AreaBounds b;

    /**
     * The finished scan: the grid, the palette index per cell, the palette states and timing.
     *
     * @param readNanos time actually spent reading; the time between ticks is not counted
     */
    public record Snapshot(BlockGrid grid, int[] cells, List<BlockState> states, int ticks, long readNanos) {
    }

    private final CompletableFuture<Snapshot> result = new CompletableFuture<>();
    /** Palette index per cell, y-major like BlockGrid; -1 for an unloaded chunk. */
    private final int[] cells;
    private final Map<BlockState, Integer> ids = new IdentityHashMap<>();
    private final List<BlockState> states = new ArrayList<>();

    /** Chunk-section range covered by the box. */
    private final int cx0;
    private final int cz0;
    private final int cxN;
    private final int czN;
    private final int sy0;
    private final int syN;

    /** Where to resume when the deadline interrupted a step: chunk column index and section Y. */
    private int ci;
    private int sy;
    /** Whether the current chunk column is loaded; null until it has been looked up. */
    private Boolean chunkLoaded;
    private int ticks;
    private long readNanos;

    private AreaReader(ClientLevel level, AreaBounds bounds) {
        this.level = level;
        this.b = bounds;
        // toIntExact fails loudly instead of sizing the array wrongly for a box beyond int range.
        this.cells = new int[Math.toIntExact(bounds.volume())];
        this.cx0 = SectionPos.blockToSectionCoord(b.minX());
        this.cz0 = SectionPos.blockToSectionCoord(b.minZ());
        // cxN and czN are column counts. Example: minX -1 and maxX 16 cover sections -1..1, which
        // is 3.
        this.cxN = SectionPos.blockToSectionCoord(b.maxX()) - cx0 + 1;
        this.czN = SectionPos.blockToSectionCoord(b.maxZ()) - cz0 + 1;
        this.sy0 = SectionPos.blockToSectionCoord(b.minY());
        // Unlike cxN and czN, syN is the last section Y itself, inclusive.
        this.syN = SectionPos.blockToSectionCoord(b.maxY());
        this.sy = sy0;
    }

    /** Queues the scan as a tick task and returns its future. */
    public static CompletableFuture<Snapshot> read(ClientLevel level, AreaBounds bounds) {
        AreaReader r = new AreaReader(level, bounds);
        TickTasks.submit(r);
        return r.result;
    }

    @Override
    public boolean step(Minecraft mc, long deadlineNanos) {
        if (mc.level != level) {
            throw new IllegalStateException("the world changed while the area was being read");
        }
        ticks++;
        long start = System.nanoTime();
        try {
            // Columns run X-fastest: ci % cxN is the X offset and ci / cxN the Z offset.
            while (ci < cxN * czN) {
                // Checked before each section, and a section is always read whole, so a tick
                // overruns the deadline by at most one section.
                if (System.nanoTime() >= deadlineNanos) {
                    return false; // resume at (ci, sy) next tick
                }
                readSection(cx0 + ci % cxN, cz0 + ci / cxN, sy);
                sy++;
                if (sy > syN) {
                    sy = sy0;
                    ci++;
                    // Forces a fresh lookup for the next column.
                    chunkLoaded = null;
                }
            }
        } finally {
            // In finally, so time spent before an early return or an exception is still counted.
            readNanos += System.nanoTime() - start;
        }

        // The palette follows first-seen order, so cell value i always refers to states.get(i).
        List<BlockGrid.BlockInfo> palette = new ArrayList<>(states.size());
        for (BlockState s : states) {
            palette.add(new BlockGrid.BlockInfo(BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString(), kindOf(s)));
        }
        result.complete(new Snapshot(new BlockGrid(b, palette, cells), cells, List.copyOf(states), ticks, readNanos));
        return true;
    }

    @Override
    public void fail(Throwable t) {
        result.completeExceptionally(t);
    }

    private void readSection(int cx, int cz, int secY) {
        // cx << 4 is cx * 16, also for negative values: cx -1 covers x -16..-1; the span is then
        // clipped to the box.
        int x0 = Math.max(b.minX(), cx << 4);
        int x1 = Math.min(b.maxX(), (cx << 4) + 15);
        int z0 = Math.max(b.minZ(), cz << 4);
        int z1 = Math.min(b.maxZ(), (cz << 4) + 15);
        int y0 = Math.max(b.minY(), secY << 4);
        int y1 = Math.min(b.maxY(), (secY << 4) + 15);

        // An unloaded chunk must not read as air; it is looked up once per column and never loaded here.
        LevelChunk chunk = Boolean.FALSE.equals(chunkLoaded)
                ? null
                : level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
        if (chunkLoaded == null) {
            chunkLoaded = chunk != null;
        }
        LevelChunkSection section = chunk == null ? null : chunk.getSection(chunk.getSectionIndexFromSectionY(secY));

        int sx = b.sizeX();
        int sz = b.sizeZ();
        if (chunk == null || section.hasOnlyAir()) {
            // Unloaded chunks get -1, empty sections air, without reading each block.
            int fill = chunk == null ? -1 : id(Blocks.AIR.defaultBlockState());
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    // Index = ((y - minY) * sizeZ + (z - minZ)) * sizeX + (x - minX), with -minX
                    // folded into base. In a 2x2x2 box, cell (1, 1, 1) is 7.
                    int base = ((y - b.minY()) * sz + (z - b.minZ())) * sx - b.minX();
                    for (int x = x0; x <= x1; x++) {
                        cells[base + x] = fill;
                    }
                }
            }
            return;
        }
        for (int y = y0; y <= y1; y++) {
            for (int z = z0; z <= z1; z++) {
                int base = ((y - b.minY()) * sz + (z - b.minZ())) * sx - b.minX();
                for (int x = x0; x <= x1; x++) {
                    // & 15 gives the position inside the section, also for negative coordinates: x
                    // -1 becomes 15.
                    cells[base + x] = id(section.getBlockState(x & 15, y & 15, z & 15));
                }
            }
        }
    }

    private int id(BlockState s) {
        // Keyed by object identity; each distinct state object gets one palette index.
        Integer i = ids.get(s);
        if (i == null) {
            i = states.size();
            states.add(s);
            ids.put(s, i);
        }
        return i;
    }

    /** Classifies a block state for the grid: air, water (incl. bubble columns), lava, solid or non-solid. */
    public static BlockGrid.Kind kindOf(BlockState s) {
        if (s.isAir()) {
            return BlockGrid.Kind.AIR;
        }
        // Bubble columns are counted as water.
        if (s.is(Blocks.WATER) || s.is(Blocks.BUBBLE_COLUMN)) {
            return BlockGrid.Kind.WATER;
        }
        if (s.is(Blocks.LAVA)) {
            return BlockGrid.Kind.LAVA;
        }
        return BlockStates.blocksMotion(s) ? BlockGrid.Kind.SOLID : BlockGrid.Kind.NON_SOLID;
    }
}
