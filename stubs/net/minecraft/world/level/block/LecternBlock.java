// Stand-in for Minecraft's LecternBlock (stubs/): only what Architect calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;

/** A lectern: facing, has_book, powered; its block entity holds the book. */
public class LecternBlock extends BaseEntityBlock {
    public static final BooleanProperty HAS_BOOK = BlockStateProperties.HAS_BOOK;

    public LecternBlock() {
        super(MapColor.WOOD, 0, 1, List.of(BlockStateProperties.HORIZONTAL_FACING, HAS_BOOK, BlockStateProperties.POWERED));
    }
}
