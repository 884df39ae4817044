package dk.solmevia.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

/**
 * Player anchor: the block position, the exact position, view angles, facing and dimension.
 */
public record SendAnchor(
        int bx, int by, int bz,
        double x, double y, double z,
        float yaw, float pitch,
        String facing,
        String dimension) {

    /** World extent per axis - coordinates beyond it are not a place. */
    static final double MAX_COORD = 30_000_000;

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        JsonObject pos = new JsonObject();
        pos.addProperty("x", bx);
        pos.addProperty("y", by);
        pos.addProperty("z", bz);
        o.add("pos", pos);
        JsonObject exact = new JsonObject();
        // Positions are kept to 1/100, so 12.3456 becomes 12.35.
        exact.addProperty("x", round(x, 100));
        exact.addProperty("y", round(y, 100));
        exact.addProperty("z", round(z, 100));
        o.add("exact", exact);
        o.addProperty("yaw", round(yaw, 10));
        o.addProperty("pitch", round(pitch, 10));
        o.addProperty("facing", facing);
        o.addProperty("dimension", dimension);
        return o;
    }

    /**
     * The anchor rebuilt from a received message payload - unknown keys are
     * ignored. Null when the payload has no usable pos or dimension, or any
     * coordinate is malformed.
     */
    public static @Nullable SendAnchor parse(@Nullable JsonElement e) {
        if (e == null || !e.isJsonObject()) return null;
        try {
            JsonObject o = e.getAsJsonObject();
            JsonObject pos = o.getAsJsonObject("pos");
            // A missing "dimension" throws here and the catch turns it into null. A "pos" that is
            // not an object throws the same way.
            String dimension = o.get("dimension").getAsString();
            if (pos == null || dimension.isBlank()) return null;
            // Block coordinates are the floor of the payload numbers, so -0.5 gives -1. Each
            // number must pass the world bound.
            int bx = coord(pos, "x"), by = coord(pos, "y"), bz = coord(pos, "z");
            JsonObject exact = o.has("exact") && o.get("exact").isJsonObject()
                    ? o.getAsJsonObject("exact") : null;
            // Without an exact position, the block's center is used.
            double x = exact != null ? exact(exact, "x") : bx + 0.5;
            double y = exact != null ? exact(exact, "y") : by;
            double z = exact != null ? exact(exact, "z") : bz + 0.5;
            // Missing angles default to 0 and missing facing to "south". None of these are
            // range-checked.
            float yaw = o.has("yaw") ? o.get("yaw").getAsFloat() : 0f;
            float pitch = o.has("pitch") ? o.get("pitch").getAsFloat() : 0f;
            String facing = o.has("facing") ? o.get("facing").getAsString() : "south";
            return new SendAnchor(bx, by, bz, x, y, z, yaw, pitch, facing, dimension);
        } catch (RuntimeException ex) {
            // A malformed anchor is absent, never fatal.
            return null;
        }
    }

    /** The block the coordinate stands in. */
    private static int coord(JsonObject o, String key) {
        return (int) Math.floor(exact(o, key));
    }

    /** A payload coordinate that is not a number inside the world is rejected. */
    private static double exact(JsonObject o, String key) {
        double d = o.get(key).getAsDouble();
        // Rejects NaN, infinity, and anything beyond ±30,000,000. parse turns the throw into null.
        if (!Double.isFinite(d) || Math.abs(d) > MAX_COORD) {
            throw new IllegalArgumentException("'" + key + "' is outside the world");
        }
        return d;
    }

    /** Attaches an anchor to a state message, when both are there. Returns the state. */
    public static @Nullable JsonObject attach(@Nullable JsonObject state, @Nullable JsonObject anchor) {
        if (state != null && anchor != null) state.add("anchor", anchor);
        return state;
    }

    /** Rounds a reading to a fixed scale - positions to 1/100, angles to 1/10. */
    private static double round(double v, int scale) {
        // Math.round rounds halves upward: -1.25 at scale 10 gives -12.5, which becomes -12, so
        // -1.2.
        return Math.round(v * scale) / (double) scale;
    }
}
