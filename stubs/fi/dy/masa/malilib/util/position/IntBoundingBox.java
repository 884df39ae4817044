// Stand-in replacement for MaLiLib's IntBoundingBox (stubs/): only what Architect calls.
package fi.dy.masa.malilib.util.position;

import org.jspecify.annotations.Nullable;

/** An integer box, both corners inclusive. */
public final class IntBoundingBox {
    public final int minX, minY, minZ, maxX, maxY, maxZ;

    public IntBoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = minX; this.minY = minY; this.minZ = minZ;
        this.maxX = maxX; this.maxY = maxY; this.maxZ = maxZ;
    }

    /** The box spanning two corners given in any order. */
    public static IntBoundingBox createProper(int x1, int y1, int z1, int x2, int y2, int z2) {
        return new IntBoundingBox(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
    }

    /** The overlap with another box, or null when they do not touch. */
    public @Nullable IntBoundingBox intersection(IntBoundingBox o) {
        int x0 = Math.max(minX, o.minX), y0 = Math.max(minY, o.minY), z0 = Math.max(minZ, o.minZ);
        int x1 = Math.min(maxX, o.maxX), y1 = Math.min(maxY, o.maxY), z1 = Math.min(maxZ, o.maxZ);
        return x0 <= x1 && y0 <= y1 && z0 <= z1 ? new IntBoundingBox(x0, y0, z0, x1, y1, z1) : null;
    }

    public boolean containsPos(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntBoundingBox b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return ((((minX * 31 + minY) * 31 + minZ) * 31 + maxX) * 31 + maxY) * 31 + maxZ;
    }

    @Override
    public String toString() {
        return "IntBoundingBox[" + minX + "," + minY + "," + minZ + " -> " + maxX + "," + maxY + "," + maxZ + "]";
    }
}
