// Stand-in for Minecraft's SectionPos (stubs/): only what Architect calls.
package net.minecraft.core;

/** A 16x16x16 section position, with block/section coordinate conversions. */
public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos p) { return new SectionPos(blockToSectionCoord(p.getX()), blockToSectionCoord(p.getY()), blockToSectionCoord(p.getZ())); }
    public static int blockToSectionCoord(int c) { return c >> 4; }
    public static int blockToSectionCoord(double c) { return (int) Math.floor(c) >> 4; }
    public static int sectionToBlockCoord(int s) { return s << 4; }
    public static int sectionToBlockCoord(int s, int offset) { return (s << 4) + offset; }
    public static long asLong(int x, int y, int z) { return ((x & 0x3FFFFFL) << 42) | (y & 0xFFFFFL) | ((z & 0x3FFFFFL) << 20); }
    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
    public int minBlockX() { return x << 4; }
    public int minBlockY() { return y << 4; }
    public int minBlockZ() { return z << 4; }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
}
