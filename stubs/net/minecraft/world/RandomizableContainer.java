// Stand-in for Minecraft's RandomizableContainer (stubs/): only what Architect calls.
package net.minecraft.world;

import org.jspecify.annotations.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** A container whose contents may still be an unrolled loot table. */
public interface RandomizableContainer extends Container {
    @Nullable ResourceKey<LootTable> getLootTable();

}
