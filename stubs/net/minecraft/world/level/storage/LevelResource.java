// Stand-in for Minecraft's LevelResource (stubs/): only what Architect calls.
package net.minecraft.world.level.storage;

/** A path inside a world's save folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");

    public String getId() { return id; }
}
