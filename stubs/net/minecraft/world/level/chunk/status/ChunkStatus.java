// Stand-in for Minecraft's ChunkStatus (stubs/): only what Architect calls.
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated; the client only has full chunks. */
public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");
    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
