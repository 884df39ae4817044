package dk.solmevia.world;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import dk.solmevia.world.BlockGrid.BlockInfo;
import dk.solmevia.world.BlockGrid.Kind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Deterministic raw facts about a captured region: block counts, liquids, unloaded columns, a
 * coarse height grid and flat spots.
 *
 * <p>Pure and mc-free (only {@link BlockGrid.Kind} from the world layer), so it is unit-tested
 * directly.
 */
public final class AreaSummary {
    private AreaSummary() {
    }

    /** At most this many block ids are listed in `blocks`; the rest are counted in `other_blocks`. */
    public static final int PALETTE_TOP = 12;
    /** At most this many top-block ids get their own legend entry; the rest share one `other` entry. */
    public static final int LEGEND_TOP = 16;
    public static final String LEGEND_OTHER = "other";
    /** At most this many height-grid cells per horizontal axis. */
    public static final int MAX_GRID_CELLS_PER_AXIS = 16;
    /** A height-grid cell is never smaller than this many blocks. */
    public static final int MIN_CELL = 4;
    /** At most this many flat spots are listed. */
    public static final int MAX_FLAT_SPOTS = 3;
    /** A flat spot must be at least this many blocks on a side to be listed. */
    public static final int MIN_FLAT_SIDE = 4;
    /** Headroom needed between the surface and the region ceiling to count as buildable. */
    public static final int MIN_HEADROOM = 3;
    /** Sentinel for a column with no surface. */
    private static final int NONE = Integer.MIN_VALUE;

    /**
     * Per-(x,z) relative height of the highest SOLID, WATER or LAVA block, or {@link #NONE} where
     * there is none. The scan from the top stops at the first unloaded cell.
     */
    static int[][] surface(BlockGrid g) {
        // Heights are relative to the region floor, 0..sizeY-1. AIR and NON_SOLID blocks are
        // passed through, so a column topped by non-solid blocks reports the first solid or liquid
        // block beneath them.
        int[][] top = new int[g.sizeX()][g.sizeZ()];
        for (int x = 0; x < g.sizeX(); x++) {
            for (int z = 0; z < g.sizeZ(); z++) {
                top[x][z] = NONE;
                for (int y = g.sizeY() - 1; y >= 0; y--) {
                    int p = g.get(x, y, z);
                    if (p == BlockGrid.UNLOADED) break; // not known — no surface for this column
                    Kind k = g.palette().get(p).kind();
                    if (k == Kind.SOLID || k == Kind.WATER || k == Kind.LAVA) {
                        top[x][z] = y;
                        break;
                    }
                }
            }
        }
        return top;
    }

    /**
     * This has the same value as NONE, so any real height compares greater. heightGrid relies on
     * that when it seeds each cell with it.
     */
    private static final int NO_HEIGHT = Integer.MIN_VALUE;

