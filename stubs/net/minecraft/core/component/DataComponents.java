// Stand-in for Minecraft's DataComponents (stubs/): only what Architect calls.
package net.minecraft.core.component;

import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

/** The item data kinds the stand-in knows. */
public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = new DataComponentType<>("bundle_contents");
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("container");
}
