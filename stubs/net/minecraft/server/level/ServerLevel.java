// Stand-in for Minecraft's ServerLevel (stubs/): only what Architect calls.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/** A dimension on the (integrated) server. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, minY, height);
        this.server = server;
    }

    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
}
