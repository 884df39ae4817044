// Stand-in for Minecraft's LevelChunkSection (stubs/): only what Architect calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 block section, index (y * 16 + z) * 16 + x. */
public final class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonAir;

    public LevelChunkSection() { java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState()); }

    private static int index(int x, int y, int z) { return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15); }

    public BlockState getBlockState(int x, int y, int z) { return states[index(x, y, z)]; }

    /** Sets a block at section-local coordinates, returning the old state. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState old = states[i];
        if (!old.isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        states[i] = state;
        return old;
    }

    public boolean hasOnlyAir() { return nonAir == 0; }
}
