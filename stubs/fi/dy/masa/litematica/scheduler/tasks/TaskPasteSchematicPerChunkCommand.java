// Stand-in replacement for Litematica's TaskPasteSchematicPerChunkCommand (stubs/): only what Architect calls.
package fi.dy.masa.litematica.scheduler.tasks;

import fi.dy.masa.litematica.config.Configs;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.malilib.util.position.IntBoundingBox;
import fi.dy.masa.malilib.util.position.LayerRange;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Pastes by sending setblock and fill commands through the player's connection: each chunk's
 * boxes become runs along x (fill for two or more equal cells, setblock for one), sent a
 * limited number per step, each chunk once the client has it loaded. The world's current blocks
 * are read from the client level.
 */
public class TaskPasteSchematicPerChunkCommand extends TaskPasteSchematicPerChunkBase {
    private static final String FEEDBACK_RULE = "gamerule send_command_feedback ";

    protected final ArrayDeque<String> queuedCommands = new ArrayDeque<>();
    protected long sentFillCommands;
    protected long sentSetblockCommands;
    private @Nullable List<Part> currentParts;
    private boolean feedbackOff;

    public TaskPasteSchematicPerChunkCommand(Collection<SchematicPlacement> placements, LayerRange range, boolean changedBlocksOnly) {
        super(placements, range, changedBlocksOnly);
    }

    /** Starts waiting for chunks, switching command feedback off for the paste. */
    @Override
    protected void initPhaseStartProbe() {
        // Goes straight to waiting for chunks and marks feedback to be switched off. Litematica
        // first probes the command feedback game rule and restores only the value it found. Here
        // the rule is always turned off and then set back to true when the task stops.
        shouldEnableFeedback = true;
        phase = TaskPhase.WAIT_FOR_CHUNKS;
    }

    /** Nothing to turn off: this stand-in prints no completion message. */
    public void disableCompletionMessage() {
    }

    @Override
    public boolean execute() {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        if (connection == null || mc.level == null) return true; // disconnected: aborted
        if (shouldEnableFeedback && !feedbackOff) {
            feedbackOff = true;
            connection.sendCommand(FEEDBACK_RULE + "false");
        }
        int limit = Math.max(1, Configs.Generic.COMMAND_LIMIT.getIntegerValue());
        int sent = 0;
        while (sent < limit) {
            if (queuedCommands.isEmpty()) {
                ChunkPos chunk = null;
                for (ChunkPos c : pendingChunks) {
                    if (mc.level.hasChunk(c.x(), c.z())) {
                        chunk = c;
                        break;
                    }
                }
                if (chunk == null) break; // the rest wait for their chunks to load
                currentParts = boxesInChunks.getOrDefault(chunk, List.of());
                IntBoundingBox all = null;
                for (Part p : currentParts) {
                    IntBoundingBox b = p.box();
                    all = all == null ? b : IntBoundingBox.createProper(Math.min(all.minX, b.minX), Math.min(all.minY, b.minY),
                            Math.min(all.minZ, b.minZ), Math.max(all.maxX, b.maxX), Math.max(all.maxY, b.maxY), Math.max(all.maxZ, b.maxZ));
                }
                phase = TaskPhase.PROCESSING;
                if (all != null) generateFillVolumes(all);
                pendingChunks.remove(chunk);
                continue;
            }
            String cmd = queuedCommands.poll();
            connection.sendCommand(cmd);
            if (cmd.startsWith("fill ")) sentFillCommands++;
            else sentSetblockCommands++;
            sent++;
        }
        if (queuedCommands.isEmpty() && pendingChunks.isEmpty()) {
            phase = TaskPhase.FINISHED;
            finished = true;
        }
        return finished;
    }

    /** Queues the commands that paste the current chunk's parts inside {@code bb}. */
    protected void generateFillVolumes(IntBoundingBox bb) {
        ClientLevel level = Minecraft.getInstance().level;
        List<Part> parts = currentParts == null ? List.of() : currentParts;
        if (level == null) return;
        int maxRun = Math.max(1, Configs.Generic.COMMAND_FILL_MAX_VOLUME.getIntegerValue());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = bb.minY; y <= bb.maxY; y++) {
            for (int z = bb.minZ; z <= bb.maxZ; z++) {
                BlockState run = null;
                int runStart = 0;
                for (int x = bb.minX; x <= bb.maxX + 1; x++) {
                    BlockState target = null;
                    if (x <= bb.maxX) {
                        pos.set(x, y, z);
                        BlockState current = level.getBlockState(pos);
                        for (Part p : parts) {
                            if (p.box().containsPos(x, y, z) && (target = targetState(p, x, y, z, current)) != null) break;
                        }
                    }
                    if (run != null && (target != run || x - runStart >= maxRun)) {
                        queueRun(runStart, x - 1, y, z, run);
                        run = null;
                    }
                    if (run == null && target != null) {
                        run = target;
                        runStart = x;
                    }
                }
            }
        }
    }

    private void queueRun(int x0, int x1, int y, int z, BlockState state) {
        // Only the serialized block state goes into the command. No block entity data is added and
        // no entities are summoned, while Litematica's command paste can also carry those,
        // depending on its settings.
        String s = BlockStateParser.serialize(state) + (useStrict ? " strict" : "");
        queuedCommands.add(x0 == x1
                ? "setblock " + x0 + " " + y + " " + z + " " + s
                : "fill " + x0 + " " + y + " " + z + " " + x1 + " " + y + " " + z + " " + s);
    }

    @Override
    protected void onStop() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (feedbackOff && connection != null) connection.sendCommand(FEEDBACK_RULE + "true");
    }
}