    /**
     * The complete raw fact object. {@code blocks} lists the most common non-air ids by count, the
     * rest are summarised in {@code other_blocks}; unloaded cells are reported separately.
     */
    public static JsonObject compute(BlockGrid g, String source) {
        AreaBounds b = g.bounds();
        List<BlockInfo> pal = g.palette();
        JsonObject root = new JsonObject();
        root.addProperty("source", source);
        root.add("bounds", b.toJson());

        // Every cell other than UNLOADED must be a valid palette index, or this array lookup
        // throws.
        long[] perIndex = new long[pal.size()];
        long unloadedCells = 0L;
        for (int i = 0; i < g.cellCount(); i++) {
            int p = g.rawCell(i);
            if (p == BlockGrid.UNLOADED) unloadedCells++;
            else perIndex[p]++;
        }
        // Counts per short id. Unloaded cells are counted separately, never as blocks.
        Map<String, Long> byId = new HashMap<>();
        long air = 0;
        long water = 0;
        long lava = 0;
        // Distinct palette entries with the same short id are summed into one `blocks` entry.
        for (int i = 0; i < pal.size(); i++) {
            BlockInfo info = pal.get(i);
            switch (info.kind()) {
                // Water and lava are also non-air, so they appear both under `liquids` and in
                // `blocks`.
                case AIR -> air += perIndex[i];
                case WATER -> water += perIndex[i];
                case LAVA -> lava += perIndex[i];
                default -> { /* counted below as an ordinary block */ }
            }
            if (info.kind() != Kind.AIR && perIndex[i] > 0) {
                byId.merge(shortId(info.id()), perIndex[i], Long::sum);
            }
        }
        // Non-air ids, biggest count first (id breaks ties); beyond PALETTE_TOP they are only counted.
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(byId.entrySet());
        // HashMap order is unspecified, so the id tie-break keeps the output stable when counts
        // are equal.
        sorted.sort(Map.Entry.<String, Long>comparingByValue().reversed()
                .thenComparing(Map.Entry.<String, Long>comparingByKey()));
        JsonObject palette = new JsonObject();
        long otherCount = 0;
        int otherKinds = 0;
        for (int i = 0; i < sorted.size(); i++) {
            if (i < PALETTE_TOP) palette.addProperty(sorted.get(i).getKey(), sorted.get(i).getValue());
            else {
                otherKinds++;
                otherCount += sorted.get(i).getValue();
            }
        }
        root.addProperty("air", air);
        root.add("blocks", palette);
        // With PALETTE_TOP or fewer distinct ids, the `other_blocks` key is left out entirely.
        if (otherKinds > 0) {
            JsonObject other = new JsonObject();
            other.addProperty("kinds", otherKinds);
            other.addProperty("count", otherCount);
            root.add("other_blocks", other);
        }

        JsonObject liquids = new JsonObject();
        liquids.addProperty("water", water);
        liquids.addProperty("lava", lava);
        root.add("liquids", liquids);

        int[][] top = surface(g);
        boolean[][] loaded = new boolean[g.sizeX()][g.sizeZ()];
        int unloadedColumns = 0;
        for (int x = 0; x < g.sizeX(); x++) {
            for (int z = 0; z < g.sizeZ(); z++) {
                // A column's loaded state comes from its bottom cell alone. It counts as unloaded
                // only when its y=0 cell is UNLOADED.
                loaded[x][z] = g.get(x, 0, z) != BlockGrid.UNLOADED;
                if (!loaded[x][z]) unloadedColumns++;
            }
        }
        // The `unloaded` object appears only if some cell is unloaded. `columns` can still be 0
        // when all those cells sit above y=0.
        if (unloadedCells > 0) {
            JsonObject u = new JsonObject();
            u.addProperty("columns", unloadedColumns);
            u.addProperty("of", g.sizeX() * g.sizeZ());
            u.addProperty("note", "chunks not loaded on the client; stored as air in the litematic");
            root.add("unloaded", u);
        }
        root.add("surface", heightGrid(g, top));
        root.add("flat_spots", flatSpots(g, top, loaded));
        return root;
    }

