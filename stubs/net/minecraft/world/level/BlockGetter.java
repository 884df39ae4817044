// Stand-in for Minecraft's BlockGetter (stubs/): only what Architect calls.
package net.minecraft.world.level;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Read access to blocks. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default @Nullable BlockEntity getBlockEntity(BlockPos pos) { return null; }

    /**
     * These are fixed defaults; Minecraft takes them from each level's dimension type.
     */
    default int getMinY() { return -64; }

    default int getHeight() { return 384; }

    default int getMaxY() { return getMinY() + getHeight() - 1; }

    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
}
