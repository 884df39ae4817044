// Stand-in for Minecraft's SharedConstants (stubs/): only what Architect calls.
package net.minecraft;

/** Game-wide constants. */
public final class SharedConstants {
    private SharedConstants() {}

    private static final WorldVersion CURRENT = new WorldVersion("26.1", "26.1", 4671, true);

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
