// Stand-in for Minecraft's Level (stubs/): only what Architect calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

/**
 * A dimension's world: chunk storage (blocks are read and set in loaded chunks only), entities,
 * time and weather.
 */
public abstract class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int height;
    protected final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private long gameTime;
    private long dayTime;
    private final Holder<Biome> biome = Holder.of(new Biome(), ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains")));

    protected Level(ResourceKey<Level> dimension, int minY, int height) {
        this.dimension = dimension;
        this.minY = minY;
        this.height = height;
    }

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * This returns an empty registry access, not the level's own registries as in Minecraft.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    @Override public int getMinY() { return minY; }
    @Override public int getHeight() { return height; }
    @Override public boolean hasChunk(int x, int z) { return getChunkSource().hasChunk(x, z); }
    public @Nullable LevelChunk getChunk(int x, int z) { return getChunkSource().getChunkNow(x, z); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunk c = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return c == null ? Blocks.VOID_AIR.defaultBlockState() : c.getBlockState(pos);
    }

    /** Sets a block in a loaded chunk; false when unloaded, out of height or unchanged. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, so no neighbour updates, client sync or light changes follow,
        // unlike in Minecraft.
        if (isOutsideBuildHeight(pos.getY())) return false;
        LevelChunk c = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return c != null && c.setBlockState(pos, state) != null;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk c = getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return c == null ? null : c.getBlockEntity(pos);
    }

    public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    /**
     * This is always false; Minecraft reads the current rain level.
     */
    public boolean isRaining() { return false; }
    /**
     * The same plains biome is returned for every position; Minecraft looks up the biome stored
     * for that spot.
     */
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    public void addEntity(Entity e) {
        e.setLevel(this);
        entities.put(e.getId(), e);
    }

    public @Nullable Entity getEntity(int id) { return entities.get(id); }

    /** Entities (other than {@code except}) whose position lies in the box and that pass the filter. */
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && !e.isRemoved() && box.intersects(e.getBoundingBox()) && filter.test(e)) out.add(e);
        }
        return out;
    }

    /** Advances game and day time by one tick. */
    public void tickTime() {
        gameTime++;
        dayTime++;
    }
}
