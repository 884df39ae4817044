package dk.solmevia.library;

import dk.solmevia.compat.Nbt;

import net.minecraft.nbt.CompoundTag;

/**
 * Volume bounds for a .litematic's region list, computed from the NBT alone.
 */
public final class LitematicBounds {
    private LitematicBounds() {}

    /** Exact product of absolute sizes, saturating at Long.MAX_VALUE instead of overflowing. */
    public static long boxVolume(long x, long y, long z) {
        x = Math.abs(x); y = Math.abs(y); z = Math.abs(z);
        if (x == 0 || y == 0 || z == 0) {
            return 0;
        }
        if (x > Long.MAX_VALUE / y) {
            return Long.MAX_VALUE;
        }
        long xy = x * y;
        // This tests for overflow before multiplying. With x = y = z = 2^21, xy = 2^42 exceeds MAX
        // / 2^21, so 2^63 saturates instead of wrapping.
        return xy > Long.MAX_VALUE / z ? Long.MAX_VALUE : xy * z;
    }

    /**
     * The larger of the summed region volumes (saturating) and the volume of the box
     * enclosing all regions. Returns 0 for no regions.
     */
    public static long volumeBudget(CompoundTag regions) {
        long sum = 0;
        long minX = Long.MAX_VALUE;
        long minY = Long.MAX_VALUE;
        long minZ = Long.MAX_VALUE;
        long maxX = Long.MIN_VALUE;
        long maxY = Long.MIN_VALUE;
        long maxZ = Long.MIN_VALUE;
        // With no regions the sentinels are never used, and 0 is returned.
        boolean any = false;
        for (String name : Nbt.keys(regions)) {
            CompoundTag r = Nbt.compoundOrEmpty(regions, name);
            CompoundTag pos = Nbt.compoundOrEmpty(r, "Position");
            CompoundTag size = Nbt.compoundOrEmpty(r, "Size");
            long sx = Nbt.intOr(size, "x", 0);
            long sy = Nbt.intOr(size, "y", 0);
            long sz = Nbt.intOr(size, "z", 0);
            long ax = Math.abs(sx);
            long ay = Math.abs(sy);
            long az = Math.abs(sz);
            sum = saturatingAdd(sum, ax * ay * az);
            // A negative size extends from Position toward lower coordinates, so the
            // region's low corner is Position + size + 1 on that axis.
            long x0 = sx < 0 ? Nbt.intOr(pos, "x", 0) + sx + 1 : Nbt.intOr(pos, "x", 0);
            long y0 = sy < 0 ? Nbt.intOr(pos, "y", 0) + sy + 1 : Nbt.intOr(pos, "y", 0);
            long z0 = sz < 0 ? Nbt.intOr(pos, "z", 0) + sz + 1 : Nbt.intOr(pos, "z", 0);
            minX = Math.min(minX, x0);
            minY = Math.min(minY, y0);
            minZ = Math.min(minZ, z0);
            // Max is the exclusive end, so the hull width is max minus min. Position 10 with size
            // -4 spans 7..10 and ends at 11.
            maxX = Math.max(maxX, x0 + ax);
            maxY = Math.max(maxY, y0 + ay);
            maxZ = Math.max(maxZ, z0 + az);
            any = true;
        }
        if (!any) {
            return 0;
        }
        // The enclosing box counts too, so widely spread regions are not undercounted.
        long hull = boxVolume(maxX - minX, maxY - minY, maxZ - minZ);
        return Math.max(sum, hull);
    }

    private static long saturatingAdd(long a, long b) {
        long r = a + b;
        // A negative result means overflow. This holds only while both inputs are non-negative.
        return r < 0 ? Long.MAX_VALUE : r;
    }
}
