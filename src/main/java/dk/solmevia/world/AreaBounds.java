package dk.solmevia.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.limits.ModLimits;

import org.jspecify.annotations.Nullable;

/** An inclusive axis-aligned block box. */
public record AreaBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /** 128x128x128; above this limit an area must also fit in 60% of the heap (see {@link #requireWithinLimit()}). */
    public static final long MAX_VOLUME = 2_097_152L;

    public AreaBounds {
        // Inverted corners are refused; ofCorners accepts corners in any order.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("min must be <= max on every axis");
        }
    }

    /** Normalizes two corners given in any order into a box. */
    public static AreaBounds ofCorners(int x1, int y1, int z1, int x2, int y2, int z2) {
        return new AreaBounds(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2));
    }

    /** The default scan volume around the player. */
    public static final int DEFAULT_RADIUS = 24;
    public static final int DEFAULT_BELOW = 8;
    public static final int DEFAULT_ABOVE = 24;

    /** The default scan volume centered on a position: DEFAULT_RADIUS on X/Z, DEFAULT_BELOW..DEFAULT_ABOVE on Y. */
    public static AreaBounds around(int x, int y, int z) {
        // Example: around(0, 64, 0) spans (-24, 56, -24)..(24, 88, 24), which is 49x33x49 = 79,233
        // blocks.
        return new AreaBounds(x - DEFAULT_RADIUS, y - DEFAULT_BELOW, z - DEFAULT_RADIUS,
                x + DEFAULT_RADIUS, y + DEFAULT_ABOVE, z + DEFAULT_RADIUS);
    }

    /** How far (horizontally, in blocks) a player selection may lie from the player. */
    public static final int SELECTION_MAX_DISTANCE = 128;

    /**
     * The explicit 'min'/'max' corners of a tool call: both give a box, only one is an error, neither gives
     * null. Coordinates are floored, so 20.6 becomes 20.
     */
    public static @Nullable AreaBounds fromArgs(JsonObject args) {
        // A JSON null counts as absent.
        boolean hasMin = args.has("min") && !args.get("min").isJsonNull();
        boolean hasMax = args.has("max") && !args.get("max").isJsonNull();
        if (!hasMin && !hasMax) {
            return null;
        }
        if (!hasMin || !hasMax) {
            throw new IllegalArgumentException("give both 'min' and 'max' ({x,y,z} each), or neither");
        }
        int[] a = corner(args.get("min"), "min");
        int[] b = corner(args.get("max"), "max");
        return ofCorners(a[0], a[1], a[2], b[0], b[1], b[2]);
    }

    /** One {x,y,z} corner as block coordinates; values outside the world are refused. */
    private static int[] corner(JsonElement e, String name) {
        if (!e.isJsonObject()) {
            throw new IllegalArgumentException("'" + name + "' must be an object {x,y,z}");
        }
        JsonObject o = e.getAsJsonObject();
        int[] r = new int[3];
        String[] keys = {"x", "y", "z"};
        for (int i = 0; i < 3; i++) {
            JsonElement v = o.get(keys[i]);
            if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
                throw new IllegalArgumentException("'" + name + "." + keys[i] + "' must be a number");
            }
            double d = v.getAsDouble();
            // Checked before flooring, so the int cast below cannot overflow.
            if (Math.abs(d) > 30_000_000) {
                throw new IllegalArgumentException("'" + name + "." + keys[i] + "' is outside the world");
            }
            // floor, not truncation: -0.5 becomes -1, where a plain cast would give 0.
            r[i] = (int) Math.floor(d);
        }
        return r;
    }

    /** The same box cut to the world's vertical extent. */
    public AreaBounds clampY(int worldMinY, int worldMaxY) {
        int lo = Math.max(minY, worldMinY);
        int hi = Math.min(maxY, worldMaxY);
        // Example: a box at y 400..410 in a world of -64..319 has no overlap and is refused.
        if (lo > hi) {
            throw new IllegalArgumentException("area is entirely outside the world height ("
                    + worldMinY + ".." + worldMaxY + ")");
        }
        return new AreaBounds(minX, lo, minZ, maxX, hi, maxZ);
    }

    /**
     * Why this box cannot be taken as the player's selection, or null if it can: a single block (Litematica's
     * empty default) or a box more than SELECTION_MAX_DISTANCE blocks horizontally from the player is refused.
     */
    public @Nullable String whyNotPlayerSelection(int playerX, int playerZ) {
        // volume() is at least 1, so this only matches a single block.
        if (volume() <= 1) {
            return "it is a single block (Litematica's empty default)";
        }
        // The gap between the player and the box on each axis, 0 when the player is inside it on
        // that axis.
        int dx = Math.max(0, Math.max(minX - playerX, playerX - maxX));
        int dz = Math.max(0, Math.max(minZ - playerZ, playerZ - maxZ));
        // The larger gap counts, so a box 100 east and 100 south is still within 128.
        int d = Math.max(dx, dz);
        if (d > SELECTION_MAX_DISTANCE) {
            return "it is more than " + SELECTION_MAX_DISTANCE + " blocks from the player";
        }
        return null;
    }

    public int sizeX() {
        return maxX - minX + 1;
    }

    public int sizeY() {
        return maxY - minY + 1;
    }

    public int sizeZ() {
        return maxZ - minZ + 1;
    }

    /** Block count as a long (sizes multiply past int quickly); Long.MAX_VALUE on overflow. */
    public long volume() {
        try {
            // Each size is computed in long before multiplying. A box spanning 60,000,001 on every
            // axis exceeds even long and reports Long.MAX_VALUE.
            return Math.multiplyExact(Math.multiplyExact(
                    (long) maxX - minX + 1, (long) maxY - minY + 1), (long) maxZ - minZ + 1);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * The check before every client-side scan: the area must fit the mod's block-read limit, and when that limit
     * is above MAX_VOLUME, 8 bytes per cell must also fit in 60% of the maximum heap.
     */
    public void requireWithinLimit() {
        long max = ModLimits.current().terrainVolume();
        // Heap budget = maxMemory / 10 * 6; dividing first avoids overflow. With a 4 GiB heap that
        // is about 2.58e9 bytes, or about 322 million cells at 8 bytes each.
        if (volume() > max
                || (max > MAX_VOLUME && volume() * 8L > Runtime.getRuntime().maxMemory() / 10 * 6)) {
            throw new IllegalArgumentException("area too large: " + sizeX() + "x" + sizeY() + "x" + sizeZ()
                    + " = " + volume() + " blocks; the limit is " + max
                    + (max == MAX_VOLUME ? " (128x128x128)" : "")
                    + ". Read a smaller box or split it into several reads.");
        }
    }

    /** The same box moved by a block displacement. */
    public AreaBounds offset(int dx, int dy, int dz) {
        return new AreaBounds(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /** Whether {@code inner} lies completely inside this box. */
    public boolean contains(AreaBounds inner) {
        // Bounds are inclusive, so a box contains itself.
        boolean x = inner.minX >= minX && inner.maxX <= maxX;
        boolean y = inner.minY >= minY && inner.maxY <= maxY;
        boolean z = inner.minZ >= minZ && inner.maxZ <= maxZ;
        return x && y && z;
    }

    /** The wire form: {@code {min:{x,y,z},max:{x,y,z},size:{x,y,z}}}. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.add("min", xyz(minX, minY, minZ));
        o.add("max", xyz(maxX, maxY, maxZ));
        o.add("size", xyz(sizeX(), sizeY(), sizeZ()));
        return o;
    }

    static JsonObject xyz(int x, int y, int z) {
        JsonObject o = new JsonObject();
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        return o;
    }
}
