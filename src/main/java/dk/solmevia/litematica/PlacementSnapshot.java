package dk.solmevia.litematica;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

/**
 * The copied facts of one Litematica placement. No Litematica classes cross this boundary, which
 * keeps {@link PlacementList} testable without a live Litematica.
 */
public record PlacementSnapshot(UUID id, String name, boolean architect, @Nullable Path file,
                                BlockPos size, boolean enabled, boolean rendering, boolean locked,
                                BlockPos origin, Rotation rotation, Mirror mirror, boolean selected,
                                List<Region> regions) {

    /** One sub-region of the placement, with its world corners and its own position and transform. */
    public record Region(String name, BlockPos min, BlockPos max, boolean enabled,
                         BlockPos pos, BlockPos defaultPos, Rotation rotation, Mirror mirror) {
    }
}
