package dk.solmevia.world.cache;

import dk.solmevia.world.AreaBounds;
import dk.solmevia.world.BlockGrid;
import dk.solmevia.world.TickTasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/**
 * The cache-aware read: per section of the area, reuse the cache when nothing changed since the read
 * (and the read is not full), read the loaded sections otherwise, and reuse whatever is cached for
 * unloaded chunks. Read sections go into the cache. Runs as a {@link TickTasks} task within per-tick
 * budgets; {@link #assemble} builds the grid from what it gathered.
 */
public final class CachedAreaReader implements TickTasks.Task {

    private final ClientLevel level;
    private final AreaCaches.Handle h;
    private final AreaBounds b;
    private final boolean full;

    /**
     * What the read produced, for {@link #assemble}: the handle, the bounds, the sections by key, the
     * telemetry, the change report of the re-reads, a snapshot of the cache for saving, and timing.
     */
    public record Gathered(
            AreaCaches.Handle handle,
            AreaBounds bounds,
            Map<Long, CachedSection> sections,
            CacheInfo info,
            ChangeReport changes,
            List<CachedSection> saveSnapshot,
            int ticks,
            long readNanos) {}

    /** The block grid plus the real states behind its palette. */
    public record Snapshot(BlockGrid grid, int[] cells, List<BlockState> states) {}

    private final CompletableFuture<Gathered> result = new CompletableFuture<>();
    private final Map<Long, CachedSection> sections = new HashMap<>();
    private final CacheInfo info;
    private final ChangeReport changes;
    /**
     * 4096 = 16 × 16 × 16 cells, filled anew for each non-air section.
     */
    private final int[] ids = new int[4096]; // one section's state ids, reused between sections
    /**
     * cxN and czN are column counts. sy0 and syN are absolute section Ys, both inclusive.
     */
    private final int cx0, cz0, cxN, czN, sy0, syN;
    private int ci; // column index, x fastest; section y walks inside each column
    private int sy;
    private @Nullable LevelChunk chunk; // loaded chunk under the column cursor, resolved once per column
    private boolean chunkLooked;
    private int ticks;
    private long readNanos;

    private CachedAreaReader(ClientLevel level, AreaCaches.Handle h, AreaBounds b, boolean full) {
        this.level = level;
        this.h = h;
        this.b = b;
        this.full = full;
        this.info = new CacheInfo(full);
        this.changes = new ChangeReport(h.cache().table(), b);
        this.cx0 = Sections.of(b.minX());
        this.cz0 = Sections.of(b.minZ());
        this.cxN = Sections.of(b.maxX()) - cx0 + 1;
        this.czN = Sections.of(b.maxZ()) - cz0 + 1;
        this.sy0 = Sections.of(b.minY());
        this.syN = Sections.of(b.maxY());
        this.sy = sy0;
    }

    /** Gather the area's sections (cooperatively). */
    public static CompletableFuture<Gathered> read(ClientLevel level, AreaCaches.Handle h, AreaBounds bounds, boolean full) {
        CachedAreaReader r = new CachedAreaReader(level, h, bounds, full);
        TickTasks.submit(r);
        return r.result;
    }

    @Override
    public boolean step(Minecraft mc, long deadlineNanos) {
        // A changed level means the handle would serve another world's data.
        if (mc.level != level) {
            throw new IllegalStateException("the world changed while the area was being read");
        }
        ticks++;
        long start = System.nanoTime();
        try {
            while (ci < cxN * czN) {
                // Checked before each section, so a section in progress always finishes. A tick
                // may overrun by one section, or make no progress if entered already past the
                // deadline.
                if (System.nanoTime() >= deadlineNanos) {
                    return false; // budget hit; resume next tick at this section
                }
                int cx = cx0 + ci % cxN;
                int cz = cz0 + ci / cxN;
                // Looked up once per column. chunkLooked also caches a null result, so an unloaded
                // column is not queried again for each section.
                if (!chunkLooked) {
                    // Passing false does not load the chunk; null means it is not loaded at FULL.
                    chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
                    chunkLooked = true;
                }
                section(cx, sy, cz);
                if (++sy > syN) {
                    sy = sy0;
                    ci++;
                    chunkLooked = false;
                    chunk = null;
                }
            }
        } finally {
            // Time is counted even when the step returns on budget or throws.
            readNanos += System.nanoTime() - start;
        }
        // The snapshot is taken after the last put, so it holds every section read here.
        result.complete(new Gathered(h, b, sections, info, changes, h.cache().snapshot(), ticks, readNanos));
        return true;
    }

    @Override
    public void fail(Throwable t) {
        result.completeExceptionally(t);
    }

    /** One section: stale, unloaded, reused, re-read or new; classification per {@link CacheInfo}. */
    private void section(int cx, int secY, int cz) {
        long key = Sections.key(cx, secY, cz);
        info.total++;
        AreaCache cache = h.cache();
        CachedSection cached = cache.get(key);
        // Sections of unloaded chunks are never read, only reused from the cache.
        if (chunk == null) {
            // The chunk is not loaded: use the cached section if there is one.
            if (cached != null) {
                info.stale(cached.readAtMillis());
                sections.put(key, cached);
            } else {
                info.unloaded++;
            }
            return;
        }
        // A full read skips reuse and re-reads every loaded section.
        if (!full && cached != null && !cache.needsRead(key, h.log())) {
            // Loaded, and nothing changed since the read: the cache is current.
            info.reused++;
            info.previous(cached.readAtMillis());
            sections.put(key, cached);
            return;
        }
        // Read the section: new, changed since the read, or forced by a full read.
        long seq = ChangeLog.now();
        CachedSection now = readSection(key, secY);
        h.log().read(key); // the section is current again
        // The put may evict other sections. The local map keeps its own references, so an area
        // larger than the budget still assembles whole.
        cache.put(now, seq);
        sections.put(key, now);
        if (cached != null) {
            info.reread++;
            info.previous(cached.readAtMillis());
            changes.compare(cached, now);
        } else {
            info.fresh++;
        }
    }

    /** Read one section's cells from the loaded chunk, interning the states. */
    private CachedSection readSection(long key, int secY) {
        long now = System.currentTimeMillis();
        // chunk is non-null here, since section() returns early for an unloaded column.
        LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(secY));
        StateInterner states = h.states();
        if (section.hasOnlyAir()) {
            return CachedSection.uniform(key, states.id(Blocks.AIR.defaultBlockState()), now);
        }
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    ids[CachedSection.index(x, y, z)] = states.id(section.getBlockState(x, y, z));
                }
            }
        }
        return CachedSection.of(key, ids, now);
    }

    /** Build the grid from a gathering: cells over the area's bounds plus the states behind. */
    public static Snapshot assemble(Gathered g) {
        StateInterner states = g.handle().states();
        StateTable table = states.table();
        // table.size() is only a sizing hint; the assembler grows its remapping for ids past it.
        AreaAssembler.Assembled assembled = AreaAssembler.assemble(g.bounds(), g.sections()::get, table.size());
        List<BlockGrid.BlockInfo> palette = new ArrayList<>(assembled.stateIds().length);
        List<BlockState> real = new ArrayList<>(assembled.stateIds().length);
        for (int id : assembled.stateIds()) {
            palette.add(new BlockGrid.BlockInfo(table.blockId(id), table.kind(id)));
            real.add(states.state(id));
        }
        return new Snapshot(new BlockGrid(g.bounds(), palette, assembled.cells()), assembled.cells(), real);
    }
}
