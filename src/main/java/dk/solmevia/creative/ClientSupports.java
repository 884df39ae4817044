package dk.solmevia.creative;

import dk.solmevia.compat.BlockStates;
import dk.solmevia.creative.builds.Floating;
import dk.solmevia.creative.builds.Settle;
import dk.solmevia.creative.builds.Supports;
import dk.solmevia.ghost.progress.BlockMatch;
import dk.solmevia.world.AreaBounds;
import dk.solmevia.world.TickTasks;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Finds blocks in the client's world that can no longer stand, after waiting for the world to show
 * the paste.
 *
 * <p>If the world has not shown the paste after {@value #SETTLE_TICKS} ticks, the scan runs anyway.
 *
 * <p>If the client's level changes while the task runs, it fails with a world-changed refusal.
 */
final class ClientSupports implements Supports {

    /** How many ticks to wait for the world to show the paste before scanning anyway. */
    static final int SETTLE_TICKS = 200;

    /** How often, in ticks, the world is checked for the paste. */
    private static final int SETTLE_EVERY = 5;

    @Override
    public CompletableFuture<List<Floating>> scan(Settle settle, AreaBounds region) {
        // A region makes the task scan after settling; awaitShown passes null so only the settle
        // check runs.
        var task = new Task(settle.written(), settle.air(), region);
        TickTasks.submit(task);
        return task.result;
    }

    @Override
    public CompletableFuture<Void> awaitShown(Settle settle) {
        var task = new Task(settle.written(), settle.air(), null);
        TickTasks.submit(task);
        // With no region nothing is scanned, so the list is always empty and only completion
        // matters.
        return task.result.thenApply(found -> null);
    }

    /**
     * One settle-then-scan pass. The checks keep cursors so the work can resume on a later tick once
     * a tick's deadline has passed.
     */
    private static final class Task implements TickTasks.Task {
        final CompletableFuture<List<Floating>> result = new CompletableFuture<>();

        final @Nullable Written written;
        final List<BlockPos> clears;
        final List<AreaBounds> air;
        final @Nullable AreaBounds region;
        final Map<BlockState, String> names = new IdentityHashMap<>();
        final List<Floating> found = new ArrayList<>();
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        @Nullable ClientLevel level;
        int ticks;
        int blockIndex;
        int clearIndex;
        int airRow;
        boolean settled;

        final int cx0, cz0, cx1, cz1, sy0, sy1;
        int cx, cz, sy;

        Task(@Nullable Written written, List<AreaBounds> air, @Nullable AreaBounds region) {
            this.written = written;
            this.clears = written == null ? List.of() : written.clearCells();
            this.air = air;
            this.region = region;

            // The section bounds are final and must be assigned. With a null region they are never
            // read, because step skips scan.
            AreaBounds r = region == null ? new AreaBounds(0, 0, 0, 0, 0, 0) : region;
            // Section coordinates floor-divide by 16: block -1 gives section -1, and block 31
            // gives section 1.
            cx0 = SectionPos.blockToSectionCoord(r.minX());
            cz0 = SectionPos.blockToSectionCoord(r.minZ());
            cx1 = SectionPos.blockToSectionCoord(r.maxX());
            cz1 = SectionPos.blockToSectionCoord(r.maxZ());
            sy0 = SectionPos.blockToSectionCoord(r.minY());
            sy1 = SectionPos.blockToSectionCoord(r.maxY());
            cx = cx0;
            cz = cz0;
            sy = sy0;
        }

        @Override
        public boolean step(Minecraft mc, long deadlineNanos) {
            ClientLevel l = mc.level;
            // The first step captures the level. A null level, or a different one later, fails the
            // task, even on the first step.
            if (l == null || (level != null && l != level)) {
                result.completeExceptionally(
                        new CreativeException(Refusal.of("architect.creative.refused.world_changed")));
                return true;
            }
            level = l;

            if (!settled) {
                ticks++;
                // Checks run on ticks 1, 6, 11, and so on. From tick SETTLE_TICKS on, they run
                // every tick.
                if (ticks % SETTLE_EVERY != 1 && ticks < SETTLE_TICKS) return false;
                settled = settledNow(deadlineNanos);
                if (!settled) {
                    // settledNow also returns false when the deadline passes, so at the limit an
                    // unfinished check counts as not shown.
                    if (ticks < SETTLE_TICKS) return false;
                    LoggerFactory.getLogger("architect").warn(
                            "Architect: the world didn't show the paste after {} s, checking supports anyway",
                            SETTLE_TICKS / 20);
                    settled = true;
                }
            }
            if (region != null && !scan(deadlineNanos)) return false;
            // A copy is completed, so the list handed out does not change if the task is touched
            // later.
            result.complete(List.copyOf(found));
            return true;
        }

        @Override
        public void fail(Throwable t) {
            result.completeExceptionally(t);
        }

        /**
         * Whether the air regions are air, every written block is present and every cleared cell is
         * empty; resumes where the previous call stopped.
         */
        private boolean settledNow(long deadlineNanos) {
            ClientLevel l = level;
            while (airRow < air.size()) {
                AreaBounds r = air.get(airRow);
                // A whole air region is checked in one call, with no deadline check. airRow only
                // advances past a region that is fully air.
                for (int y = r.minY(); y <= r.maxY(); y++) {
                    for (int z = r.minZ(); z <= r.maxZ(); z++) {
                        for (int x = r.minX(); x <= r.maxX(); x++) {
                            if (!l.getBlockState(pos.set(x, y, z)).isAir()) return false;
                        }
                    }
                }
                airRow++;
            }
            var w = written;
            if (w == null) return true;
            // The cursors persist across calls, so an entry already confirmed is never checked
            // again, even if the world changes later.
            while (blockIndex < w.blockCount()) {
                // The deadline is checked every 4096 blocks.
                if ((blockIndex & 0xFFF) == 0 && System.nanoTime() > deadlineNanos) return false;
                var actual = l.getBlockState(w.blockPos(blockIndex));
                // An air cell never counts as the written block, whatever state was written.
                if (actual.isAir() || !BlockMatch.samePlaced(w.state(blockIndex), name(actual))) return false;
                blockIndex++;
            }
            while (clearIndex < clears.size()) {
                if ((clearIndex & 0xFFF) == 0 && System.nanoTime() > deadlineNanos) return false;
                if (!l.getBlockState(clears.get(clearIndex)).isAir()) return false;
                clearIndex++;
            }
            return true;
        }

        /** The serialized form of a state, cached per state instance. */
        private String name(BlockState state) {
            // The cache is keyed by instance, so each distinct state object is serialized once.
            return names.computeIfAbsent(state, BlockStateParser::serialize);
        }

        /** Scans sections until done or the deadline passes; resumes from the section cursor. */
        private boolean scan(long deadlineNanos) {
            ClientLevel l = level;
            // Sections are visited with sy innermost, then cz, then cx. The deadline is checked
            // before each section.
            while (cx <= cx1) {
                if (System.nanoTime() > deadlineNanos) return false;
                scanSection(l, cx, cz, sy);
                if (++sy > sy1) {
                    sy = sy0;
                    if (++cz > cz1) {
                        cz = cz0;
                        cx++;
                    }
                }
            }
            return true;
        }

        private void scanSection(ClientLevel l, int scx, int scz, int ssy) {
            // With load set to false, a chunk that isn't loaded gives null. Its blocks are then
            // never reported.
            LevelChunk chunk = l.getChunkSource().getChunk(scx, scz, ChunkStatus.FULL, false);
            int idx = l.getSectionIndexFromSectionY(ssy);
            // An index outside the section array means a section Y beyond the level's height.
            if (chunk == null || idx < 0 || idx >= chunk.getSections().length) return;

            LevelChunkSection section = chunk.getSection(idx);
            if (section.hasOnlyAir()) return;

            int bx = SectionPos.sectionToBlockCoord(scx);
            int by = SectionPos.sectionToBlockCoord(ssy);
            int bz = SectionPos.sectionToBlockCoord(scz);
            // The section's 16 blocks per axis, bx to bx + 15, are clipped to the region.
            int x0 = Math.max(region.minX(), bx), x1 = Math.min(region.maxX(), bx + 15);
            int y0 = Math.max(region.minY(), by), y1 = Math.min(region.maxY(), by + 15);
            int z0 = Math.max(region.minZ(), bz), z1 = Math.min(region.maxZ(), bz + 15);

            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) {
                        // Masking with 15 gives the local coordinate, including for negatives: -1
                        // & 15 = 15.
                        BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                        if (state.isAir()) continue;
                        // pos is reused for every cell, so a found position is copied with
                        // immutable().
                        pos.set(x, y, z);
                        // A block is reported if it cannot survive here, or if it is one half of a
                        // two-half block whose match is missing.
                        if (state.canSurvive(l, pos) && !missingOtherHalf(l, state, pos)) continue;

                        // Plants are flagged so they can be told apart from other floating blocks.
                        boolean plant = BlockStates.isVegetation(state) || state.getBlock() instanceof SugarCaneBlock;
                        found.add(new Floating(pos.immutable(),
                                BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), plant));
                    }
                }
            }
        }

        /**
         * Whether a two-half block lacks its matching other half: the neighbour is another block, has
         * no half, or has the same half.
         */
        private static boolean missingOtherHalf(ClientLevel l, BlockState state, BlockPos p) {
            if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) return false;
            DoubleBlockHalf half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
            // A lower half looks above for its partner, and an upper half looks below.
            BlockPos other = half == DoubleBlockHalf.LOWER ? p.above() : p.below();
            BlockState o = l.getBlockState(other);
            return !o.is(state.getBlock())
                || !o.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || o.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == half;
        }
    }
}
