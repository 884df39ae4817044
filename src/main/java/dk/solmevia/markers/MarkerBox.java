package dk.solmevia.markers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** An immutable block box with inclusive, normalized corners (each min at most its max). */
public record MarkerBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** Largest |x| and |z| a marked block may have: the world border's reach. */
    private static final int MAX_XZ = 30_000_000;
    /** Lowest and highest y a marked block may have; pack keeps 12 bits for y. */
    private static final int MIN_Y = -2048, MAX_Y = 2047;

    /** A box from two corners in any order. */
    public static MarkerBox of(int x1, int y1, int z1, int x2, int y2, int z2) {
        return new MarkerBox(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
    }

    /** Whether a block position lies inside the world, so {@link #pack} keeps it unique. */
    public static boolean inRange(int x, int y, int z) {
        return Math.abs(x) <= MAX_XZ && Math.abs(z) <= MAX_XZ && y >= MIN_Y && y <= MAX_Y;
    }

    /** A unique key for an in-range position: 26 bits of x, 26 of z, 12 of y. */
    public static long pack(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    /**
     * Boxes covering exactly the given distinct [x, y, z] cells, none overlapping. Greedy: from
     * each uncovered cell in (y, z, x) order, grow a run along x, then rows along z, then layers
     * along y, as long as every cell taken is present and still uncovered.
     */
    public static List<MarkerBox> merge(List<int[]> cells) {
        Set<Long> left = new HashSet<>();
        List<int[]> order = new ArrayList<>(cells);
        for (int[] c : order) {
            left.add(pack(c[0], c[1], c[2]));
        }
        order.sort((a, b) -> a[1] != b[1] ? Integer.compare(a[1], b[1])
                : a[2] != b[2] ? Integer.compare(a[2], b[2]) : Integer.compare(a[0], b[0]));
        List<MarkerBox> out = new ArrayList<>();
        for (int[] c : order) {
            int x0 = c[0], y0 = c[1], z0 = c[2];
            if (!left.contains(pack(x0, y0, z0))) {
                continue;
            }
            int x1 = x0, y1 = y0, z1 = z0;
            while (all(left, x1 + 1, x1 + 1, y0, y0, z0, z0)) {
                x1++;
            }
            while (all(left, x0, x1, y0, y0, z1 + 1, z1 + 1)) {
                z1++;
            }
            while (all(left, x0, x1, y1 + 1, y1 + 1, z0, z1)) {
                y1++;
            }
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) {
                        left.remove(pack(x, y, z));
                    }
                }
            }
            out.add(new MarkerBox(x0, y0, z0, x1, y1, z1));
        }
        return out;
    }

    /** Whether every cell of the inclusive range is still in {@code left}. */
    private static boolean all(Set<Long> left, int xa, int xb, int ya, int yb, int za, int zb) {
        if (!inRange(xb, yb, zb)) {
            return false;
        }
        for (int y = ya; y <= yb; y++) {
            for (int z = za; z <= zb; z++) {
                for (int x = xa; x <= xb; x++) {
                    if (!left.contains(pack(x, y, z))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** The number of blocks in the box. */
    public long volume() {
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }
}
