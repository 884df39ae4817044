package dk.solmevia.observe;

import dk.solmevia.world.AreaBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Tallies observed block changes and entity movements inside a box. No Minecraft
 * classes, so it can be unit-tested.
 * <ul>
 *   <li>entity tracking: items/mobs seen → collected / died / gone / left the box</li>
 *   <li>cell timelines: change counts and first/last change times per cell</li>
 *   <li>components: scanned machine blocks with their initial active state</li>
 * </ul>
 */
public final class Observation {

    public static final int BUCKETS = 12;
    /** Cap on tracked cells. */
    static final int MAX_CELLS_TRACKED = 8_192;
    /** Cap on cells registered as components by the scan. */
    static final int MAX_COMPONENTS = 2_048;
    /** Cap on tracked hopper positions. */
    static final int MAX_HOPPERS = 1_024;
    /** Ceiling on simultaneously tracked items, and likewise mobs. Overflow is flagged. */
    static final int MAX_TRACKED_ENTITIES = 4_096;
    /** Cap on distinct keys in a tally map, {@code other} included. */
    static final int MAX_KEYS = 12;
    static final String OTHER = "other";
    /** Horizontal distance from a hopper's column within which a vanished item counts as collected. */
    static final double HOPPER_REACH = 0.75;
    /** Reach of a hopper minecart. */
    static final double MINECART_REACH = 1.5;
    /** Two items of the same type this near may have merged. */
    static final double MERGE_REACH = 1.5;
    /** Vanishing this close to a player with no collector nearby is a pickup. */
    static final double PLAYER_REACH = 2.5;
    /** Items younger than this don't enter the loose-item count. */
    static final int LOOSE_TICKS = 200;

    // Optional namespace, then a lowercase path; anything else is tallied as "other".
    private static final Pattern ID =
            Pattern.compile("([a-z0-9_.-]{1,32}:)?[a-z0-9_./-]{1,64}");

    /** Machine blocks whose position matters. */
    static final Set<String> COMPONENTS = Set.of(
            "piston", "sticky_piston", "observer", "redstone_lamp", "dispenser", "dropper",
            "hopper", "redstone_wire", "repeater", "comparator", "redstone_torch",
            "redstone_wall_torch", "crafter", "note_block", "target", "lever", "daylight_detector");
    /** Components whose own state change counts as contraption movement. */
    static final Set<String> MOVERS = Set.of(
            "piston", "sticky_piston", "observer", "dispenser", "dropper", "crafter", "redstone_lamp");
    /** Air variants: a change to these keeps the previous block as the cell's kind. */
    private static final Set<String> AIR =
            Set.of("air", "cave_air", "void_air");

    public record EntitySample(int id, boolean item, String type, int count,
            double x, double y, double z, boolean dying) {}

    public record Point(double x, double y, double z) {}

    static final class Cell {
        final int x, y, z;
        String kind;
        int changes;
        long first = -1, last = -1;
        /** Active state at the first scan, once known. */
        @Nullable Boolean initialActive;
        boolean component;

