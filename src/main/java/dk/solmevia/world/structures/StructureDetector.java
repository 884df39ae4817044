/*
 * Scans a block grid for built structures through a fixed pipeline over per-cell byte arrays. The
 * constructor classifies each palette entry once and copies class codes and flags into cell
 * arrays. markTrees then reclassifies leafy log clusters as natural, standaloneSeeds picks compact
 * log or cobblestone islands, and promote grows members outward from those seeds and from built
 * blocks. components joins members and single-cell gaps into 26-connected groups with a
 * union-find, totals signal blocks per group, and analyse turns the largest groups into Structure
 * records in world coordinates. Each stage reads flags written by earlier ones, so the order in
 * detect must hold.
 */
package dk.solmevia.world.structures;

import dk.solmevia.world.AreaBounds;
import dk.solmevia.world.BlockGrid;
import dk.solmevia.world.Palettes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Finds built structures inside a block grid. Log components with leaf cover are
 * treated as trees and masked out, ambiguous blocks are promoted into members from
 * standalone seeds and built blocks, members are grouped into components, and each
 * of the largest components is summarised with bounds, materials, style and tags.
 */
public final class StructureDetector {

    /** Smallest number of signal blocks a candidate component needs. */
    public static final int MIN_BLOCKS = 6;

    /** Smallest standalone seed island accepted on its own. */
    public static final int MIN_STANDALONE = 10;

    /** Max BFS depth at which a weak block may still join. */
    public static final int WEAK_DEPTH = 4;

    /**
     * Upper bound on how many structures one detect call returns.
     */
    public static final int MAX_STRUCTURES = 16;
    /**
     * Number of non-decor materials listed per structure.
     */
    public static final int MATERIALS_TOP = 4;

    /** Only this many of the largest candidate components get the full analysis. */
    private static final int ANALYSE = MAX_STRUCTURES * 3;

    /**
     * Compact per-cell class codes stored in cls; C_STRONG and C_WEAK hold ambiguous blocks whose
     * membership depends on their neighbours.
     */
    private static final byte C_NONE = 0, C_NATURAL = 1, C_BUILT = 2, C_DECOR = 3, C_GROUND = 4, C_STRONG = 5,
            C_WEAK = 6;
    /**
     * Indexed by BlockClass ordinal, so its order must follow the declaration order of the
     * BlockClass constants.
     */
    private static final byte[] CODE = { C_NONE, C_NATURAL, C_BUILT, C_DECOR, C_GROUND, C_STRONG, C_WEAK };

    /**
     * Bit flags per cell; the highest, 64, still fits a signed byte. F_SEEN and F_IN are scratch
     * bits that a stage sets and clears again, while F_MEMBER, F_SIG and F_NODE accumulate across
     * stages.
     */
    private static final int F_OPEN = 1, F_MEMBER = 2, F_SIG = 4, F_NODE = 8, F_SEEN = 16, F_IN = 32, F_LEAF = 64;

    private final BlockGrid g;
    /**
     * Cells are laid out x fastest, then z, then y, so index = (y*sz + z)*sx + x and strideY steps
     * one layer up. Example: sx=4, sz=3 gives strideY 12, and (x=1, y=2, z=1) is 2*12 + 1*4 + 1 =
     * 29.
     */
    private final int sx, sy, sz, strideY, n;
    /**
     * Index offsets to the 26 surrounding cells and the 6 face neighbours; adding them is only
     * valid where no coordinate leaves the grid, since otherwise the sum wraps into another row or
     * layer.
     */
    private final int[] n26, n6;

    /** Palette-indexed block facts. */
    private final boolean[] pLog, pDoor, pGlass, pSeed;
    /**
     * Block ids without the minecraft: namespace, used as material and roof keys.
     */
    private final String[] pId;
    /**
     * Per-cell copies of the palette class and flags; cells with no palette entry keep zero,
     * meaning C_NONE and no flags.
     */
    private final byte[] cls, flags;

    /**
     * Union-find links, allocated in components; a link never points to a larger index than the
     * cell's own.
     */
    private int[] parent;

