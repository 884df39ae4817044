// Stand-in for Minecraft's ChunkSource (stubs/): only what Architect calls.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The loaded chunks of a level, by packed chunk position. */
public class ChunkSource {
    protected final Level level;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    public ChunkSource(Level level) { this.level = level; }

    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk c = chunks.get(ChunkPos.asLong(x, z));
        // The status is ignored, and a missing chunk is made empty and stored, where Minecraft's
        // server chunk cache loads or generates it.
        if (c == null && load) c = loadChunk(x, z);
        return c;
    }

    public @Nullable LevelChunk getChunk(int x, int z, boolean load) { return getChunk(x, z, ChunkStatus.FULL, load); }
    public @Nullable LevelChunk getChunkNow(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }
    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }
    public Collection<LevelChunk> loadedChunks() { return Collections.unmodifiableCollection(chunks.values()); }

    /** Adds an empty chunk (or returns the loaded one). */
    public LevelChunk loadChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(level, new ChunkPos(x, z)));
    }

    public @Nullable LevelChunk unloadChunk(int x, int z) { return chunks.remove(ChunkPos.asLong(x, z)); }
}
