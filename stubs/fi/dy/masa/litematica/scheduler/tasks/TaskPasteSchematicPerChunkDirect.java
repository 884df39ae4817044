// Stand-in replacement for Litematica's TaskPasteSchematicPerChunkDirect (stubs/): only what Architect calls.
package fi.dy.masa.litematica.scheduler.tasks;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.malilib.util.position.IntBoundingBox;
import fi.dy.masa.malilib.util.position.LayerRange;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pastes straight into the integrated server's level of the player's dimension, a few chunks
 * per step, each once the client or the server has it loaded. Every block written is also
 * handed to the client level, as a block update sent to clients would be. Aborts when there is
 * no integrated server or level.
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
        long start = System.nanoTime();
        for (ChunkPos chunk : List.copyOf(pendingChunks)) {
            if (!mc.level.hasChunk(chunk.x(), chunk.z()) && !level.hasChunk(chunk.x(), chunk.z())) continue;
            phase = TaskPhase.PROCESSING;
            level.getChunkSource().loadChunk(chunk.x(), chunk.z());
            pasteChunk(level, mc.level, boxesInChunks.getOrDefault(chunk, List.of()));
            pendingChunks.remove(chunk);
            if (System.nanoTime() - start > STEP_NANOS) break;
        }
        if (pendingChunks.isEmpty()) {
            phase = TaskPhase.FINISHED;
            finished = true;
        }
        return finished;
    }

    private void pasteChunk(ServerLevel level, ClientLevel client, List<Part> parts) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        var connection = Minecraft.getInstance().getConnection();
        for (Part part : parts) {
            IntBoundingBox bb = part.box();
            for (int y = bb.minY; y <= bb.maxY; y++) {
                for (int z = bb.minZ; z <= bb.maxZ; z++) {
                    for (int x = bb.minX; x <= bb.maxX; x++) {
                        pos.set(x, y, z);
                        BlockState target = targetState(part, x, y, z, level.getBlockState(pos));
                        if (target != null && level.setBlock(pos.immutable(), target, FLAGS)) {
                            // The server sends the change to the client as a block update through its connection.
                            if (connection != null) connection.handleBlockUpdate(
                                    new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(pos.immutable(), target));
                            else client.setBlock(pos.immutable(), target, FLAGS);
                        }
                    }
                }
            }
        }
    }
}
