// Stand-in for Minecraft's ItemContainerContents (stubs/): only what Architect calls.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

/** The slots of a container item such as a shulker box. */
public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) { this.items = List.copyOf(items); }

    public static ItemContainerContents fromItems(List<ItemStack> items) { return new ItemContainerContents(items); }

    public Stream<ItemStack> nonEmptyItemCopyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }
}
