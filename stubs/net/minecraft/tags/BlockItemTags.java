// Stand-in for Minecraft's BlockItemTags (stubs/): only what Architect calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Tags that exist for both blocks and items under one name. */
public final class BlockItemTags {
    private BlockItemTags() {}

    public static final BlockItemTag SAPLINGS = new BlockItemTag(BlockTags.SAPLINGS,
            TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("saplings")));

    /** The block tag and item tag of one name. */
    public record BlockItemTag(TagKey<Block> block, TagKey<Item> item) {}
}
