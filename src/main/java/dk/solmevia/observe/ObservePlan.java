package dk.solmevia.observe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.world.AreaBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The observed box, resolved from the {@code observe_area} arguments with a
 * selection fallback.
 *
 * <p>Rules: the box comes from the arguments, else the Litematica selection
 * when it suits the player's position, else a 33×25×33 box around the
 * player's pose. The box is clamped to 48 blocks per side around its centre
 * and to the world's height range. Timing is clamped too ({@code seconds}
 * 30–180, {@code sample_ticks} 5–20 and never faster than the 600-sample
 * cap). A box centre further than 64 blocks from the player is refused.</p>
 */
public record ObservePlan(AreaBounds box, int seconds, int sampleTicks,
                          String source, List<String> notes) {

    /** Per-axis side cap for the box. */
    public static final int MAX_SIDE = 48;
    public static final int MIN_SECONDS = 30;
    public static final int MAX_SECONDS = 180;
    public static final int DEFAULT_SECONDS = 120;
    public static final int MIN_SAMPLE_TICKS = 5;
    public static final int MAX_SAMPLE_TICKS = 20;
    public static final int DEFAULT_SAMPLE_TICKS = 10;
    /** Upper bound on samples per run. */
    public static final int MAX_SAMPLES = 600;
    /** A box centre must be within this of the player's pose. */
    public static final int MAX_PLAYER_DISTANCE = 64;

    /** Around-the-player box: 16 blocks out horizontally, 8 below, 16 above. */
    static final int AROUND_RADIUS = 16;
    /**
     * The around-player box is 2×16+1 = 33 blocks wide and 8+16+1 = 25 blocks high.
     */
    static final int AROUND_BELOW = 8;
    static final int AROUND_ABOVE = 16;

    public ObservePlan {
        // The notes list is copied, so later changes to the caller's list don't reach the plan.
        notes = List.copyOf(notes);
    }

    /**
     * Resolve the plan. {@code selection} is asked only when no explicit box
     * arrives.
     *
     * @param worldMinY the world's lowest block height
     * @param worldMaxY the world's highest block height
     * @throws IllegalArgumentException with the model-facing reason when an
     *         argument is not a number or the box centre is out of reach
     */
    public static ObservePlan of(JsonObject args, int px, int py, int pz,
                                 int worldMinY, int worldMaxY,
                                 Supplier<@Nullable AreaBounds> selection) {
        List<String> notes = new ArrayList<>();
        AreaBounds box = AreaBounds.fromArgs(args);
        String source = "args";
        if (box == null) {
            AreaBounds sel = null;
            // A failing or unloadable selection source falls back to the around-player box.
            try { sel = selection.get(); }
            catch (RuntimeException | LinkageError ignored) { sel = null; }
            // A selection is used only when it suits the player's position.
            if (sel != null && sel.whyNotPlayerSelection(px, pz) == null) {
                box = sel;
                source = "litematica_selection";
            } else {
                box = new AreaBounds(px - AROUND_RADIUS, py - AROUND_BELOW, pz - AROUND_RADIUS,
                        px + AROUND_RADIUS, py + AROUND_ABOVE, pz + AROUND_RADIUS);
                source = "around_player";
            }
        }
        // Sides are clamped before the height clip, so the clip can only shrink Y further.
        AreaBounds clamped = clampSides(box);
        if (!clamped.equals(box)) {
            notes.add("box clamped to " + MAX_SIDE + " blocks per side around its centre");
        }
        // Clip to the world's height range before the reach test.
        box = clamped.clampY(worldMinY, worldMaxY);

        // Reach test against the player's pose (block coordinates).
        double cx = (box.minX() + box.maxX() + 1) / 2.0 - (px + 0.5);
        double cy = (box.minY() + box.maxY() + 1) / 2.0 - (py + 0.5);
        double cz = (box.minZ() + box.maxZ() + 1) / 2.0 - (pz + 0.5);
        double d = Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (d > MAX_PLAYER_DISTANCE) {
            throw new IllegalArgumentException("The box centre is " + Math.round(d)
                    + " blocks from the player; observe_area only watches a box "
                    + "centred within " + MAX_PLAYER_DISTANCE + " blocks. Ask the player "
                    + "to go to the farm first.");
        }

        int seconds = clampInt(args.get("seconds"), "seconds", MIN_SECONDS, MAX_SECONDS,
                DEFAULT_SECONDS, notes);
        int sample = clampInt(args.get("sample_ticks"), "sample_ticks",
                MIN_SAMPLE_TICKS, MAX_SAMPLE_TICKS, DEFAULT_SAMPLE_TICKS, notes);
        // keep the run under MAX_SAMPLES sampling points
        int minForCap = (int) Math.ceil(seconds * 20.0 / MAX_SAMPLES);
        if (sample < minForCap) {
            sample = minForCap;
        }
        return new ObservePlan(box, seconds, sample, source, notes);
    }

    /** Shrink each side to at most {@link #MAX_SIDE}, keeping the centre. */
    static AreaBounds clampSides(AreaBounds b) {
        int[] x = clampSide(b.minX(), b.maxX());
        int[] y = clampSide(b.minY(), b.maxY());
        int[] z = clampSide(b.minZ(), b.maxZ());
        return new AreaBounds(x[0], y[0], z[0], x[1], y[1], z[1]);
    }

    private static int[] clampSide(int min, int max) {
        // Held as a long, so a span across the whole int range does not overflow.
        long size = (long) max - min + 1;
        if (size <= MAX_SIDE) return new int[]{min, max};
        // Keeps the middle: 0..99 (100 blocks) becomes 26..73.
        long lo = min + (size - MAX_SIDE) / 2;
        return new int[]{(int) lo, (int) (lo + MAX_SIDE - 1)};
    }

    /** Lenient number parse: absent/null uses the default, non-numbers refuse
     *  (a string "60" is not a time — surface it instead of guessing). */
    private static int clampInt(@Nullable JsonElement e, String name,
                                int min, int max, int def, List<String> notes) {
        if (e == null || e.isJsonNull()) return def;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(
                    "'" + name + "' must be a number (" + min + "-" + max + ")");
        }
        double d = e.getAsDouble();
        // NaN falls back to the default.
        if (Double.isNaN(d)) return def;
        // Clamped to the int range before rounding. So 1e12 becomes MAX_VALUE and is then clamped
        // to max with a note, while 29.6 simply rounds to 30.
        long v = Math.round(Math.max((double) Integer.MIN_VALUE,
                Math.min((double) Integer.MAX_VALUE, d)));
        // A note is added only for a value outside the range; in-range rounding is silent.
        if (v < min || v > max) {
            notes.add(name + " clamped to " + min + "-" + max);
        }
        return (int) Math.max(min, Math.min(max, v));
    }

    public int sizeX() {
        return box.sizeX();
    }

    public int sizeY() {
        return box.sizeY();
    }

    public int sizeZ() {
        return box.sizeZ();
    }
}
