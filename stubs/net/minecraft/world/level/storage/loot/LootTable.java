// Stand-in for Minecraft's LootTable (stubs/): only what Architect calls.
package net.minecraft.world.level.storage.loot;

/** A loot table; the stand-in knows them only by key. */
public final class LootTable {
    private LootTable() {}
}
