// Stand-in for Minecraft's Permission (stubs/): only what Architect calls.
package net.minecraft.server.permissions;

/** A permission a player may hold; the stand-in's are command levels. */
public interface Permission {
    /** Granted at or above an operator level (0..4). */
    record HasCommandLevel(int level) implements Permission {}
}