    /**
     * The `surface` height grid: rows go +z, columns go +x; each cell holds the highest surface
     * block in it, relative to `base_y` (the lowest cell), and `t` indexes the legend of top
     * blocks. Cells without any surface are null.
     */
    private static JsonObject heightGrid(BlockGrid g, int[][] top) {
        int sx = g.sizeX();
        int sz = g.sizeZ();
        // A 100 x 40 region gives cell = max(4, ceilDiv(100, 16)) = 7 and a 15 x 6 grid. A 20 x 20
        // region gets the 4-block minimum and a 5 x 5 grid. Edge cells may be narrower, which the
        // Math.min bounds below handle.
        int cell = Math.max(MIN_CELL, ceilDiv(Math.max(sx, sz), MAX_GRID_CELLS_PER_AXIS));
        int nx = ceilDiv(sx, cell);
        int nz = ceilDiv(sz, cell);

        int[][] cy = new int[nx][nz];        // NONE, or max-rule top height
        int[][] cTop = new int[nx][nz];      // palette index of the block at that top
        int[][] cellX = new int[nx][nz];     // where (x,z) that top sits (tie-breaks)
        int[][] cellZ = new int[nx][nz];
        // This is the lowest of the per-cell maxima, so every emitted `y` value is 0 or more.
        int base = Integer.MAX_VALUE;
        for (int cx = 0; cx < nx; cx++) {
            for (int cz = 0; cz < nz; cz++) {
                cy[cx][cz] = NO_HEIGHT;
                for (int x = cx * cell; x < Math.min(sx, (cx + 1) * cell); x++) {
                    for (int z = cz * cell; z < Math.min(sz, (cz + 1) * cell); z++) {
                        if (top[x][z] == NONE) continue;
                        // cellX/cellZ are read only at equal height. A freshly seeded cell cannot
                        // tie, because NONE columns are skipped, so they are always set before
                        // use. Between columns of the same liquid-ness, the first in x-then-z
                        // order keeps the cell.
                        if (top[x][z] > cy[cx][cz]
                                // at equal height a liquid column replaces a non-liquid one
                                || (top[x][z] == cy[cx][cz]
                                    && isLiquid(g, x, top[x][z], z)
                                    && !isLiquid(g, cellX[cx][cz], cy[cx][cz], cellZ[cx][cz]))) {
                            cellX[cx][cz] = x;
                            cellZ[cx][cz] = z;
                            cy[cx][cz] = top[x][z];
                            cTop[cx][cz] = g.get(x, top[x][z], z);
                        }
                    }
                }
                if (cy[cx][cz] != NO_HEIGHT) base = Math.min(base, cy[cx][cz]);
            }
        }

        JsonObject o = new JsonObject();
        o.addProperty("cell", cell);
        o.addProperty("note", "rows go +z, columns +x from bounds.min; y = highest solid/liquid block"
                + " in the cell = base_y + value; t = index into legend");
        // With no surface anywhere, only `cell`, `note` and a null `base_y` are emitted, with no
        // `y`, `t` or `legend`.
        if (base == Integer.MAX_VALUE) {
            o.add("base_y", JsonNull.INSTANCE); // no column has any ground
            return o;
        }
        o.addProperty("base_y", g.bounds().minY() + base);

        Map<String, Integer> legend = legend(g, cy, cTop, nx, nz);
        JsonArray yRows = new JsonArray();
        JsonArray tRows = new JsonArray();
        // The outer loop runs over cz, so y[row][col] is cell (col, row) and rows run along +z.
        for (int cz = 0; cz < nz; cz++) {
            JsonArray yr = new JsonArray();
            JsonArray tr = new JsonArray();
            for (int cx = 0; cx < nx; cx++) {
                if (cy[cx][cz] == NO_HEIGHT) {
                    yr.add(JsonNull.INSTANCE);
                    tr.add(JsonNull.INSTANCE);
                } else {
                    yr.add(cy[cx][cz] - base);
                    String id = shortId(g.palette().get(cTop[cx][cz]).id());
                    // Ids outside the legend exist only when the legend overflowed, and then the
                    // `other` entry is present.
                    tr.add(legend.getOrDefault(id, legend.get(LEGEND_OTHER)));
                }
            }
            yRows.add(yr);
            tRows.add(tr);
        }
        o.add("y", yRows);
        o.add("t", tRows);
        JsonArray lg = new JsonArray();
        // LinkedHashMap keeps insertion order, which equals index order, so a `t` value is a
        // position in this array.
        legend.keySet().forEach(lg::add);
        o.add("legend", lg);
        return o;
    }