        Cell(int x, int y, int z, String kind) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.kind = kind;
        }
    }

    /** Counts for one time slice of the observation. */
    static final class Bucket {
        final Map<String, Integer> items = new LinkedHashMap<>();
        final Map<String, Integer> mobs = new LinkedHashMap<>();
        final Map<String, Integer> changes = new LinkedHashMap<>();
        int collected;
        int deaths;
    }

    private record TrackedItem(String type, int count,
            double x, double y, double z, long firstSeen) {}

    private record TrackedMob(String type, boolean dying) {}

    private final AreaBounds box;
    private final long expectedTicks;
    private final Bucket[] buckets = new Bucket[BUCKETS];

    private long start = Long.MIN_VALUE, now;

    private final Map<Long, Cell> cells = new HashMap<>();
    private int components;
    private final Set<Long> hoppers = new HashSet<>();

    // Entities currently alive inside the region (current sample).
    private final Map<Integer, TrackedItem> items = new HashMap<>();
    private final Map<Integer, TrackedMob> mobs = new HashMap<>();
    private boolean entityCap;

    // Tallies (whole observation).
    int blockChanges;
    final Map<String, Integer> changesByKind = new LinkedHashMap<>();
    final Map<String, Integer> itemsIn = new LinkedHashMap<>();
    final Map<String, Integer> collected = new LinkedHashMap<>();
    int itemsOutOfBox, itemsVanishedOther, itemsPickedByPlayer, itemsUnseenAway;
    final Map<String, Integer> mobsSeen = new LinkedHashMap<>();
    int mobsDied, mobsGone, mobsLeftBox;
    int maxCramming, samples;

    public Observation(AreaBounds box, int seconds) {
        this.box = box;
        // 20 ticks per second. The multiply is done in long to avoid int overflow. The floor of 1
        // keeps the divisions in index() and bucketTicks() safe when seconds is 0 or negative.
        this.expectedTicks = Math.max(1L, seconds * 20L);
        for (int i = 0; i < BUCKETS; i++) buckets[i] = new Bucket();
    }

    public void start(long gameTime) {
        this.start = gameTime;
        this.now = gameTime;
    }

    public boolean started() {
        return start != Long.MIN_VALUE;
    }

    public AreaBounds box() {
        return box;
    }

    public long ticks() {
        return started() ? Math.max(0, now - start) : 0;
    }

    /** Clamp an id to something safe to key on; drops the {@code minecraft:} namespace. */
    public static String cleanId(@Nullable String id) {
        // Null, overlong and non-matching ids all become "other". Uppercase fails the pattern, so
        // "Stone" becomes "other", while "minecraft:stone" becomes "stone".
        if (id == null || id.length() > 100 || !ID.matcher(id).matches()) return OTHER;
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    /** A block seen by the region scan: records hoppers and registers component cells. */
    public void scanCell(int x, int y, int z, String blockId, boolean active) {
        String id = cleanId(blockId);
        long key = pack(x, y, z);
        // Hoppers are recorded even when the component cap is full. Once MAX_HOPPERS is reached,
        // new hoppers are dropped without notice.
        if (id.equals("hopper") && hoppers.size() < MAX_HOPPERS) hoppers.add(key);
        if (!COMPONENTS.contains(id) || components >= MAX_COMPONENTS) return;
        Cell c = cells.get(key);
        if (c == null) {
            if (cells.size() >= MAX_CELLS_TRACKED) return;
            c = new Cell(x, y, z, id);
            // initialActive is set only when the scan creates the cell. A cell first created by
            // blockChanged keeps it null.
            c.initialActive = active;
            cells.put(key, c);
        }
        if (!c.component) {
            c.component = true;
            components++;
        }
    }

    /** A block change; ignored before start and outside the box. */
    public void blockChanged(int x, int y, int z, String beforeId, String afterId, long gameTime) {
        if (!started() || !inBox(x, y, z)) return;
        // now never moves backwards, even when events arrive out of order.
        now = Math.max(now, gameTime);
        String before = cleanId(beforeId);
        String after = cleanId(afterId);
        // A removal is tallied under the block that was removed. Example: stone to air counts as
        // "stone".
        String kind = AIR.contains(after) ? before : after;

        long key = pack(x, y, z);
        // The hopper set follows placements and removals, so nearHopper sees the current layout.
        if (after.equals("hopper")) {
            if (hoppers.size() < MAX_HOPPERS) hoppers.add(key);
        } else if (before.equals("hopper")) {
            hoppers.remove(key);
        }

        // These totals are counted before the cell cap check, so they include changes at cells
        // that are not tracked.
        blockChanges++;
        add(changesByKind, kind, 1);
        add(bucket(gameTime).changes, kind, 1);

        long t = gameTime - start;
        Cell c = cells.get(key);
        if (c == null) {
            if (cells.size() >= MAX_CELLS_TRACKED) return;
            c = new Cell(x, y, z, kind);
            cells.put(key, c);
        }
        if (!AIR.contains(kind)) c.kind = kind;
        c.changes++;
        // first is set once, at the first change. Both times are ticks since start.
        if (c.first < 0) c.first = t;
        c.last = t;
    }

    /**
     * One entity sample. Tracked entities missing from {@code inBox} are classified by why
     * they left. {@code exists} reports whether a tracked id still exists anywhere loaded.
     */
    public void sample(long gameTime, List<EntitySample> inBox, List<Point> collectors,
            IntPredicate exists, double px, double py, double pz, boolean away) {
        if (!started()) return;
        now = Math.max(now, gameTime);
        samples++;
        Bucket b = bucket(gameTime);
        Set<Integer> seen = new HashSet<>();
        Map<Integer, Integer> grew = new HashMap<>();
        Map<Long, Integer> perCell = new HashMap<>();

        for (EntitySample e : inBox) {
            seen.add(e.id());
            String type = cleanId(e.type());
            if (e.item()) {
                TrackedItem old = items.get(e.id());
                // Negative counts are clamped to 0.
                int count = Math.max(0, e.count());
                if (old == null) {
                    // A new arrival over the ceiling is not tracked at all. Its id stays unknown,
                    // so it is retried on every sample.
                    if (items.size() >= MAX_TRACKED_ENTITIES) {
                        entityCap = true;
                        continue;
                    }
                    add(itemsIn, type, count);
                    add(b.items, type, count);
                    items.put(e.id(), new TrackedItem(type, count, e.x(), e.y(), e.z(), gameTime));
                } else {
                    // This growth lets merged() explain a neighbouring stack that vanished in the
                    // same sample.
                    if (count > old.count()) grew.put(e.id(), count - old.count());
                    // Type and firstSeen are kept from first sight. Only count and position are
                    // updated.
                    items.put(e.id(), new TrackedItem(old.type(), count, e.x(), e.y(), e.z(), old.firstSeen()));
                }
            } else {
                TrackedMob old = mobs.get(e.id());
                if (old == null) {
                    if (mobs.size() >= MAX_TRACKED_ENTITIES) {
                        entityCap = true;
                        continue;
                    }
                    add(mobsSeen, type, 1);
                    add(b.mobs, type, 1);
                    mobs.put(e.id(), new TrackedMob(type, e.dying()));
                } else if (e.dying() && !old.dying()) {
                    mobs.put(e.id(), new TrackedMob(old.type(), true));
                }
                // Crowding is counted per block cell, using floor so negatives land in the right
                // cell. Mobs skipped by the cap do not count.
                long cell = pack((int) Math.floor(e.x()), (int) Math.floor(e.y()), (int) Math.floor(e.z()));
                maxCramming = Math.max(maxCramming, perCell.merge(cell, 1, Integer::sum));
            }
        }

        // Tracked items no longer in the box: judge why they left.
        var it = items.entrySet().iterator();
        // The order of the checks below decides the tally. Existence comes first, then away, then
        // collectors, then merge, then player reach. Whatever is left counts as vanished.
        while (it.hasNext()) {
            var en = it.next();
            if (seen.contains(en.getKey())) continue;
            TrackedItem t = en.getValue();
            it.remove();
            if (exists.test(en.getKey())) {
                // Still loaded elsewhere: it left the box.
                itemsOutOfBox += t.count();
            } else if (away) {
                // Not watched when it disappeared.
                itemsUnseenAway += t.count();
            } else if (nearHopper(t) || nearCollector(t, collectors)) {
                add(collected, t.type(), t.count());
                b.collected += t.count();
            } else if (merged(t, grew)) {
                // Merged into another stack: not a loss.
            } else if (dist(t.x(), t.y(), t.z(), px, py, pz) <= PLAYER_REACH) {
                itemsPickedByPlayer += t.count();
            } else {
                itemsVanishedOther += t.count();
            }
        }
        var mt = mobs.entrySet().iterator();
        while (mt.hasNext()) {
            var en = mt.next();
            if (seen.contains(en.getKey())) continue;
            TrackedMob m = en.getValue();
            mt.remove();
            // A dying mob counts as died even while away. A mob that is not dying and vanishes
            // while away is dropped without being counted.
            if (exists.test(en.getKey())) {
                mobsLeftBox++;
            } else if (m.dying()) {
                mobsDied++;
                b.deaths++;
            } else if (!away) {
                // Only a disappearance seen while watching counts.
                mobsGone++;
            }
        }
    }

    /** Is there a hopper up to three blocks below whose column lies within reach of the item? */
    private boolean nearHopper(TrackedItem t) {
        // This checks a 3x3 ring of columns and four levels, from the item's own block down three.
        int fx = (int) Math.floor(t.x()), fz = (int) Math.floor(t.z());
        int fy = (int) Math.floor(t.y());
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            for (int dy = 0; dy <= 3; dy++) {
                int hx = fx + dx, hz = fz + dz, hy = fy - dy;
                if (!hoppers.contains(pack(hx, hy, hz))) continue;
                // Horizontal distance from the item to the nearest point of the hopper's column.
                double cx = Math.max(hx, Math.min(hx + 1, t.x()));
                // The item's position is clamped to the hopper's 1x1 column. Example: an item at x
                // 5.2 with a hopper at hx 6 gives cx 6, a distance of 0.8, which is out of reach.
                // An item above the column is at distance 0.
                double cz = Math.max(hz, Math.min(hz + 1, t.z()));
                if (Math.hypot(t.x() - cx, t.z() - cz) <= HOPPER_REACH) return true;
            }
        }
        return false;
    }

    private static boolean nearCollector(TrackedItem t, List<Point> collectors) {
        for (Point p : collectors)
            if (dist(t.x(), t.y(), t.z(), p.x(), p.y(), p.z()) <= MERGE_REACH) return true;
        return false;
    }

    /**
     * A tracked item of the same type nearby grew this sample → the two merged, so the
     * vanished id isn't a loss.
     */
    private boolean merged(TrackedItem t, Map<Integer, Integer> grew) {
        // Only stacks that grew in this sample and are still tracked can absorb a vanished one.
        for (var g : grew.entrySet()) {
            TrackedItem o = items.get(g.getKey());
            if (o != null && o.type().equals(t.type())
                    && dist(t.x(), t.y(), t.z(), o.x(), o.y(), o.z()) <= MERGE_REACH) return true;
        }
        return false;
    }

    /** Item count of stacks tracked for at least {@link #LOOSE_TICKS}. */
    int looseItems() {
        int n = 0;
        // 200 ticks is 10 seconds at 20 ticks per second, measured against the latest time seen.
        for (TrackedItem t : items.values()) if (now - t.firstSeen() >= LOOSE_TICKS) n += t.count();
        return n;
    }

    int itemsAlive() {
        int n = 0;
        for (TrackedItem t : items.values()) n += t.count();
        return n;
    }

    int mobsAlive() {
        return mobs.size();
    }

    /** Items counted on first sight inside the region. */
    int totalItemsIn() {
        return sum(itemsIn);
    }

    /** Distinct mobs seen inside the region, including those already there at the start. */
    int totalMobsSeen() {
        return sum(mobsSeen);
    }

    /**
     * Some entity arrivals went uncounted because the tracking ceiling was full, so
     * the counters above are a floor.
     */
    boolean entityCapHit() {
        return entityCap;
    }

    long start() {
        return start;
    }

    /** Buckets from the start up to the latest time seen. */
    List<Bucket> bucketsSoFar() {
        // The Bucket objects are the live ones, not copies. Before start, only the first bucket is
        // returned.
        int last = started() ? index(now) : 0;
        List<Bucket> out = new ArrayList<>();
        for (int i = 0; i <= last; i++) out.add(buckets[i]);
        return out;
    }

    long bucketTicks() {
        // Example: 60 seconds gives 1200 ticks and 100 ticks per bucket. Fewer than 12 expected
        // ticks gives 1.
        return Math.max(1, expectedTicks / BUCKETS);
    }

    List<Cell> cells() {
        return new ArrayList<>(cells.values());
    }

    // ---- bucketing & tallies --------------------------------------------

    private Bucket bucket(long gameTime) {
        return buckets[index(gameTime)];
    }

    private int index(long gameTime) {
        long t = Math.max(0, gameTime - start);
        // Example: with 1200 expected ticks, t = 250 gives 250 * 12 / 1200 = 2. Times past the end
        // fall into the last bucket, and times before start fall into bucket 0.
        return (int) Math.min(BUCKETS - 1, t * BUCKETS / expectedTicks);
    }

    private boolean inBox(int x, int y, int z) {
        return x >= box.minX() && x <= box.maxX()
                && y >= box.minY() && y <= box.maxY()
                && z >= box.minZ() && z <= box.maxZ();
    }

    /** Fold into a bounded map: past {@link #MAX_KEYS} distinct ids → {@code other}. */
    static void add(Map<String, Integer> m, String key, int n) {
        if (n == 0) return;
        // Once 11 distinct keys exist, new keys go to "other", leaving the 12th slot for it. Zero
        // amounts are skipped, so no key is ever added with 0.
        String k = !m.containsKey(key) && m.size() >= MAX_KEYS - 1 && !key.equals(OTHER)
                ? OTHER : key;
        m.merge(k, n, Integer::sum);
    }

    static int sum(Map<String, Integer> m) {
        int n = 0;
        for (int v : m.values()) n += v;
        return n;
    }

    private static double dist(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx, dy = ay - by, dz = az - bz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Pack three coordinates into one key. 26/26/12 bits. */
    static long pack(int x, int y, int z) {
        // x and z keep their low 26 bits and y its low 12, in two's complement, so negative values
        // pack too. y is unique only within -2048..2047. Coordinates 2^26 apart, or y values 4096
        // apart, share a key.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (y & 0xFFF);
    }
}
