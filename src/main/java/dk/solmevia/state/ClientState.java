/*
 * Holds one snapshot of the client's world, dimension, game mode, optional ghost and optional
 * build list, and turns it into a Gson object with snake_case keys. The nested Ghost and Build
 * records carry placement data. Their shorter constructors fill the trailing nullable fields with
 * null, so toJson leaves those keys out. splitContext turns a "world|dimension" key into the two
 * halves the main record needs. toJson writes each optional field only when it is present, and it
 * writes the requested and swap origins only as a pair.
 */
package dk.solmevia.state;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

public record ClientState(
        String worldId,
        String dimension,
        String gameMode,
        @Nullable Ghost ghost,
        // Every loaded build; null leaves the "builds" key out of the message.
        @Nullable List<Build> builds) {

    /** The ghost's build identity, shown version and world placement. */
    public record Ghost(String buildId, int version, int versionsTotal,
                        BlockPos origin, Rotation rotation, Mirror mirror,
                        String name,
                        @Nullable Integer placedVersion,
                        @Nullable BlockPos requestedOrigin, @Nullable BlockPos swapOrigin) {

        /**
         * Fills placedVersion, requestedOrigin and swapOrigin with null, so none of those keys
         * reach the JSON.
         */
        public Ghost(String buildId, int version, int versionsTotal, BlockPos origin, Rotation rotation, Mirror mirror,
                     String name) {
            this(buildId, version, versionsTotal, origin, rotation, mirror, name, null, null, null);
        }

        public Ghost(String buildId, int version, int versionsTotal, BlockPos origin, Rotation rotation, Mirror mirror,
                     String name, @Nullable Integer placedVersion) {
            this(buildId, version, versionsTotal, origin, rotation, mirror, name, placedVersion, null, null);
        }

        /**
         * Copies every other field unchanged into a new record, because records cannot be modified
         * in place.
         */
        public Ghost withPlacedVersion(@Nullable Integer placed) {
            return new Ghost(buildId, version, versionsTotal, origin, rotation, mirror, name, placed, requestedOrigin,
                    swapOrigin);
        }
    }

    /** One loaded build and its transform. Origin is null for a build with no live ghost. */
    public record Build(String buildId, String name, int version, int versionsTotal,
                        @Nullable BlockPos origin, Rotation rotation, Mirror mirror,
                        @Nullable Integer placedVersion, boolean active, @Nullable String buildKey,
                        @Nullable BlockPos requestedOrigin, @Nullable BlockPos swapOrigin) {

        /**
         * Leaves requestedOrigin and swapOrigin null, so this build's entry never carries either
         * origin key.
         */
        public Build(String buildId, String name, int version, int versionsTotal, @Nullable BlockPos origin,
                     Rotation rotation, Mirror mirror, @Nullable Integer placedVersion, boolean active,
                     @Nullable String buildKey) {
            this(buildId, name, version, versionsTotal, origin, rotation, mirror, placedVersion, active, buildKey, null,
                    null);
        }
    }

    /** The two halves of a "<worldId>|<dimension>" context key. */
    public record WorldAndDimension(String worldId, String dimension) {}

    /** Splits the context key on its last '|' into world and dimension; null when the key is not a well-formed "world|dimension" pair. */
    public static @Nullable WorldAndDimension splitContext(@Nullable String contextKey) {
        if (contextKey == null) return null;
        // Splitting on the last bar lets the world id itself contain '|': "a|b|overworld" gives
        // world "a|b" and dimension "overworld".
        int bar = contextKey.lastIndexOf('|');
        // A bar of -1 (no bar) or 0 ("|end") means there is no world, and a bar as the final
        // character ("world|") means there is no dimension; each of these gives null.
        if (bar <= 0 || bar == contextKey.length() - 1) return null;
        return new WorldAndDimension(contextKey.substring(0, bar), contextKey.substring(bar + 1));
    }

    public ClientState(String worldId, String dimension, String gameMode, @Nullable Ghost ghost) {
        // With builds left null, the message carries no "builds" key at all.
        this(worldId, dimension, gameMode, ghost, null);
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("world_id", worldId);
        o.addProperty("dimension", dimension);
        o.addProperty("game_mode", gameMode);
        if (ghost != null) {
            JsonObject g = new JsonObject();
            g.addProperty("build_id", ghost.buildId());
            g.addProperty("version", ghost.version());
            g.addProperty("versions_total", ghost.versionsTotal());
            g.add("origin", xyz(ghost.origin()));
            g.addProperty("rotation", rotationName(ghost.rotation()));
            g.addProperty("mirror", mirrorName(ghost.mirror()));
            g.addProperty("name", ghost.name());
            if (ghost.placedVersion() != null) g.addProperty("placed_version", ghost.placedVersion());
            // If either origin is null, neither key is written, so a reader never sees one without
            // the other.
            if (ghost.requestedOrigin() != null && ghost.swapOrigin() != null) {
                g.add("requested_origin", xyz(ghost.requestedOrigin()));
                g.add("swap_origin", xyz(ghost.swapOrigin()));
            }
            o.add("ghost", g);
        }
        if (builds != null) {
            JsonArray arr = new JsonArray();
            for (Build b : builds) {
                JsonObject e = new JsonObject();
                e.addProperty("build_id", b.buildId());
                e.addProperty("name", b.name());
                e.addProperty("version", b.version());
                e.addProperty("versions_total", b.versionsTotal());
                // Rotation and mirror are written only alongside an origin, so a build with no
                // live ghost sends just its identity, versions, active flag and optional key.
                if (b.origin() != null) {
                    e.add("origin", xyz(b.origin()));
                    e.addProperty("rotation", rotationName(b.rotation()));
                    e.addProperty("mirror", mirrorName(b.mirror()));
                    if (b.requestedOrigin() != null && b.swapOrigin() != null) {
                        e.add("requested_origin", xyz(b.requestedOrigin()));
                        e.add("swap_origin", xyz(b.swapOrigin()));
                    }
                }
                // placed_version and build_key do not depend on having an origin.
                if (b.placedVersion() != null) e.addProperty("placed_version", b.placedVersion());
                e.addProperty("active", b.active());
                if (b.buildKey() != null) e.addProperty("build_key", b.buildKey());
                arr.add(e);
            }
            o.add("builds", arr);
        }
        return o;
    }

    /**
     * Writes a block position as an object with integer x, y and z fields.
     */
    private static JsonObject xyz(BlockPos p) {
        JsonObject o = new JsonObject();
        o.addProperty("x", p.getX());
        o.addProperty("y", p.getY());
        o.addProperty("z", p.getZ());
        return o;
    }

    /**
     * Lowercases the enum constant name using Locale.ROOT, so CLOCKWISE_90 always becomes
     * "clockwise_90" whatever the default locale is.
     */
    public static String rotationName(Rotation r) { return r.name().toLowerCase(Locale.ROOT); }

    public static String mirrorName(Mirror m) { return m.name().toLowerCase(Locale.ROOT); }
}
