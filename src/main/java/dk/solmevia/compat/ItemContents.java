package dk.solmevia.compat;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

/** Iteration over the item contents a stack carries, shifting names per version. */
public final class ItemContents {
    private ItemContents() {}

    /** The item copies a bundle stack holds. */
    public static Iterable<ItemStack> bundle(ItemStack stack) {
        // A stack without the component falls back to EMPTY, so it yields no items rather than
        // null.
        BundleContents contents = stack.getOrDefault(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
        // Each iterator() call starts a fresh pass, so the result can be iterated more than once.
        return () -> contents.itemCopies().iterator();
    }

    /** The non-empty item copies a container stack (shulker box, shelf, …) holds. */
    public static Iterable<ItemStack> container(ItemStack stack) {
        ItemContainerContents contents =
                stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        // Unlike bundle(), empty slots are skipped here.
        return () -> contents.nonEmptyItemCopyStream().iterator();
    }
}
