package dk.solmevia.world.cache;

import dk.solmevia.world.AreaBounds;

import java.util.Arrays;
import java.util.function.LongFunction;

import org.jspecify.annotations.Nullable;

/**
 * Assembles cached sections into an area's dense cell array: one int per block, indexing one shared
 * palette that maps back to the interned state ids of the cache's {@link StateTable}.
 */
public final class AreaAssembler {

    /** The assembled cells plus the interned state id behind each palette index. */
    public record Assembled(int[] cells, int[] stateIds) {}

    private AreaAssembler() {}

    /**
     * Assemble the area from the cached sections. {@code sectionAt} returns null for a section with
     * no data; its cells get -1.
     *
     * @param tableSize the state table's size; used to size the id remapping up front
     */
    public static Assembled assemble(AreaBounds b, LongFunction<@Nullable CachedSection> sectionAt, int tableSize) {
        int sx = b.sizeX();
        int sz = b.sizeZ();
        int[] cells = new int[Math.toIntExact(b.volume())];
        // One slot per interned state known now; ids interned later are handled by growing the
        // array below.
        int[] remap = new int[Math.max(1, tableSize)]; // state id -> palette index, -1 = not in this area
        Arrays.fill(remap, -1);
        int[] ids = new int[16]; // palette index -> interned state id
        int n = 0;
        // Palette indices are handed out in first-seen order: sections by y, then z, then x, and
        // cells by y, z, x inside each section.
        for (int cy = Sections.of(b.minY()); cy <= Sections.of(b.maxY()); cy++) {
            for (int cz = Sections.of(b.minZ()); cz <= Sections.of(b.maxZ()); cz++) {
                for (int cx = Sections.of(b.minX()); cx <= Sections.of(b.maxX()); cx++) {
                    CachedSection s = sectionAt.apply(Sections.key(cx, cy, cz));
                    // The slice of this section inside the area.
                    int x0 = Math.max(b.minX(), cx << 4);
                    int x1 = Math.min(b.maxX(), (cx << 4) + 15);
                    int y0 = Math.max(b.minY(), cy << 4);
                    int y1 = Math.min(b.maxY(), (cy << 4) + 15);
                    int z0 = Math.max(b.minZ(), cz << 4);
                    int z1 = Math.min(b.maxZ(), (cz << 4) + 15);
                    for (int y = y0; y <= y1; y++) {
                        for (int z = z0; z <= z1; z++) {
                            // Row start for this (y, z), less minX, so base + x is the cell index.
                            // With min (10, 0, 20), sizeX 4, sizeZ 3, y 1, z 21: base = (1*3 +
                            // 1)*4 - 10 = 6, and x 10 lands at 16.
                            int base = ((y - b.minY()) * sz + (z - b.minZ())) * sx - b.minX();
                            for (int x = x0; x <= x1; x++) {
                                int v;
                                if (s == null) {
                                    v = -1;
                                } else {
                                    // The & 15 gives the in-section coordinate for negative
                                    // positions too: x -17 lies in section -2 at local 15.
                                    int id = s.get(CachedSection.index(x & 15, y & 15, z & 15));
                                    // The table can hold more states than tableSize, so ids past
                                    // the end grow the remapping.
                                    if (id >= remap.length) {
                                        remap = grow(remap, id + 1);
                                    }
                                    v = remap[id];
                                    if (v < 0) {
                                        if (n == ids.length) {
                                            ids = Arrays.copyOf(ids, n * 2);
                                        }
                                        ids[n] = id;
                                        v = n++;
                                        remap[id] = v;
                                    }
                                }
                                cells[base + x] = v;
                            }
                        }
                    }
                }
            }
        }
        return new Assembled(cells, Arrays.copyOf(ids, n));
    }

    /**
     * Grows to at least double, and fills the new slots with -1 so their states read as not yet in
     * the area.
     */
    private static int[] grow(int[] arr, int size) {
        int old = arr.length;
        int[] grown = Arrays.copyOf(arr, Math.max(size, old * 2));
        Arrays.fill(grown, old, grown.length, -1);
        return grown;
    }
}
