package dk.solmevia.litematica;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/**
 * A ghost shown through a Litematica placement.
 *
 * @param placementId the id of the Litematica placement for this ghost
 * @param file        the staged schematic file
 * @param origin      the ghost's origin
 * @param name        the placement's name
 * @param size        the ghost's size
 * @param rotation    the ghost's rotation
 * @param mirror      the ghost's mirror
 */
public record GhostHandle(
        UUID placementId,
        Path file,
        BlockPos origin,
        String name,
        Vec3i size,
        Rotation rotation,
        Mirror mirror
) {

    /**
     * The default orientation — no rotation, no mirror.
     */
    public GhostHandle(UUID placementId, Path file, BlockPos origin, String name, Vec3i size) {
        // Uses the identity orientation, so a ghost made this way shows the schematic as stored.
        this(placementId, file, origin, name, size, Rotation.NONE, Mirror.NONE);
    }
}
