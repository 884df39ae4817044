// Stand-in for Minecraft's ChunkPos (stubs/): only what Architect calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk column position. */
public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }
    public static int getX(long packed) { return (int) packed; }
    public static int getZ(long packed) { return (int) (packed >>> 32); }
    public static ChunkPos containing(BlockPos pos) { return new ChunkPos(pos); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
