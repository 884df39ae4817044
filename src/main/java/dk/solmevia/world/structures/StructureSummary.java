package dk.solmevia.world.structures;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Attaches a size-limited list of structures to a summary. Every entry starts in full form
 * (footprint, style, materials); while the array exceeds the byte budget, entries from the tail are
 * first reduced to a compact form (bounds/size/blocks/primary/tags), then dropped and counted in
 * {@code structures_omitted}. The budget is what is left of {@link #TOTAL_TARGET_BYTES} after the
 * summary built so far, clamped between {@link #MIN_BYTES} and {@link #MAX_BYTES}.
 */
public final class StructureSummary {

    public static final int MAX_ENTRIES = 8;
    /**
     * Example: a 1800-byte summary leaves 2500 - 1800 - 38 = 662 bytes of budget, while a 300-byte
     * one would give 2162, clamped to this 800.
     */
    public static final int MAX_BYTES = 800;
    /** Target size in bytes of the whole summary, structures included. */
    public static final int TOTAL_TARGET_BYTES = 2500;
    /** Lowest budget the structures array gets, however large the rest of the summary is. */
    public static final int MIN_BYTES = 200;
    /** Bytes of the structures key and the omitted count that are added around the array. */
    private static final int OVERHEAD = ",\"structures\":".length() + ",\"structures_omitted\":99".length();

    private StructureSummary() {}

    /** {@code summary} is the summary built so far, without structures; its size sets the budget. */
    public static void attach(JsonObject summary, List<Structure> structures) {
        // The budget is what remains under the total target once the existing summary is counted.
        int budget = Math.max(MIN_BYTES, Math.min(MAX_BYTES, TOTAL_TARGET_BYTES - bytes(summary) - OVERHEAD));
        List<Structure> list = structures.subList(0, Math.min(MAX_ENTRIES, structures.size()));
        // The first entries keep their full form longest; the tail goes compact, then gets dropped.
        List<Boolean> full = new ArrayList<>();
        list.forEach(s -> full.add(true));
        // Entries past MAX_ENTRIES count as omitted before any budget check.
        int omitted = structures.size() - list.size();
        JsonArray arr = build(list, full);

        // Compacts from the tail down to index 1, rebuilding after each step; the first entry
        // stays full here, so it is the last to lose detail.
        for (int k = full.size() - 1; k >= 1 && bytes(arr) > budget; k--) {
            full.set(k, false);
            arr = build(list, full);
        }
        // Drops tail entries only once all but the first are compact, and always keeps at least
        // one.
        while (list.size() > 1 && bytes(arr) > budget) {
            list = list.subList(0, list.size() - 1);
            full.remove(full.size() - 1);
            omitted++;
            arr = build(list, full);
        }
        // Reached only when a single entry remains and is still too large; it is compacted before
        // being dropped.
        if (!full.isEmpty() && bytes(arr) > budget) {
            full.set(0, false);
            arr = build(list, full);
        }
        // Can empty the array entirely, so the summary gets an empty structures array and every
        // structure counts as omitted.
        while (!list.isEmpty() && bytes(arr) > budget) {
            list = list.subList(0, list.size() - 1);
            full.remove(full.size() - 1);
            omitted++;
            arr = build(list, full);
        }
        summary.add("structures", arr);
        if (omitted > 0) {
            summary.addProperty("structures_omitted", omitted);
        }
    }

    private static JsonArray build(List<Structure> list, List<Boolean> full) {
        JsonArray arr = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            // list and full must stay the same length and index-aligned, which is why every drop
            // removes from both.
            arr.add(full.get(i) ? full(list.get(i)) : compact(list.get(i)));
        }
        return arr;
    }

    static JsonObject full(Structure s) {
        JsonObject o = head(s);
        o.addProperty("footprint", s.footprint());
        JsonObject style = new JsonObject();
        style.addProperty("primary", s.style().primary());
        if (s.style().secondary() != null) {
            style.addProperty("secondary", s.style().secondary());
        }
        if (s.style().accent() != null) {
            style.addProperty("accent", s.style().accent());
        }
        if (s.style().roof() != null) {
            style.addProperty("roof", s.style().roof());
        }
        o.add("style", style);
        JsonObject mats = new JsonObject();
        for (Map.Entry<String, Integer> e : s.materials().entrySet()) {
            mats.addProperty(e.getKey(), e.getValue());
        }
        o.add("materials", mats);
        // Zero or negative counts are left out.
        if (s.doors() > 0) {
            o.addProperty("doors", s.doors());
        }
        if (s.windows() > 0) {
            o.addProperty("windows", s.windows());
        }
        tags(o, s);
        return o;
    }

    static JsonObject compact(Structure s) {
        JsonObject o = head(s);
        o.addProperty("primary", s.style().primary());
        tags(o, s);
        return o;
    }

    private static JsonObject head(Structure s) {
        JsonObject o = new JsonObject();
        o.add("min", triple(s.minX(), s.minY(), s.minZ()));
        o.add("size", triple(s.sizeX(), s.sizeY(), s.sizeZ()));
        o.addProperty("blocks", s.blocks());
        return o;
    }

    private static void tags(JsonObject o, Structure s) {
        if (!s.tags().isEmpty()) {
            JsonArray t = new JsonArray();
            s.tags().forEach(t::add);
            o.add("tags", t);
        }
    }

    private static JsonArray triple(int a, int b, int c) {
        JsonArray arr = new JsonArray();
        arr.add(a);
        arr.add(b);
        arr.add(c);
        return arr;
    }

    /**
     * Counts UTF-8 bytes of the JSON text, so non-ASCII names or tags weigh more than their
     * character count.
     */
    static int bytes(JsonElement e) {
        return e.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
