package dk.solmevia.ghost.progress;

import java.util.Set;

/**
 * Whether a world cell still holds the block that was placed there, comparing serialized block
 * states ({@code minecraft:oak_fence[east=true,...]}). The block id and the properties chosen at
 * placement must match; the properties the game rewrites on its own afterwards do not count:
 * connections and shapes that follow the neighbours, redstone power and what it switches, growth,
 * and the like.
 */
public final class BlockMatch {

    /** Properties the game changes by itself after a block is placed. */
    private static final Set<String> SELF_CHANGED = Set.of(
            // Connections to neighbours: fences, panes, walls, redstone wire, mushroom blocks,
            // chorus plants, tripwire, gates beside walls.
            "north", "east", "south", "west", "up", "down", "attached", "in_wall",
            // What follows the neighbours: stair and rail shapes, dripstone, scaffolding, grass
            // under snow, leaves' distance to a log, a note block's instrument.
            "shape", "thickness", "bottom", "snowy", "distance", "instrument",
            // Redstone and what it switches.
            "power", "powered", "lit", "triggered", "locked", "enabled", "open",
            // Growth.
            "age", "stage", "moisture");

    private BlockMatch() {
    }

    /** True when {@code actual} is the block that was {@code placed}, apart from self-changed properties. */
    public static boolean samePlaced(String placed, String actual) {
        return placed.equals(actual) || fixedPart(placed).equals(fixedPart(actual));
    }

    /** The block id followed by the properties the game leaves alone, in their serialized order. */
    private static String fixedPart(String state) {
        int open = state.indexOf('[');
        if (open < 0) return state;
        StringBuilder sb = new StringBuilder(state.length()).append(state, 0, open).append('[');
        int close = state.endsWith("]") ? state.length() - 1 : state.length();
        for (String prop : state.substring(open + 1, close).split(",")) {
            int eq = prop.indexOf('=');
            if (!SELF_CHANGED.contains(eq < 0 ? prop : prop.substring(0, eq))) sb.append(prop).append(',');
        }
        return sb.toString();
    }

    /** The block id of a serialized state, without its properties. */
    static String blockId(String state) {
        int open = state.indexOf('[');
        return open < 0 ? state : state.substring(0, open);
    }
}
