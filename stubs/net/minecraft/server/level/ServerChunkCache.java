// Stand-in for Minecraft's ServerChunkCache (stubs/): only what Architect calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkSource;

/** The server's loaded chunks. */
public class ServerChunkCache extends ChunkSource {
    public ServerChunkCache(ServerLevel level) { super(level); }
}
