package dk.solmevia.world.cache;

/**
 * Section and chunk coordinates packed into one long. The packing is part of the disk cache format
 * ({@link AreaCacheFile} writes the keys), so it must never change: x in the top 22 bits, z in the
 * next 22, y in the low 20, each two's complement. That covers ±2,097,152 sections on x and z (the
 * world border is ±1,875,000 sections) and ±524,288 on y.
 */
public final class Sections {

    private static final int XZ_BITS = 22;
    private static final int Y_BITS = 20;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    private Sections() {}

    /** The section coordinate holding a block coordinate: floor(block / 16). */
    public static int of(int block) {
        return block >> 4;
    }

    /** The packed key of section (cx, cy, cz). */
    public static long key(int cx, int cy, int cz) {
        return ((cx & XZ_MASK) << X_SHIFT) | ((cz & XZ_MASK) << Z_SHIFT) | (cy & Y_MASK);
    }

    /** The packed key of chunk (cx, cz): x in the high 32 bits, z in the low 32. */
    public static long chunk(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** The chunk key of the chunk holding a section: {@code chunk(x(key), z(key))}. */
    public static long chunkOf(long sectionKey) {
        return chunk(x(sectionKey), z(sectionKey));
    }

    public static int x(long key) {
        // The arithmetic shift restores the sign.
        return (int) (key >> X_SHIFT);
    }

    public static int y(long key) {
        return (int) (key << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int z(long key) {
        return (int) (key << XZ_BITS >> (64 - XZ_BITS));
    }
}
