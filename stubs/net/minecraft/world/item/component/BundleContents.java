// Stand-in for Minecraft's BundleContents (stubs/): only what Architect calls.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The stacks held in a bundle. */
public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) { this.items = List.copyOf(items); }

    public Iterable<ItemStack> itemCopies() { return items.stream().map(ItemStack::copy).toList(); }
    public int size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }
}
