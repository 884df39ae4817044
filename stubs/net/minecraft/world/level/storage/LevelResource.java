// Stand-in for Minecraft's LevelResource (stubs/): only what Architect calls.
package net.minecraft.world.level.storage;

/** A path inside a world's save folder. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource GENERATED_DIR = new LevelResource("generated");

    public String getId() { return id; }
}
