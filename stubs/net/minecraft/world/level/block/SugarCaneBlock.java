// Stand-in for Minecraft's SugarCaneBlock (stubs/): only what Architect calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;

/** Sugar cane: a column plant with age 0..15. */
public class SugarCaneBlock extends Block {
    public SugarCaneBlock() {
        super(MapColor.PLANT, NEEDS_SUPPORT | COLUMN | NO_COLLISION, List.of(BlockStateProperties.AGE_15));
    }
}
