package dk.solmevia.markers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntConsumer;

import org.jspecify.annotations.Nullable;

/// World markers: translucent overlays drawn around blocks and boxes, tracked
/// for the current world and never saved.
///
/// Up to [#MAX_SETS] independent sets (one color + one label each). A `/mark`
/// with `add` lands beside the live sets and evicts the oldest once past
/// [#MAX_SETS] or the [#MAX_TOTAL_BOXES] budget; without `add` it replaces
/// everything. Input is a `cells` list for single blocks and a `boxes` list
/// for larger regions.
public final class Markers {

    /// Cap on loose cells a single call may mark. More are capped, not
    /// rejected; the result reports how many were dropped.
    public static final int MAX_CELLS = 512;
    /// Cap on explicit boxes per call; longer lists are rejected.
    public static final int MAX_BOXES = 32;
    /// Per-side cap on an explicit box, in blocks.
    public static final int MAX_SIDE = 128;
    /// Cap on independent sets.
    public static final int MAX_SETS = 4;
    /// Box budget across all sets. Adding past it evicts the oldest set rather
    /// than rejecting.
    public static final int MAX_TOTAL_BOXES = 544;
    /// Longest set label kept.
    public static final int MAX_LABEL_CHARS = 40;

    /// Color words the marker tools accept. Values are ARGB; `#RRGGBB` colors
    /// pass through unnamed.
    public static final Map<String, Integer> COLORS = colors();

    /// Colors uncolored marks draw from when added beside existing sets, so
    /// successive adds read as different sets. Yellow leads: a plain
    /// replacing `/mark` is yellow.
    private static final List<String> CYCLE = List.of("yellow", "cyan", "magenta", "lime");

    /// One mark group: a color, an optional label, the boxes it draws, and the
    /// block count it represents (cells + box volume).
    public record MarkerSet(long id, @Nullable String label, int color, List<MarkerBox> boxes, long blocks) {}

    /// Fill opacity steps that [#stepOpacity] moves through.
    public static final List<Integer> OPACITY_STEPS = List.of(20, 40, 60, 80, 100);
    /// Fill opacity floor and ceiling, percent.
    public static final int MIN_OPACITY = OPACITY_STEPS.getFirst();
    /**
     * Both bounds come from OPACITY_STEPS, so editing the steps moves the clamp range too.
     */
    public static final int MAX_OPACITY = OPACITY_STEPS.getLast();

    /// The live sets, oldest first. Published immutably; rebuilt only on
    /// mark/remove/clear.
    private List<MarkerSet> sets = List.of();
    /// Ids of sets the player hid, tracked beside the sets. Pruned on
    /// mark/remove/clear.
    private final Set<Long> hidden = new HashSet<>();
    /**
     * Ids only ever increase and are never reused, so a stale id can never match a newer set.
     */
    private long nextId = 1;
    /// Fill opacity percent. Outlives the sets: clearing empties marks but
    /// keeps this.
    private int opacity = 100;
    /// Fired with the new percent after each real change.
    private @Nullable IntConsumer opacityListener;
    /// Identity of the world the sets were marked in; see [#onWorld].
    private @Nullable Object world;
    /// Marks made since the last clear; picks the next cycle color for added
    /// marks.
    private int made;

    private static Map<String, Integer> colors() {
        final Map<String, Integer> m = new LinkedHashMap<>();
        m.put("yellow", 0xFFFFC21A);
        m.put("cyan", 0xFF33D6FF);
        m.put("magenta", 0xFFFF4FD8);
        m.put("lime", 0xFF7CFF4F);
        m.put("orange", 0xFFFF8A1F);
        m.put("red", 0xFFFF4D4D);
        m.put("blue", 0xFF5A8CFF);
        m.put("white", 0xFFFFFFFF);
        return Collections.unmodifiableMap(m);
    }

    /// The live sets, oldest first. Immutable snapshot — share freely.
    public List<MarkerSet> sets() {
        return sets;
    }

