// Stand-in for Minecraft's BlockItem (stubs/): only what Architect calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item form of a block. */
public class BlockItem extends Item {
    public BlockItem(Block block) { super(block, 64); }
    @Override public Block getBlock() { return super.getBlock(); }
}
