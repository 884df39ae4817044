// Stand-in for Minecraft's ClientboundBlockUpdatePacket (stubs/): only what Architect calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** One block change. */
public class ClientboundBlockUpdatePacket {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) {
        this.pos = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getPos() { return pos; }
    public BlockState getBlockState() { return blockState; }
}
