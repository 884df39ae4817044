// Replacement for Litematica's TaskPasteSchematicPerChunkDirect (stubs/): only what Architect calls.
package fi.dy.masa.litematica.scheduler.tasks;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.malilib.util.position.IntBoundingBox;
import fi.dy.masa.malilib.util.position.LayerRange;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pastes straight into the integrated server's level of the player's dimension, a few chunks
 * per step. Aborts when there is no integrated server or level.
 */
public class TaskPasteSchematicPerChunkDirect extends TaskPasteSchematicPerChunkBase {
    /** Block update flags: tell clients, skip neighbour updates. */
    private static final int FLAGS = 2 | 16;
    private static final long STEP_NANOS = 25_000_000L;

    public TaskPasteSchematicPerChunkDirect(Collection<SchematicPlacement> placements, LayerRange range, boolean changedBlocksOnly) {
        super(placements, range, changedBlocksOnly);
    }

    @Override
    public boolean execute() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        ServerLevel level = server == null || mc.level == null ? null : server.getLevel(mc.level.dimension());
        if (level == null) return true; // nowhere to paste: stopped unfinished, so aborted
        phase = TaskPhase.PROCESSING;
        long start = System.nanoTime();
        while (!pendingChunks.isEmpty()) {
            ChunkPos chunk = pendingChunks.get(0);
            pasteChunk(level, boxesInChunks.getOrDefault(chunk, List.of()));
            pendingChunks.remove(0);
            if (System.nanoTime() - start > STEP_NANOS) break;
        }
        if (pendingChunks.isEmpty()) {
            phase = TaskPhase.FINISHED;
            finished = true;
        }
        return finished;
    }

    private void pasteChunk(ServerLevel level, List<Part> parts) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (Part part : parts) {
            IntBoundingBox bb = part.box();
            for (int y = bb.minY; y <= bb.maxY; y++) {
                for (int z = bb.minZ; z <= bb.maxZ; z++) {
                    for (int x = bb.minX; x <= bb.maxX; x++) {
                        pos.set(x, y, z);
                        BlockState target = targetState(part, x, y, z, level.getBlockState(pos));
                        if (target != null) level.setBlock(pos.immutable(), target, FLAGS);
                    }
                }
            }
        }
    }
}
