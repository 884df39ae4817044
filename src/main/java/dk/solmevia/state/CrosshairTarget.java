/*
 * Holds one crosshair block hit and writes it as JSON: an integer position, an optional lowercased
 * face, a block id without its "minecraft:" prefix, and the distance to one decimal.
 */
package dk.solmevia.state;

import com.google.gson.JsonObject;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

public record CrosshairTarget(int x, int y, int z, @Nullable String face, @Nullable String block, double distance) {

    /** The crosshair's raycast reach. */
    public static final double MAX_DISTANCE = 128;

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        JsonObject pos = new JsonObject();
        pos.addProperty("x", x);
        pos.addProperty("y", y);
        pos.addProperty("z", z);
        o.add("pos", pos);
        if (face != null) o.addProperty("face", face.toLowerCase(Locale.ROOT));
        // Only the vanilla namespace is stripped: "minecraft:stone" becomes "stone", while
        // "mod:stone" is kept whole.
        if (block != null) o.addProperty("block", block.startsWith("minecraft:") ? block.substring("minecraft:".length()) : block);
        // NaN, infinite or negative distances leave out the key.
        if (Double.isFinite(distance) && distance >= 0) {
            // For example, 12.345 times 10 is 123.45, which rounds to 123 and gives 12.3.
            o.addProperty("distance", Math.round(distance * 10) / 10.0);
        }
        return o;
    }

    /** Attaches a crosshair-target reading to a state message, when both are there. Returns the state. */
    public static @Nullable JsonObject attach(@Nullable JsonObject state, @Nullable JsonObject target) {
        // Returns the same state so calls can chain, and a null state stays null.
        if (state != null && target != null) state.add("target", target);
        return state;
    }
}
