// Stand-in for Minecraft's LeavesBlock (stubs/): only what Architect calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;

/** Leaves: distance, persistent, waterlogged. */
public class LeavesBlock extends Block {
    public static final BooleanProperty PERSISTENT = BlockStateProperties.PERSISTENT;

    public LeavesBlock(MapColor color) {
        super(color, 0, List.of(BlockStateProperties.DISTANCE, PERSISTENT, BlockStateProperties.WATERLOGGED));
    }
}
