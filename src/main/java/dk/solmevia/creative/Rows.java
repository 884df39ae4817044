package dk.solmevia.creative;

import dk.solmevia.world.AreaBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Box helpers over {@link AreaBounds}. A <em>row</em> is a box one cell high and one cell deep: a run
 * of cells along x at one y and z. Snapshot rings and cleanup cells are kept as rows.
 */
final class Rows {

    /** Row order: y, then z, then x. */
    private static final Comparator<AreaBounds> ORDER = Comparator.comparingInt(AreaBounds::minY)
            .thenComparingInt(AreaBounds::minZ).thenComparingInt(AreaBounds::minX);

    private Rows() {
    }

    /** The smallest box holding {@code first} and every box of {@code more}. */
    static AreaBounds enclosing(AreaBounds first, List<AreaBounds> more) {
        AreaBounds out = first;
        for (AreaBounds b : more) out = union(out, b);
        return out;
    }

    /** The smallest box holding both. */
    static AreaBounds union(AreaBounds a, AreaBounds b) {
        return new AreaBounds(Math.min(a.minX(), b.minX()), Math.min(a.minY(), b.minY()), Math.min(a.minZ(), b.minZ()),
                Math.max(a.maxX(), b.maxX()), Math.max(a.maxY(), b.maxY()), Math.max(a.maxZ(), b.maxZ()));
    }

    /** The overlap of two boxes, or null when they share no cell. */
    static @Nullable AreaBounds intersect(AreaBounds a, AreaBounds b) {
        int minX = Math.max(a.minX(), b.minX()), minY = Math.max(a.minY(), b.minY()), minZ = Math.max(a.minZ(), b.minZ());
        int maxX = Math.min(a.maxX(), b.maxX()), maxY = Math.min(a.maxY(), b.maxY()), maxZ = Math.min(a.maxZ(), b.maxZ());
        if (minX > maxX || minY > maxY || minZ > maxZ) return null;
        return new AreaBounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** {@code b} grown by {@code side} on both x and both z sides, {@code down} below and {@code up} above. */
    static AreaBounds grow(AreaBounds b, int side, int down, int up) {
        return new AreaBounds(b.minX() - side, b.minY() - down, b.minZ() - side,
                b.maxX() + side, b.maxY() + up, b.maxZ() + side);
    }

    static boolean contains(AreaBounds b, BlockPos p) {
        return p.getX() >= b.minX() && p.getX() <= b.maxX() && p.getY() >= b.minY() && p.getY() <= b.maxY()
                && p.getZ() >= b.minZ() && p.getZ() <= b.maxZ();
    }

    /** Whether any of the boxes holds {@code p}. */
    static boolean contains(List<AreaBounds> boxes, BlockPos p) {
        for (AreaBounds b : boxes) {
            if (contains(b, p)) return true;
        }
        return false;
    }

    /** The number of cells in all the boxes together. */
    static long cells(List<AreaBounds> boxes) {
        long n = 0;
        for (AreaBounds b : boxes) n += b.volume();
        return n;
    }

    /** Rows covering exactly the given cells, duplicates merged, sorted by y, z, then x. */
    static List<AreaBounds> of(Collection<BlockPos> cells) {
        List<AreaBounds> single = new ArrayList<>(cells.size());
        for (BlockPos p : cells) single.add(new AreaBounds(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ()));
        single.sort(ORDER);
        List<AreaBounds> out = new ArrayList<>();
        for (AreaBounds c : single) {
            AreaBounds last = out.isEmpty() ? null : out.get(out.size() - 1);
            // The sort puts a duplicate or the next cell along x right after the row it extends.
            if (last != null && last.minY() == c.minY() && last.minZ() == c.minZ() && c.minX() <= last.maxX() + 1) {
                out.set(out.size() - 1, new AreaBounds(last.minX(), last.minY(), last.minZ(),
                        Math.max(last.maxX(), c.maxX()), last.maxY(), last.maxZ()));
            } else {
                out.add(c);
            }
        }
        return out;
    }

    /** The parts of the rows' cells that lie outside {@code box}, as rows. */
    static List<AreaBounds> outside(List<AreaBounds> rows, AreaBounds box) {
        List<AreaBounds> out = new ArrayList<>();
        for (AreaBounds r : rows) {
            for (int y = r.minY(); y <= r.maxY(); y++) {
                for (int z = r.minZ(); z <= r.maxZ(); z++) {
                    boolean crosses = y >= box.minY() && y <= box.maxY() && z >= box.minZ() && z <= box.maxZ();
                    if (!crosses) {
                        out.add(new AreaBounds(r.minX(), y, z, r.maxX(), y, z));
                        continue;
                    }
                    if (r.minX() < box.minX()) {
                        out.add(new AreaBounds(r.minX(), y, z, Math.min(r.maxX(), box.minX() - 1), y, z));
                    }
                    if (r.maxX() > box.maxX()) {
                        out.add(new AreaBounds(Math.max(r.minX(), box.maxX() + 1), y, z, r.maxX(), y, z));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Disjoint boxes covering exactly the given cells and no other: the rows, with rows of equal x
     * extent merged along z where they touch, then those slabs merged along y.
     */
    static List<AreaBounds> boxes(List<BlockPos> cells) {
        List<AreaBounds> rows = of(cells);
        // Along z: same y and x extent, consecutive z.
        rows.sort(Comparator.comparingInt(AreaBounds::minY).thenComparingInt(AreaBounds::minX)
                .thenComparingInt(AreaBounds::maxX).thenComparingInt(AreaBounds::minZ));
        List<AreaBounds> slabs = new ArrayList<>();
        for (AreaBounds r : rows) {
            AreaBounds last = slabs.isEmpty() ? null : slabs.get(slabs.size() - 1);
            if (last != null && last.minY() == r.minY() && last.minX() == r.minX() && last.maxX() == r.maxX()
                    && r.minZ() == last.maxZ() + 1) {
                slabs.set(slabs.size() - 1, new AreaBounds(last.minX(), last.minY(), last.minZ(),
                        last.maxX(), last.maxY(), r.maxZ()));
            } else {
                slabs.add(r);
            }
        }
        // Along y: same x and z extent, consecutive y.
        slabs.sort(Comparator.comparingInt(AreaBounds::minX).thenComparingInt(AreaBounds::maxX)
                .thenComparingInt(AreaBounds::minZ).thenComparingInt(AreaBounds::maxZ)
                .thenComparingInt(AreaBounds::minY));
        List<AreaBounds> out = new ArrayList<>();
        for (AreaBounds s : slabs) {
            AreaBounds last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && last.minX() == s.minX() && last.maxX() == s.maxX() && last.minZ() == s.minZ()
                    && last.maxZ() == s.maxZ() && s.minY() == last.maxY() + 1) {
                out.set(out.size() - 1, new AreaBounds(last.minX(), last.minY(), last.minZ(),
                        last.maxX(), s.maxY(), last.maxZ()));
            } else {
                out.add(s);
            }
        }
        out.sort(ORDER);
        return out;
    }
}
