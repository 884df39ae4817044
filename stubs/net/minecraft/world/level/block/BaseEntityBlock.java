// Stand-in for Minecraft's block-entity blocks (stubs/): only what Architect calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

/** A block with a block entity; container blocks hold the given number of slots. */
public class BaseEntityBlock extends Block implements EntityBlock {
    private final int slots;

    public BaseEntityBlock(MapColor color, int flags, int slots, List<Property<?>> properties) {
        super(color, flags, properties);
        this.slots = slots;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return slots > 0 ? new net.minecraft.world.level.block.entity.ContainerBlockEntity(pos, state, slots) : new BlockEntity(pos, state);
    }
}
