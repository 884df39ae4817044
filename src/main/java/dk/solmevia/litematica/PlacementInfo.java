package dk.solmevia.litematica;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

/**
 * A copied Litematica placement.
 *
 * @param id        the placement's UUID, for telling two same-named placements apart
 * @param name      the placement's name
 * @param origin    world coordinates of the placement's origin
 * @param file      the placement's schematic file, if it has one on disk
 * @param owned     this is Architect's placement
 * @param selected  this is the selected placement
 * @param rotation  rotation applied to the placement
 */
public record PlacementInfo(UUID id, String name, BlockPos origin, @Nullable Path file, boolean owned,
                            boolean selected, Rotation rotation) {
}
