// Stand-in for Minecraft's ChunkAccess (stubs/): only what Architect calls.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk column: one section per 16 blocks of height, and its block entities. */
public class ChunkAccess {
    protected final ChunkPos chunkPos;
    protected final int minY;
    protected final LevelChunkSection[] sections;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public ChunkAccess(ChunkPos pos, int minY, int height) {
        this.chunkPos = pos;
        this.minY = minY;
        this.sections = new LevelChunkSection[height >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public int getMinY() { return minY; }
    public int getHeight() { return sections.length << 4; }
    public int getMinSectionY() { return minY >> 4; }
    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }
    public int getSectionIndex(int y) { return getSectionIndexFromSectionY(y >> 4); }

    public BlockState getBlockState(BlockPos pos) {
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Sets a block; a block-entity block gets a fresh block entity, others lose theirs. Returns the old state, or null if unchanged. */
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state) {
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return null;
        // Minecraft's LevelChunk also updates heightmaps and light, marks the chunk unsaved and
        // runs the blocks' remove and place hooks; this stub only swaps the state and the block
        // entity.
        BlockState old = sections[i].setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old == state) return null;
        BlockPos key = pos.immutable();
        if (old.getBlock() != state.getBlock()) blockEntities.remove(key);
        if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = blockEntities.get(key);
            if (be == null) {
                be = eb.newBlockEntity(key, state);
                if (be != null) blockEntities.put(key, be);
            } else {
                be.setBlockState(state);
            }
        }
        return old;
    }

    public @Nullable BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    /**
     * A read-only view, where Minecraft's LevelChunk returns its own mutable map.
     */
    public Map<BlockPos, BlockEntity> getBlockEntities() { return Collections.unmodifiableMap(blockEntities); }
}
