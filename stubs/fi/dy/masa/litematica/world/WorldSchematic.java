// Stand-in replacement for Litematica's WorldSchematic (stubs/): only what Architect calls.
package fi.dy.masa.litematica.world;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The world of placed schematics, read straight from the placements: a block is the state of
 * the first enabled placement whose enabled region covers it, air elsewhere.
 */
public class WorldSchematic {
    /** Which chunks hold any placed schematic. */
    public static final class ChunkSource {
        public boolean hasChunk(int cx, int cz) {
            return !DataManager.getSchematicPlacementManager().getPlacementPartsInChunk(cx, cz).isEmpty();
        }
    }

    private final ChunkSource chunkSource = new ChunkSource();

    public ChunkSource getChunkSource() { return chunkSource; }

    public BlockState getBlockState(BlockPos pos) {
        for (SchematicPlacementManager.PlacementPart part
                : DataManager.getSchematicPlacementManager().getPlacementPartsInChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
            if (!part.getBox().containsPos(pos.getX(), pos.getY(), pos.getZ())) continue;
            SchematicPlacement p = part.getPlacement();
            SubRegionPlacement sub = p.getRelativeSubRegionPlacement(part.getSubRegionName());
            @Nullable BlockState s = sub == null ? null : p.getPlacedState(sub, pos.getX(), pos.getY(), pos.getZ());
            if (s != null) return s;
        }
        return Blocks.AIR.defaultBlockState();
    }
}