    /// The drawable subset: the sets the player hasn't hidden. Hiding is
    /// display-only; [#sets] still lists every set.
    public List<MarkerSet> visibleSets() {
        // Returns the shared immutable list itself when nothing is hidden, which avoids a copy.
        if (hidden.isEmpty()) {
            return sets;
        }
        final List<MarkerSet> out = new ArrayList<>();
        for (final MarkerSet s : sets) {
            if (!hidden.contains(s.id())) {
                out.add(s);
            }
        }
        return out;
    }

    public boolean isHidden(final MarkerSet s) {
        return hidden.contains(s.id());
    }

    /// Every set exists but is hidden — flips the strip's link to "Show".
    /// False with no sets.
    public boolean allHidden() {
        // A count comparison is enough because `hidden` holds only live ids. setHidden rejects
        // unknown ids, and remove, mark and clear prune the set.
        return !sets.isEmpty() && hidden.size() >= sets.size();
    }

    /// Set one set's visibility. Returns false for an unknown id.
    public boolean setHidden(final long id, final boolean hide) {
        // Rejecting unknown ids keeps `hidden` a subset of the live set ids.
        if (sets.stream().noneMatch(s -> s.id() == id)) {
            return false;
        }
        if (hide) {
            hidden.add(id);
        } else {
            hidden.remove(id);
        }
        return true;
    }

    public void toggleHidden(final long id) {
        // For an unknown id this does nothing, since setHidden refuses it.
        setHidden(id, !hidden.contains(id));
    }

    /// Hide or show every set at once — the strip's link.
    public void setAllHidden(final boolean hide) {
        // Cleared first so that showing empties the set, while hiding refills it with exactly the
        // live ids.
        hidden.clear();
        if (hide) {
            for (final MarkerSet s : sets) {
                hidden.add(s.id());
            }
        }
    }

    /// Remove the set with this id; true when it existed.
    public boolean remove(final long id) {
        // `sets` is immutable, so removal works on a copy that is then republished.
        final List<MarkerSet> keep = new ArrayList<>(sets);
        if (!keep.removeIf(s -> s.id() == id)) {
            return false;
        }
        hidden.remove(id);
        sets = List.copyOf(keep);
        return true;
    }

    /// Fill opacity percent in [[#MIN_OPACITY], [#MAX_OPACITY]], applied to the
    /// overlay's body fill and (scaled) its edges.
    public int opacity() {
        return opacity;
    }

    /// Clamp a percent into [[#MIN_OPACITY], [#MAX_OPACITY]].
    public static int clampOpacity(final int percent) {
        return Math.max(MIN_OPACITY, Math.min(MAX_OPACITY, percent));
    }

    /// Set the fill opacity (clamped). Fires the [#onOpacityChanged] listener
    /// when the value actually moves.
    public void setOpacity(final int percent) {
        final int p = clampOpacity(percent);
        // Clamping can land on the current value, for example 150 while already at 100. No
        // listener call is made then.
        if (p != opacity) {
            opacity = p;
            if (opacityListener != null) {
                opacityListener.accept(p);
            }
        }
    }

    /// Move to the next opacity step (dir +1) / previous (dir −1) from the
    /// highest step not above the current value. Clamps at the ends.
    public void stepOpacity(final int dir) {
        // Index of the highest step not above the current value. For example, at 50 this is 40, so
        // +1 gives 60 and −1 gives 20.
        int i = 0;
        for (int k = 0; k < OPACITY_STEPS.size(); k++) {
            if (OPACITY_STEPS.get(k) <= opacity) {
                i = k;
            }
        }
        setOpacity(OPACITY_STEPS.get(Math.max(0, Math.min(OPACITY_STEPS.size() - 1, i + dir))));
    }

    /// Fires with the new percent after each accepted [#setOpacity] change.
    public void onOpacityChanged(final IntConsumer l) {
        opacityListener = l;
    }

    /// The body-fill alpha (ARGB top byte) at `percent`: 64 at [#MAX_OPACITY],
    /// proportionally less below.
    public static int fillAlpha(final int percent) {
        // Float division before rounding: 20% → 12.8 → 13, 100% → 64.
        return Math.round(64 * clampOpacity(percent) / 100f);
    }

