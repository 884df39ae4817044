// Stand-in for Minecraft's Item (stubs/): only what Architect calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

/** An item type; block items know their block. */
public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final @Nullable Block block;
    private final int maxStackSize;

    /**
     * This stub takes the block and stack size directly and maps the block to this item at once.
     * The game's Item takes a Properties object instead.
     */
    public Item(@Nullable Block block, int maxStackSize) {
        this.block = block;
        this.maxStackSize = maxStackSize;
        if (block != null) BY_BLOCK.put(block, this);
    }

    public static Item byBlock(Block b) {
        Items.bootstrap();
        return BY_BLOCK.getOrDefault(b, Items.AIR);
    }

    public @Nullable Block getBlock() { return block; }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    @Override public Item asItem() { return this; }
    public String getDescriptionId() { return BuiltInRegistries.ITEM.getKey(this).toLanguageKey(block != null ? "block" : "item"); }
    public Component getName() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }
}
