// Stand-in for Minecraft's ClientChunkCache (stubs/): only what Architect calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;

/** The chunks the client has received. */
public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(ClientLevel level) { super(level); }
}