    /** Block id -> legend index, most frequent top blocks ranked, tail collapsed into `other`. */
    private static Map<String, Integer> legend(BlockGrid g, int[][] cy, int[][] cTop, int nx, int nz) {
        // Counts are per grid cell, not per block column, so an id ranks by how many cells it
        // tops.
        Map<String, Integer> counts = new HashMap<>();
        for (int cx = 0; cx < nx; cx++) {
            for (int cz = 0; cz < nz; cz++) {
                if (cy[cx][cz] != NO_HEIGHT) {
                    counts.merge(shortId(g.palette().get(cTop[cx][cz]).id()), 1, Integer::sum);
                }
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
                .thenComparing(Map.Entry.<String, Integer>comparingByKey()));
        Map<String, Integer> legend = new LinkedHashMap<>();
        for (int i = 0; i < Math.min(LEGEND_TOP, sorted.size()); i++) legend.put(sorted.get(i).getKey(), i);
        // `other` takes index LEGEND_TOP (16). It is added only when more than 16 ids top some
        // cell.
        if (sorted.size() > LEGEND_TOP) legend.put(LEGEND_OTHER, legend.size());
        return legend;
    }

    /**
     * Largest buildable rectangles on the surface grid (see {@link FlatSpots}). A spot's
     * `ground_y` is its most common surface height, `uneven` the spread between its lowest and
     * highest surface, `top` its most common surface block.
     */
    private static JsonArray flatSpots(BlockGrid g, int[][] top, boolean[][] loaded) {
        int sx = g.sizeX();
        int sz = g.sizeZ();
        int[][] h = new int[sx][sz];
        // This is a fresh mask because FlatSpots.find clears the cells of each rectangle it
        // returns.
        boolean[][] ok = new boolean[sx][sz];
        for (int x = 0; x < sx; x++) {
            for (int z = 0; z < sz; z++) {
                h[x][z] = top[x][z];
                ok[x][z] = loaded[x][z] && isBuildable(g, x, z, top[x][z]);
            }
        }
        JsonArray out = new JsonArray();
        for (FlatSpots.Rect r : FlatSpots.find(h, ok, MAX_FLAT_SPOTS, MIN_FLAT_SIDE)) {
            Map<Integer, Integer> heights = new HashMap<>();
            Map<String, Integer> tops = new HashMap<>();
            int lo = Integer.MAX_VALUE;
            int hi = Integer.MIN_VALUE;
            for (int x = r.x(); x < r.x() + r.w(); x++) {
                for (int z = r.z(); z < r.z() + r.l(); z++) {
                    // Every cell of a returned rectangle passed isBuildable, so y is a real height
                    // and the block lookup below gets a palette index.
                    int y = top[x][z];
                    heights.merge(y, 1, Integer::sum);
                    tops.merge(shortId(g.palette().get(g.get(x, y, z)).id()), 1, Integer::sum);
                    lo = Math.min(lo, y);
                    hi = Math.max(hi, y);
                }
            }
            AreaBounds b = g.bounds();
            JsonObject o = new JsonObject();
            o.addProperty("x", b.minX() + r.x());
            o.addProperty("z", b.minZ() + r.z());
            o.addProperty("w", r.w());
            o.addProperty("l", r.l());
            o.addProperty("ground_y", b.minY() + mode(heights));
            // The level..level+1 band in FlatSpots keeps this at 0 or 1.
            o.addProperty("uneven", hi - lo);
            // Ties go to the alphabetically lowest short id.
            o.addProperty("top", mode(tops));
            out.add(o);
        }
        return out;
    }

    /** True if a builder could stand on this surface: solid non-leaf soil with enough headroom below the ceiling. */
    private static boolean isBuildable(BlockGrid g, int x, int z, int y) {
        if (y == NONE) return false;
        BlockInfo surface = g.palette().get(g.get(x, y, z));
        // The suffix test works the same on namespaced and short ids.
        if (surface.kind() != Kind.SOLID || surface.id().endsWith("_leaves")) return false;
        int above = g.sizeY() - 1 - y;
        // Required headroom is 3 cells, reduced for short regions. With sizeY 10, surfaces up to y
        // 6 qualify. With sizeY 2 it needs 1, so only y 0 qualifies. With sizeY 1 it needs 1 but
        // leaves 0 above, so nothing is buildable.
        return above >= Math.min(MIN_HEADROOM, Math.max(1, g.sizeY() - 1));
    }

    private static boolean isLiquid(BlockGrid g, int x, int y, int z) {
        Kind k = g.palette().get(g.get(x, y, z)).kind();
        return k == Kind.WATER || k == Kind.LAVA;
    }

    /** Most frequent value; ties to the lowest key (deterministic). */
    private static <K extends Comparable<K>> K mode(Map<K, Integer> counts) {
        // n starts at -1 so the first entry always wins, and best is non-null before any tie
        // comparison. An empty map yields null.
        K best = null;
        int n = -1;
        for (Map.Entry<K, Integer> e : counts.entrySet()) {
            if (e.getValue() > n || e.getValue() == n && e.getKey().compareTo(best) < 0) {
                best = e.getKey();
                n = e.getValue();
            }
        }
        return best;
    }

    /** Legend/facts drop the `minecraft:` namespace — `dirt`, not `minecraft:dirt`. */
    static String shortId(String id) {
        // Only the `minecraft:` namespace is dropped; other namespaced ids keep their prefix.
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    /**
     * This holds for a >= 0 and b > 0; for example, ceilDiv(17, 4) = 5.
     */
    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }
}