    /// The xray edge alpha at `percent` — a higher floor than the body fill
    /// ([#fillAlpha]). Range 83 (20%) .. 160 (100%).
    public static int xrayEdgeAlpha(final int percent) {
        // 20% → 160 × 0.52 = 83.2 → 83, and 100% → 160.
        return Math.round(160f * (0.4f + 0.6f * clampOpacity(percent) / 100f));
    }

    /// The standard edge alpha at `percent`: full 255 at 100%, softer below
    /// with a floor.
    public static int edgeAlpha(final int percent) {
        // 20% → 255 × 0.6 = 153, so the range is 153 to 255.
        return Math.round(255f * (0.5f + 0.5f * clampOpacity(percent) / 100f));
    }

    public boolean isEmpty() {
        return sets.isEmpty();
    }

    /// Total blocks marked across all sets.
    public long blocks() {
        // Summed as a long because box volumes can make the total exceed the int range.
        long n = 0;
        for (final MarkerSet s : sets) {
            n += s.blocks();
        }
        return n;
    }

    /// Total boxes the overlay draws across sets.
    public int boxCount() {
        int n = 0;
        for (final MarkerSet s : sets) {
            n += s.boxes().size();
        }
        return n;
    }

    /// Empty everything, including the color cycle. Returns whether anything
    /// was marked.
    public boolean clear() {
        final boolean had = !sets.isEmpty();
        sets = List.of();
        hidden.clear();
        // Resetting the counter makes the next uncolored add start again from the head of CYCLE.
        made = 0;
        return had;
    }

    /// Drop the marks when the identity of the current world changes: marks are
    /// coordinates in one world. Identity, not name.
    public void onWorld(@Nullable final Object now) {
        // Compared by reference. The field starts as null, so a first call with null does not
        // clear.
        if (now != world) {
            world = now;
            clear();
        }
    }

    /// `/mark`: a JSON object `{cells?, boxes?, color?, label?, add?}`. `cells`
    /// is a list of `[x,y,z]` integer triples (world coordinates), `boxes` a
    /// list of `[x1,y1,z1,x2,y2,z2]` corner pairs. With `add` set the new set
    /// lands beside the live ones; without it, it replaces them. `inWorld` is
    /// the current world's identity (see [#onWorld]). A call naming neither
    /// cells nor boxes clears everything. Returns the result JSON; invalid
    /// arguments throw [IllegalArgumentException].
    public JsonObject mark(final JsonObject args, final Object inWorld) {
        // The world check runs before parsing, so a world change drops the old marks even if the
        // arguments then throw.
        onWorld(inWorld);
        List<int[]> cells = new ArrayList<>();
        final int given = parseCells(args.get("cells"), cells);
        final List<MarkerBox> explicit = parseBoxes(args.get("boxes"));
        final String label = label(args.get("label"));
        final Integer color = color(args.get("color"));
        final boolean add = args.has("add") && args.get("add").isJsonPrimitive() && args.get("add").getAsBoolean();

        final JsonObject out = new JsonObject();
        // Applies even with `add` set. After dedupe, an empty `cells` list and no boxes count as
        // empty.
        if (cells.isEmpty() && explicit.isEmpty()) {
            // Empty geometry clears everything.
            final boolean had = clear();
            out.addProperty("marked", 0);
            out.addProperty("cleared", had);
            return out;
        }
        int capped = 0;
        // Capping follows dedupe, so the first 512 distinct cells are kept in input order.
        if (cells.size() > MAX_CELLS) {
            capped = cells.size() - MAX_CELLS;
            cells = new ArrayList<>(cells.subList(0, MAX_CELLS));
        }
        final List<MarkerBox> boxes = new ArrayList<>(MarkerBox.merge(cells));
        boxes.addAll(explicit);
        long blocks = cells.size();
        for (final MarkerBox b : explicit) {
            blocks += b.volume();
        }

        // Compose the would-be sets, then evict oldest down to budget: at most
        // MAX_SETS, and the sets' boxes within MAX_TOTAL_BOXES. The newest set
        // is always kept, even alone over budget.
        final List<MarkerSet> keep = add ? new ArrayList<>(sets) : new ArrayList<>();
        // A replacing mark always takes yellow. Each add takes CYCLE[made mod 4]: replace →
        // yellow, then adds give cyan, magenta, lime, then yellow again.
        final int c = color != null ? color : COLORS.get(CYCLE.get(Math.floorMod(add ? made : 0, CYCLE.size())));
        final MarkerSet set = new MarkerSet(nextId++, label, c, List.copyOf(boxes), blocks);
        keep.add(set);
        int total = 0;
        for (final MarkerSet s : keep) {
            total += s.boxes().size();
        }
        // Oldest sets are evicted first. The size guard keeps the new set even when its boxes
        // alone exceed MAX_TOTAL_BOXES.
        while (keep.size() > 1 && (keep.size() > MAX_SETS || total > MAX_TOTAL_BOXES)) {
            total -= keep.remove(0).boxes().size();
        }
        sets = List.copyOf(keep);
        // Prunes hidden ids of evicted or replaced sets. The new set starts out visible.
        final Set<Long> alive = new HashSet<>();
        for (final MarkerSet s : sets) {
            alive.add(s.id());
        }
        hidden.retainAll(alive);
        // A replace sets the counter to 1, so the next add picks cyan.
        made = add ? made + 1 : 1;

        out.addProperty("marked", blocks);
        out.addProperty("boxes", boxes.size());
        out.addProperty("color", name(c));
        // `given` counts raw entries, while cells plus capped is the distinct count. For example,
        // 600 entries with 10 repeats give 590 distinct: 512 kept, 78 capped, 10 duplicates.
        if (given > cells.size() + capped) {
            out.addProperty("duplicates", given - cells.size() - capped);
        }
        if (capped > 0) {
            out.addProperty("capped", capped);
        }
        out.addProperty("sets", sets.size());
        out.addProperty("total_marked", blocks());
        return out;
    }