    /**
     * Builds palette-level facts once, then copies class and flags to every cell so later stages
     * read plain arrays.
     */
    private StructureDetector(BlockGrid g, BlockClass @Nullable [] hints) {
        this.g = g;
        sx = g.sizeX();
        sy = g.sizeY();
        sz = g.sizeZ();
        strideY = sx * sz;
        n = g.cellCount();

        // Filled with dy outermost, then dz, then dx, so the first 13 offsets all point to smaller
        // indices, which the union step in components relies on.
        n26 = new int[26];
        int k = 0;
        for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0 && dz == 0)
                        continue;
                    n26[k++] = dy * strideY + dz * sx + dx;
                }
        // Order is -x, +x, -z, +z, -y, +y, matching slots 0 to 5 of off6.
        n6 = new int[] { -1, 1, -sx, sx, -strideY, strideY };

        List<BlockGrid.BlockInfo> pal = g.palette();
        int m = pal.size();
        byte[] pCls = new byte[m], pFlags = new byte[m];
        pLog = new boolean[m];
        pDoor = new boolean[m];
        pGlass = new boolean[m];
        pSeed = new boolean[m];
        pId = new String[m];
        for (int i = 0; i < m; i++) {
            BlockGrid.BlockInfo info = pal.get(i);
            String id = info.id();
            // A hint replaces the classifier only for palette indices the array covers with a
            // non-null entry.
            BlockClass c = hints != null && i < hints.length && hints[i] != null ? hints[i]
                    : BlockClassifier.classify(id);
            // Kind-based overrides
            if (info.kind() == BlockGrid.Kind.AIR || info.kind() == BlockGrid.Kind.WATER
                    || info.kind() == BlockGrid.Kind.LAVA)
                c = BlockClass.NONE;
            // Air, water and lava were forced to NONE just above, before the open and seed tests
            // read the class.
            pCls[i] = CODE[c.ordinal()];
            // Open cells are air, or non-solid blocks classed natural or none; openFaces, promote
            // and the roof test treat them as empty space.
            boolean open = info.kind() == BlockGrid.Kind.AIR
                    || (info.kind() == BlockGrid.Kind.NON_SOLID && (c == BlockClass.NATURAL || c == BlockClass.NONE));
            pFlags[i] = (byte) ((open ? F_OPEN : 0) | (BlockClassifier.isLeaves(id) ? F_LEAF : 0));
            pLog[i] = BlockClassifier.isLog(id);
            pDoor[i] = BlockClassifier.isDoor(id);
            pGlass[i] = BlockClassifier.isGlass(id);
            String p = BlockClassifier.path(id);
            // Seed candidates are ambiguous strong blocks that are logs or whose path is
            // cobblestone or cobbled_deepslate; standaloneSeeds floods only these.
            pSeed[i] = c == BlockClass.AMBIGUOUS_STRONG
                    && (pLog[i] || p.equals("cobblestone") || p.equals("cobbled_deepslate"));
            pId[i] = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
        }
        cls = new byte[n];
        flags = new byte[n];
        for (int i = 0; i < n; i++) {
            int p = g.rawCell(i);
            // A raw value of -1 is skipped, so that cell keeps class C_NONE and no flags.
            if (p != -1) {
                cls[i] = pCls[p];
                flags[i] = pFlags[p];
            }
        }
    }

    /** Detects structures using the stock classifier. */
    public static List<Structure> detect(BlockGrid g) {
        return detect(g, null);
    }

    /**
     * Hints are indexed by palette position. Trees must become natural before seeds are sought,
     * seeds must exist before promotion, and components reads the member flags that promotion
     * leaves.
     */
    public static List<Structure> detect(BlockGrid g, BlockClass @Nullable [] hints) {
        // An empty grid returns before any arrays are sized.
        if (g.cellCount() == 0)
            return List.of();
        StructureDetector d = new StructureDetector(g, hints);
        d.markTrees();
        d.promote(d.standaloneSeeds());
        return d.components();
    }

    /**
     * x, z and y invert the index layout; with sx=4, sz=3, index 29 gives x=1, z=(29/4)%3=1 and
     * y=29/12=2.
     */
    private int x(int i) {
        return i % sx;
    }

    private int z(int i) {
        return (i / sx) % sz;
    }

    private int y(int i) {
        return i / strideY;
    }

    /**
     * A cell at least one step from every face, so all 26 neighbour offsets stay inside the grid
     * without wrapping.
     */
    private boolean interior(int x, int y, int z) {
        return x > 0 && x < sx - 1 && y > 0 && y < sy - 1 && z > 0 && z < sz - 1;
    }

    private boolean has(int i, int flag) {
        return (flags[i] & flag) != 0;
    }

    /**
     * Coordinates are checked before each read so a cell on a face never reads a wrapped index;
     * the result runs from 0 to 6.
     */
    private int openFaces(int i) {
        int x = x(i), y = y(i), z = z(i), c = 0;
        if (x > 0 && has(i - 1, F_OPEN)) c++;
        if (x < sx - 1 && has(i + 1, F_OPEN)) c++;
        if (z > 0 && has(i - sx, F_OPEN)) c++;
        if (z < sz - 1 && has(i + sx, F_OPEN)) c++;
        if (y > 0 && has(i - strideY, F_OPEN)) c++;
        if (y < sy - 1 && has(i + strideY, F_OPEN)) c++;
        return c;
    }

    /** True when the 6-neighbour of (x,y,z) in slot t lies outside the area. */
    private boolean off6(int t, int x, int y, int z) {
        return switch (t) {
            case 0 -> x == 0;
            case 1 -> x == sx - 1;
            case 2 -> z == 0;
            case 3 -> z == sz - 1;
            case 4 -> y == 0;
            default -> y == sy - 1;
        };
    }

    /**
     * Growable int list used as queue, stack and result buffer; add doubles the array when full,
     * and callers may reset size to reuse it.
     */
    private static final class Ints {
        int[] data = new int[64];
        int size;

        void add(int v) {
            if (size == data.length)
                data = Arrays.copyOf(data, size * 2);
            data[size++] = v;
        }
    }

    /**
     * Only ambiguous strong cells not yet flooded qualify; logs selects by pLog, otherwise by
     * pSeed. Since cls is C_STRONG only where a palette index was copied, p is never -1 here.
     */
    private boolean eligible(int j, boolean logs) {
        if (cls[j] != C_STRONG || has(j, F_SEEN))
            return false;
        int p = g.rawCell(j);
        return logs ? pLog[p] : pSeed[p];
    }

    /**
     * Gathers 26-connected eligible blocks and sets F_SEEN (caller must clear).
     * Cells on the area boundary only check neighbours inside the area.
     */
    private Ints flood(int start, boolean logs) {
        // Breadth-first: out doubles as the queue, h walks it while new cells are appended, and
        // F_SEEN is set on append so no cell enters twice.
        Ints out = new Ints();
        out.add(start);
        flags[start] |= F_SEEN;
        for (int h = 0; h < out.size; h++) {
            int i = out.data[h];
            int x = x(i), y = y(i), z = z(i);
            // Interior cells use the offset table; others go coordinate by coordinate so indices
            // cannot wrap across rows or layers.
            if (interior(x, y, z)) {
                for (int off : n26) {
                    int j = i + off;
                    if (eligible(j, logs)) {
                        flags[j] |= F_SEEN;
                        out.add(j);
                    }
                }
            } else {
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = y + dy;
                    if (ny < 0 || ny >= sy)
                        continue;
                    for (int dz = -1; dz <= 1; dz++) {
                        int nz = z + dz;
                        if (nz < 0 || nz >= sz)
                            continue;
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = x + dx;
                            if (nx < 0 || nx >= sx)
                                continue;
                            int j = (ny * sz + nz) * sx + nx;
                            if (eligible(j, logs)) {
                                flags[j] |= F_SEEN;
                                out.add(j);
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    private void clearSeen() {
        for (int i = 0; i < n; i++)
            flags[i] &= ~F_SEEN;
    }

    // ---------------------------------------------------------------------
    // Trees
    // ---------------------------------------------------------------------

    /**
     * Marks log components with real leaf cover (trees) as natural. Requires
     * at least 4 leaf contacts among the logs in the top four layers of the component.
     */
    private void markTrees() {
        // With no leaf anywhere no log cluster can qualify, so the flood pass is skipped.
        boolean anyLeaves = false;
        for (int i = 0; i < n && !anyLeaves; i++)
            anyLeaves = has(i, F_LEAF);
        if (!anyLeaves)
            return;
        for (int i = 0; i < n; i++) {
            if (!eligible(i, true))
                continue;
            // Each unseen log starts one 26-connected log cluster; the flood leaves F_SEEN on all
            // of it, so later loop steps skip the rest of that cluster.
            Ints comp = flood(i, true);
            int top = 0;
            for (int k = 0; k < comp.size; k++)
                top = Math.max(top, y(comp.data[k]));
            int leaves = 0;
            // Leaf contacts are summed only for logs within three layers of the highest log, and
            // the sum stops once it reaches 4. Example: logs from y=10 to y=20 give top 20, so
            // only logs at y 17 to 20 are checked.
            for (int k = 0; k < comp.size && leaves < 4; k++) {
                int c = comp.data[k];
                if (y(c) >= top - 3)
                    leaves += leafContacts(c);
            }
            // Reclassed logs no longer pass eligible, so they can neither seed nor be promoted
            // later.
            if (leaves >= 4)
                for (int k = 0; k < comp.size; k++)
                    cls[comp.data[k]] = C_NATURAL;
        }
        // Needed because standaloneSeeds floods again and would skip every cell still marked.
        clearSeen();
    }

    /**
     * Counts leaf cells in the 3x3x3 block around i, clipped to the grid; the centre cell is part
     * of the scan.
     */
    private int leafContacts(int i) {
        int x = x(i), y = y(i), z = z(i), c = 0;
        for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx, ny = y + dy, nz = z + dz;
                    if (nx < 0 || nx >= sx || ny < 0 || ny >= sy || nz < 0 || nz >= sz)
                        continue;
                    if (has((ny * sz + nz) * sx + nx, F_LEAF))
                        c++;
                }
        return c;
    }

    // ---------------------------------------------------------------------
    // Standalone seeds
    // ---------------------------------------------------------------------

    /**
     * Finds standalone seed islands of at least MIN_STANDALONE blocks. A qualifying
     * island touches no side or top boundary and is not a thin vertical trunk
     * (footprint <= 4 XZ cells and at least 3 blocks per cell). At least half its blocks
     * have an open face, and at least 60% lie in a straight run of three island blocks.
     */
    private Ints standaloneSeeds() {
        Ints seeds = new Ints();
        for (int i = 0; i < n; i++) {
            if (!eligible(i, false))
                continue;
            Ints comp = flood(i, false);
            // Rejected small islands stay marked seen, so their cells are not flooded again in
            // this pass.
            if (comp.size < MIN_STANDALONE)
                continue;
            boolean edge = false;
            int exposed = 0, straight = 0;
            BitSet cols = new BitSet();
            // F_IN marks this island for inRun and is removed right after, so the next island's
            // run test starts clean.
            for (int k = 0; k < comp.size; k++)
                flags[comp.data[k]] |= F_IN;
            for (int k = 0; k < comp.size; k++) {
                int c = comp.data[k];
                int x = x(c), y = y(c), z = z(c);
                edge |= x == 0 || x == sx - 1 || z == 0 || z == sz - 1 || y == sy - 1;
                // Columns are keyed by z*sx+x, so the cardinality is the number of distinct XZ
                // cells.
                cols.set(z * sx + x);
                if (openFaces(c) > 0)
                    exposed++;
                if (inRun(c, 1, x, sx) || inRun(c, sx, z, sz) || inRun(c, strideY, y, sy))
                    straight++;
            }
            for (int k = 0; k < comp.size; k++)
                flags[comp.data[k]] &= ~F_IN;
            int footprint = cols.cardinality();
            // Example: a 2-column island of 12 blocks has 12 >= 6 and is trunk-like; any island
            // over 4 columns never is.
            boolean trunkLike = footprint <= 4 && comp.size >= 3 * footprint;
            // Worked in integers: a 10-block island needs at least 5 exposed blocks and at least 6
            // in straight runs.
            if (edge || trunkLike || exposed * 2 < comp.size || straight * 10 < comp.size * 6)
                continue;
            for (int k = 0; k < comp.size; k++)
                seeds.add(comp.data[k]);
        }
        clearSeen();
        return seeds;
    }

    /**
     * True when i sits in a line of three island cells along one axis, in the middle or at either
     * end. The coordinate checks keep the one- and two-step reads inside the grid; at coord 1, for
     * instance, the two-back test is skipped.
     */
    private boolean inRun(int i, int stride, int coord, int size) {
        boolean before = coord >= 1 && has(i - stride, F_IN);
        boolean after = coord <= size - 2 && has(i + stride, F_IN);
        return (before && after)
                || (before && coord >= 2 && has(i - 2 * stride, F_IN))
                || (after && coord <= size - 3 && has(i + 2 * stride, F_IN));
    }

    /**
     * Multi-source BFS from seeds and built blocks. Ambiguous strong and weak blocks
     * join when 6-adjacent to a member and showing at least two open faces; weak blocks
     * additionally only within WEAK_DEPTH steps. Decor blocks are members without F_SIG
     * and do not spread the search.
     */
    private void promote(Ints seeds) {
        Ints queue = new Ints();
        // Weak-chain length per cell; seeds, built blocks and strong joiners stay at 0, so a weak
        // run restarts after each of them.
        byte[] depth = new byte[n];
        // Seeds are ambiguous strong cells, never C_BUILT, so the loop below cannot enqueue them a
        // second time.
        for (int k = 0; k < seeds.size; k++) {
            flags[seeds.data[k]] |= F_MEMBER | F_SIG;
            queue.add(seeds.data[k]);
        }
        // Built blocks start the search; decor only becomes a member
        for (int i = 0; i < n; i++) {
            byte c = cls[i];
            if (c == C_BUILT) {
                flags[i] |= F_MEMBER | F_SIG;
                queue.add(i);
            } else if (c == C_DECOR)
                flags[i] |= F_MEMBER;
        }
        for (int h = 0; h < queue.size; h++) {
            int i = queue.data[h];
            int x = x(i), y = y(i), z = z(i);
            boolean in = interior(x, y, z);
            for (int t = 0; t < 6; t++) {
                if (!in && off6(t, x, y, z))
                    continue;
                int j = i + n6[t];
                byte c = cls[j];
                // Only unclaimed ambiguous cells can join; built, decor, ground and natural cells
                // stop the spread.
                if ((c != C_STRONG && c != C_WEAK) || has(j, F_MEMBER))
                    continue;
                // Example: built, weak, weak, weak, weak gives depths 1 to 4, and a fifth weak
                // block would get 5 and be refused; a strong block resets to 0.
                int d = c == C_STRONG ? 0 : depth[i] + 1;
                if (d > WEAK_DEPTH || openFaces(j) < 2)
                    continue; // needs at least two open faces
                // Depth never exceeds WEAK_DEPTH, so the byte cast is exact.
                depth[j] = (byte) d;
                flags[j] |= F_MEMBER | F_SIG;
                // Refused cells are left unmarked, so one may still join later when reached from a
                // member with a shorter weak chain.
                queue.add(j);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Components -> structures
    // ---------------------------------------------------------------------

    private int find(int i) {
        // Path halving: each visited cell is relinked to its grandparent on the walk to the root.
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    /** Unions by smallest root and returns the resulting root. */
    private int union(int ri, int j) {
        int rj = find(j);
        if (rj == ri)
            return ri;
        // Keeping the smaller index as root makes every link point downward, so a group's root
        // ends up as its smallest cell index.
        if (ri < rj) {
            parent[rj] = ri;
            return ri;
        }
        parent[ri] = rj;
        return rj;
    }

    /** True for a non-member, non-ground cell bridging two members on an axis. */
    private boolean bridge(int i) {
        // A ground cell between two members does not join them.
        if (has(i, F_MEMBER) || cls[i] == C_GROUND)
            return false;
        int x = x(i), y = y(i), z = z(i);
        // Example: a single air cell with members on both sides along x, such as a gap in a wall,
        // becomes a bridge.
        return (x > 0 && x < sx - 1 && has(i - 1, F_MEMBER) && has(i + 1, F_MEMBER))
                || (z > 0 && z < sz - 1 && has(i - sx, F_MEMBER) && has(i + sx, F_MEMBER))
                || (y > 0 && y < sy - 1 && has(i - strideY, F_MEMBER) && has(i + strideY, F_MEMBER));
    }

    /**
     * Groups members and bridge cells by 26-adjacency (union with the 13 already
     * scanned neighbours so roots are the smallest index), aggregates signal blocks
     * per component and analyses the biggest candidates.
     */
    private List<Structure> components() {
        boolean any = false;
        for (int i = 0; i < n; i++)
            if (has(i, F_MEMBER)) {
                flags[i] |= F_NODE;
                any = true;
            }
        if (!any)
            return List.of();
        // Only the +x, +z and +y neighbour of each member is tested, which finds every bridge
        // since a bridge has a member on its minus side along its axis. The bounds keep that
        // neighbour off the far face, where bridge would reject it anyway. Bridges get F_NODE but
        // neither F_MEMBER nor F_SIG, so they link groups without being counted.
        for (int i = 0; i < n; i++) {
            if (!has(i, F_MEMBER))
                continue;
            int x = x(i), y = y(i), z = z(i);
            if (x < sx - 2 && bridge(i + 1))
                flags[i + 1] |= F_NODE;
            if (z < sz - 2 && bridge(i + sx))
                flags[i + sx] |= F_NODE;
            if (y < sy - 2 && bridge(i + strideY))
                flags[i + strideY] |= F_NODE;
        }
        parent = new int[n];
        // Cells are visited in ascending order, and each is unioned only with neighbours already
        // visited.
        for (int i = 0; i < n; i++) {
            if (!has(i, F_NODE))
                continue;
            parent[i] = i;
            int ri = i, x = x(i), y = y(i), z = z(i);
            if (interior(x, y, z)) {
                // The first 13 n26 offsets are exactly the neighbours with a smaller index.
                for (int t = 0; t < 13; t++) {
                    int j = i + n26[t];
                    if (has(j, F_NODE))
                        ri = union(ri, j);
                }
            } else {
                // Boundary cells walk the same 13 lower-index neighbours: the whole layer below,
                // then in the same layer the row at -z and the cell at -x, with coordinate checks
                // instead of offsets.
                for (int dy = -1; dy <= 0; dy++) {
                    int ny = y + dy;
                    if (ny < 0)
                        continue;
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dy == 0 && dz > 0)
                            break;
                        int nz = z + dz;
                        if (nz < 0 || nz >= sz)
                            continue;
                        for (int dx = -1; dx <= 1; dx++) {
                            if (dy == 0 && dz == 0 && dx >= 0)
                                break;
                            int nx = x + dx;
                            if (nx < 0 || nx >= sx)
                                continue;
                            int j = (ny * sz + nz) * sx + nx;
                            if (has(j, F_NODE))
                                ri = union(ri, j);
                        }
                    }
                }
            }
        }
        // One pass flattens every tree: a parent is never above its cell, so when i is reached its
        // parent already points at the root. Non-node cells keep parent 0, which is why later
        // reads of parent first check F_MEMBER or F_SIG.
        for (int i = 0; i < n; i++)
            if (has(i, F_NODE))
                parent[i] = parent[parent[i]];

        // Aggregate {count, minX, minY, minZ, maxX, maxY, maxZ} per root (scan is Y-major).
        Map<Integer, int[]> agg = new HashMap<>();
        // Consecutive signal cells usually share a root, so the last box is reused instead of
        // looking the map up for every cell.
        int lastRoot = -1;
        int[] box = null;
        for (int i = 0; i < n; i++) {
            if (!has(i, F_SIG))
                continue;
            int r = parent[i];
            if (r != lastRoot) {
                box = agg.get(r);
                lastRoot = r;
            }
            int x = x(i), y = y(i), z = z(i);
            if (box == null) {
                box = new int[] { 1, x, y, z, x, y, z };
                agg.put(r, box);
            } else {
                box[0]++;
                box[1] = Math.min(box[1], x);
                box[2] = Math.min(box[2], y);
                box[3] = Math.min(box[3], z);
                box[4] = Math.max(box[4], x);
                box[5] = Math.max(box[5], y);
                box[6] = Math.max(box[6], z);
            }
        }
        List<Map.Entry<Integer, int[]>> cands = new ArrayList<>();
        // Counts only signal cells, so decor and bridge cells cannot lift a group past MIN_BLOCKS.
        for (Map.Entry<Integer, int[]> e : agg.entrySet())
            if (e.getValue()[0] >= MIN_BLOCKS)
                cands.add(e);
        // Largest first, ties broken by the smaller root so the order does not depend on HashMap
        // iteration.
        cands.sort(Comparator.<Map.Entry<Integer, int[]>>comparingInt(e -> -e.getValue()[0])
                .thenComparingInt(Map.Entry::getKey));

        List<Structure> out = new ArrayList<>();
        // At most ANALYSE (48) candidates are examined, and the loop stops at MAX_STRUCTURES
        // results because analyse may reject some.
        for (int k = 0; k < Math.min(ANALYSE, cands.size()) && out.size() < MAX_STRUCTURES; k++) {
            Structure s = analyse(cands.get(k).getKey(), cands.get(k).getValue());
            if (s != null)
                out.add(s);
        }
        // Final order is by significant() and then blocks, both descending.
        out.sort(Comparator
                .<Structure>comparingInt(s -> -s.significant())
                .thenComparingInt(s -> -s.blocks()));
        return out;
    }

    /**
     * Rescans the group's box column by column, top down, counting every member including decor
     * and measuring exact bounds, footprint, roof cover, doors and glass. Returns null for a thin
     * flat result, a decor-only group or one with no style.
     */
    private @Nullable Structure analyse(int root, int[] box) {
        // +-1 pad so members just outside the signal box are still scanned.
        int x0 = Math.max(0, box[1] - 1), y0 = Math.max(0, box[2] - 1), z0 = Math.max(0, box[3] - 1);
        int x1 = Math.min(sx - 1, box[4] + 1), y1 = Math.min(sy - 1, box[5] + 1), z1 = Math.min(sz - 1, box[6] + 1);
        int[] perPalette = new int[pId.length];
        int blocks = 0, footprint = 0, covered = 0, doors = 0;
        int mx0 = Integer.MAX_VALUE, my0 = Integer.MAX_VALUE, mz0 = Integer.MAX_VALUE;
        int mx1 = Integer.MIN_VALUE, my1 = Integer.MIN_VALUE, mz1 = Integer.MIN_VALUE;
        Map<String, Integer> roofTops = new HashMap<>();
        BitSet glass = new BitSet();

        for (int z = z0; z <= z1; z++)
            for (int x = x0; x <= x1; x++) {
                // top holds the highest member in this column; openBelow turns true when an open
                // cell appears under it inside the box.
                int top = -1;
                boolean openBelow = false;
                for (int y = y1; y >= y0; y--) {
                    int i = (y * sz + z) * sx + x;
                    // Members of other groups inside the box are skipped by the root test.
                    if (has(i, F_MEMBER) && parent[i] == root) {
                        int p = g.rawCell(i);
                        blocks++;
                        perPalette[p]++;
                        if (top < 0)
                            top = i;
                        mx0 = Math.min(mx0, x);
                        my0 = Math.min(my0, y);
                        mz0 = Math.min(mz0, z);
                        mx1 = Math.max(mx1, x);
                        my1 = Math.max(my1, y);
                        mz1 = Math.max(mz1, z);
                        // Count member doors, only from the lower half (skip upper companions).
                        if (pDoor[p] && (y == 0 || !doorAt(i - strideY)))
                            doors++;
                        if (pGlass[p])
                            glass.set(i);
                    } else if (top >= 0 && has(i, F_OPEN))
                        openBelow = true; // a real ceiling gap, not mere vertical distance
                }
                // A column counts toward footprint when it holds any member, and as covered when
                // it also has open space under its top member, whose id is then tallied as a roof
                // material.
                if (top >= 0) {
                    footprint++;
                    if (openBelow) {
                        covered++;
                        roofTops.merge(pId[g.rawCell(top)], 1, Integer::sum);
                    }
                }
            }

        // Sizes come from member bounds, which may exceed the signal box by the padding. Example
        // for the flat test below: a full 5x5 slab has footprint 25 and passes, while a 1x30 line
        // has 30 < 90 and is dropped.
        int w = mx1 - mx0 + 1, h = my1 - my0 + 1, l = mz1 - mz0 + 1;
        // A single-layer result needs at least 25 footprint cells and three times its longer side.
        if (h == 1 && (footprint < 25 || footprint < 3 * Math.max(w, l)))
            return null;

        Map<String, Integer> byId = new HashMap<>();
        // Several palette entries sharing one stripped id are summed into one material.
        for (int p = 0; p < perPalette.length; p++)
            if (perPalette[p] > 0)
                byId.merge(pId[p], perPalette[p], Integer::sum);
        // Materials: the most common non-decor blocks.
        List<Map.Entry<String, Integer>> sorted = Palettes.sortDesc(byId);
        Map<String, Integer> materials = new LinkedHashMap<>();
        // Entries are taken in the order Palettes.sortDesc returns, and decor roles are skipped
        // until MATERIALS_TOP are kept.
        for (Map.Entry<String, Integer> e : sorted) {
            if (materials.size() == MATERIALS_TOP)
                break;
            if (BlockClassifier.role(e.getKey()) == BlockClassifier.Role.DECOR)
                continue;
            materials.put(e.getKey(), e.getValue());
        }
        if (materials.isEmpty())
            return null; // nothing but decor
        // Actual cover (>= 30% of footprint), not mere standing height, and big enough to be a roof.
        boolean hasRoof = covered >= 4 && covered * 10 >= footprint * 3;
        // Example: footprint 20 needs 6 covered columns, since 6*10 >= 20*3. roofTops is non-empty
        // whenever hasRoof holds, because covered is at least 4, so get(0) has an entry.
        String roof = hasRoof ? Palettes.sortDesc(roofTops).get(0).getKey() : null;
        Palettes.Style style = Palettes.style(byId, roof);
        // A group with no style from Palettes is dropped.
        if (style == null)
            return null;

        List<String> tags = new ArrayList<>();
        // A wall is roofless, at least two high and five long, and either at most two cells
        // thick or with a footprint no larger than twice the sum of its sides.
        int span = Math.max(w, l);
        // Example: a roofless run 10 long, 1 thick and 3 high is a wall; so is a roofless 6x6 ring
        // with footprint 20, since 20 <= 24.
        boolean wall = !hasRoof && h >= 2 && span >= 5 && (Math.min(w, l) <= 2 || footprint <= 2 * (w + l));
        // Height must be at least 1.5 times the longer side: h=9 with span 6 gives 18 >= 18.
        if (h >= 6 && h * 2 >= span * 3)
            tags.add("tower");
        // Example: span 20, height 4 and footprint 60 is wide.
        if (!wall && span >= 2 * h && footprint >= 50)
            tags.add("wide");
        if (wall)
            tags.add("wall");
        if (hasRoof)
            tags.add("has_roof");
        if (h == 1)
            tags.add("flat");
        // Only the sides and top of the grid count here; touching the bottom face does not.
        if (mx0 == 0 || mz0 == 0 || mx1 == sx - 1 || mz1 == sz - 1 || my1 == sy - 1)
            tags.add("clipped");

        // Grid-local minima are shifted by the area's minimum corner to give world coordinates.
        AreaBounds b = g.bounds();
        // blocks counts every member, box[0] only signal members.
        return new Structure(b.minX() + mx0, b.minY() + my0, b.minZ() + mz0, w, h, l,
                blocks, box[0], footprint, materials, style, doors, windows(glass), List.copyOf(tags));
    }

    private boolean doorAt(int i) {
        int p = g.rawCell(i);
        // A cell without a palette entry is never a door.
        return p != -1 && pDoor[p];
    }

    /** 6-connected pane clusters within the analysed member's glass. */
    private int windows(BitSet glass) {
        // Iterative depth-first search with Ints as an explicit stack, whose size is reset per
        // cluster; each 6-connected group of glass counts as one window.
        int count = 0;
        BitSet seen = new BitSet();
        Ints stack = new Ints();
        for (int i = glass.nextSetBit(0); i >= 0; i = glass.nextSetBit(i + 1)) {
            if (seen.get(i))
                continue;
            count++;
            stack.size = 0;
            stack.add(i);
            seen.set(i);
            while (stack.size > 0) {
                int c = stack.data[--stack.size];
                int x = x(c), y = y(c), z = z(c);
                for (int t = 0; t < 6; t++) {
                    // The face check runs for every cell, since glass may lie on any face of the
                    // grid.
                    if (off6(t, x, y, z))
                        continue;
                    int j = c + n6[t];
                    if (glass.get(j) && !seen.get(j)) {
                        seen.set(j);
                        stack.add(j);
                    }
                }
            }
        }
        return count;
    }
}
