// Stand-in for Minecraft's ItemLike (stubs/): only what Architect calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that has an item form. */
public interface ItemLike {
    Item asItem();
}
