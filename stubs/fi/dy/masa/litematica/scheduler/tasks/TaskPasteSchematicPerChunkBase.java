// Stand-in replacement for Litematica's per-chunk paste task base (stubs/): only what Architect calls.
package fi.dy.masa.litematica.scheduler.tasks;

import fi.dy.masa.litematica.config.Configs;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.litematica.util.ReplaceBehavior;
import fi.dy.masa.malilib.config.IConfigOptionListEntry;
import fi.dy.masa.malilib.util.position.IntBoundingBox;
import fi.dy.masa.malilib.util.position.LayerRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Pastes the enabled regions of enabled placements chunk by chunk. The paste settings
 * (replace behaviour, strict commands, entities) are read when the task is built.
 */
public abstract class TaskPasteSchematicPerChunkBase extends TaskProcessChunkMultiPhase {
    protected final List<SchematicPlacement> placements;
    protected final LayerRange layerRange;
    protected final boolean changedBlocksOnly;
    protected final ReplaceBehavior replace;
    protected final boolean ignoreEntities;
    protected final boolean useStrict;
    /** Per chunk, the placed regions' boxes inside it. */
    protected final Map<ChunkPos, List<Part>> boxesInChunks = new LinkedHashMap<>();

    /** One region of one placement, clipped to one chunk. */
    protected record Part(SchematicPlacement placement, SubRegionPlacement region, IntBoundingBox box) {}

    protected TaskPasteSchematicPerChunkBase(Collection<SchematicPlacement> placements, LayerRange range, boolean changedBlocksOnly) {
        this.placements = List.copyOf(placements);
        this.layerRange = range;
        this.changedBlocksOnly = changedBlocksOnly;
        IConfigOptionListEntry r = Configs.Generic.PASTE_REPLACE_BEHAVIOR.getOptionListValue();
        this.replace = r instanceof ReplaceBehavior b ? b : ReplaceBehavior.NONE;
        this.ignoreEntities = Configs.Generic.PASTE_IGNORE_ENTITIES.getBooleanValue();
        this.useStrict = Configs.Generic.COMMAND_USE_STRICT.getBooleanValue();
    }

    /** Collects the chunks the placements' enabled regions touch. */
    @Override
    public void init() {
        initPhaseStartProbe();
        pendingChunks.clear();
        boxesInChunks.clear();
        for (SchematicPlacement p : placements) {
            if (!p.isEnabled()) continue;
            Map<String, Box> boxes = p.getSubRegionBoxes(SubRegionPlacement.RequiredEnabled.PLACEMENT_ENABLED);
            for (var e : boxes.entrySet()) {
                SubRegionPlacement sub = p.getRelativeSubRegionPlacement(e.getKey());
                BlockPos a = e.getValue().getPos1(), b = e.getValue().getPos2();
                if (sub == null || a == null || b == null) continue;
                IntBoundingBox whole = layerRange.getClampedArea(
                        IntBoundingBox.createProper(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()));
                if (whole == null) continue;
                for (int cz = whole.minZ >> 4; cz <= whole.maxZ >> 4; cz++) {
                    for (int cx = whole.minX >> 4; cx <= whole.maxX >> 4; cx++) {
                        IntBoundingBox part = whole.intersection(new IntBoundingBox(cx << 4, whole.minY, cz << 4,
                                (cx << 4) + 15, whole.maxY, (cz << 4) + 15));
                        if (part == null) continue;
                        ChunkPos pos = new ChunkPos(cx, cz);
                        boxesInChunks.computeIfAbsent(pos, k -> new ArrayList<>()).add(new Part(p, sub, part));
                    }
                }
            }
        }
        pendingChunks.addAll(boxesInChunks.keySet());
        finished = pendingChunks.isEmpty();
    }

    /**
     * The state to write at a world position, or null to leave it: structure void and cells
     * outside the part are left, and so are cells the replace behaviour or the
     * changed-blocks-only rule keep.
     */
    protected @Nullable BlockState targetState(Part part, int x, int y, int z, BlockState current) {
        BlockState s = part.placement().getPlacedState(part.region(), x, y, z);
        if (s == null || s.is(Blocks.STRUCTURE_VOID)) return null;
        if (changedBlocksOnly && s == current) return null;
        return switch (replace) {
            case NONE -> current.isAir() ? s : null;
            case WITH_NON_AIR -> s.isAir() ? null : s;
            case ALL -> s;
        };
    }
}
