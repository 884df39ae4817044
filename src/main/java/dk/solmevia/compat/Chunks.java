package dk.solmevia.compat;

import net.minecraft.world.level.ChunkPos;

/** Chunk position coordinates. */
public final class Chunks {
    private Chunks() {}

    /** The chunk's x coordinate (block x divided by 16). */
    public static int x(ChunkPos p) {
        return p.x();
    }

    /** The chunk's z coordinate (block z divided by 16). */
    public static int z(ChunkPos p) {
        return p.z();
    }
}