    private static int parseCells(@Nullable final JsonElement v, final List<int[]> out) {
        if (v == null || v.isJsonNull()) {
            return 0;
        }
        if (!v.isJsonArray()) {
            throw new IllegalArgumentException("`cells` must be a list of [x, y, z] integer triples (world coordinates).");
        }
        final JsonArray a = v.getAsJsonArray();
        // Input-scale guard: oversized lists are rejected before parsing; moderately long ones are capped later.
        if (a.size() > MAX_CELLS * 4) {
            throw new IllegalArgumentException("`cells`: at most " + MAX_CELLS * 4 + " cells (got " + a.size() + ").");
        }
        final Set<Long> seen = new HashSet<>();
        for (int i = 0; i < a.size(); i++) {
            final int[] c = ints(a.get(i), 3);
            if (c == null || !MarkerBox.inRange(c[0], c[1], c[2])) {
                throw new IllegalArgumentException("`cells[" + i + "]` must be [x, y, z] integers inside the world.");
            }
            // Dedupes on the packed coordinate and keeps the first occurrence.
            if (seen.add(MarkerBox.pack(c[0], c[1], c[2]))) {
                out.add(c);
            }
        }
        return a.size();
    }

    private static List<MarkerBox> parseBoxes(@Nullable final JsonElement v) {
        if (v == null || v.isJsonNull()) {
            return List.of();
        }
        if (!v.isJsonArray()) {
            throw new IllegalArgumentException("`boxes` must be a list of [x1, y1, z1, x2, y2, z2] integer corners.");
        }
        final JsonArray a = v.getAsJsonArray();
        if (a.size() > MAX_BOXES) {
            throw new IllegalArgumentException("`boxes`: at most " + MAX_BOXES + " boxes (got " + a.size() + ").");
        }
        final List<MarkerBox> out = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            final int[] c = ints(a.get(i), 6);
            if (c == null || !MarkerBox.inRange(c[0], c[1], c[2]) || !MarkerBox.inRange(c[3], c[4], c[5])) {
                throw new IllegalArgumentException("`boxes[" + i + "]` must be [x1, y1, z1, x2, y2, z2] integers inside the world.");
            }
            final MarkerBox b = MarkerBox.of(c[0], c[1], c[2], c[3], c[4], c[5]);
            // Rejects any axis whose corner difference is 128 or more.
            if (b.maxX() - b.minX() >= MAX_SIDE || b.maxY() - b.minY() >= MAX_SIDE || b.maxZ() - b.minZ() >= MAX_SIDE) {
                throw new IllegalArgumentException("`boxes[" + i + "]`: each side at most " + MAX_SIDE + " blocks.");
            }
            out.add(b);
        }
        return out;
    }

    /// `n` integers from a JSON array element, or `null` if the shape or a
    /// value fails (caller names the parameter). Numbers must be whole and
    /// within int range; 64.5 is rejected.
    private static int @Nullable [] ints(final JsonElement e, final int n) {
        if (!e.isJsonArray() || e.getAsJsonArray().size() != n) {
            return null;
        }
        final int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            final JsonElement v = e.getAsJsonArray().get(i);
            if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
                return null;
            }
            final double d = v.getAsDouble();
            // Rejects fractions, NaN, infinities and magnitudes above 2147483647. That bound also
            // rejects −2147483648.
            if (d != Math.rint(d) || Math.abs(d) > 2.147483647e9) {
                return null;
            }
            out[i] = (int) d;
        }
        return out;
    }

    /// A set label as supplied: `null` when absent or blank, otherwise with
    /// `§` formatting codes stripped, control/format characters turned into
    /// spaces, whitespace collapsed, and cut to [#MAX_LABEL_CHARS] with an
    /// ellipsis. A non-string throws.
    static @Nullable String label(@Nullable final JsonElement v) {
        if (v == null || v.isJsonNull()) {
            return null;
        }
        if (!(v instanceof final JsonPrimitive p && p.isString())) {
            throw new IllegalArgumentException("`label` must be a short string.");
        }
        // § codes are removed before control characters become spaces. `.?` also drops a trailing
        // lone §.
        final String s = p.getAsString()
                .replaceAll("§.?", "")
                .replaceAll("[\\p{Cc}\\p{Cf}]", " ")
                .replaceAll("\\s+", " ")
                .strip();
        if (s.isEmpty()) {
            return null;
        }
        // 39 characters plus "…" keeps the label within 40 characters. The trailing strip can
        // shorten it further.
        return s.length() <= MAX_LABEL_CHARS ? s : s.substring(0, MAX_LABEL_CHARS - 1).stripTrailing() + "…";
    }

    /// A `color` argument as ARGB: a word from [#COLORS] or `#RRGGBB` (full
    /// opacity). Anything else throws. `null` when absent.
    static @Nullable Integer color(@Nullable final JsonElement v) {
        if (v == null || v.isJsonNull()) {
            return null;
        }
        // A non-primitive becomes "", which matches neither form and throws. Locale.ROOT makes
        // lowercasing independent of the user's locale, so "#FFAA00" is accepted.
        final String s = v.isJsonPrimitive() ? v.getAsString().strip().toLowerCase(Locale.ROOT) : "";
        final Integer named = COLORS.get(s);
        if (named != null) {
            return named;
        }
        if (s.matches("#[0-9a-f]{6}")) {
            // Forced fully opaque, like the named colors.
            return 0xFF000000 | Integer.parseInt(s.substring(1), 16);
        }
        throw new IllegalArgumentException("`color` must be one of " + String.join(", ", COLORS.keySet()) + " or #RRGGBB.");
    }

    /// Display name for an ARGB: the `COLORS` word, else `#rrggbb`.
    static String name(final int argb) {
        // A hex color equal to a named one is reported by its name.
        for (final Map.Entry<String, Integer> e : COLORS.entrySet()) {
            if (Objects.equals(e.getValue(), argb)) {
                return e.getKey();
            }
        }
        // The alpha byte is dropped.
        return String.format(Locale.ROOT, "#%06x", argb & 0xFFFFFF);
    }
}
