package dk.solmevia.litematica.compat;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;

import java.util.UUID;

import net.minecraft.core.BlockPos;

// Reads values off a placement.
public final class Placements {
    private Placements() {}

    // The placement's identity.
    public static UUID id(SchematicPlacement placement) {
        // Callers can key maps by this UUID to tell placements apart.
        return placement.getHashId();
    }

    // Where the sub region sits when it has not been moved.
    public static BlockPos defaultPos(SchematicPlacement placement, SubRegionPlacement sub) {
        return sub.getDefaultPos();
    }
}
