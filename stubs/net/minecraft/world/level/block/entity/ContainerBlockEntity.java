// Stand-in for Minecraft's container block entities (stubs/): only what Architect calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/** A chest-like block entity: item slots saved as "Items", and an optional "LootTable". */
public class ContainerBlockEntity extends BlockEntity implements RandomizableContainer {
    private static final ResourceKey<net.minecraft.core.Registry<LootTable>> LOOT = ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("loot_table"));
    private final ItemStack[] items;
    private @Nullable ResourceKey<LootTable> lootTable;

    public ContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override public int getContainerSize() { return items.length; }
    /**
     * Returns the slot as stored, without first filling the slots from a set loot table as the
     * game's randomizable containers do.
     */
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack stack) { items[slot] = stack; }
    @Override public @Nullable ResourceKey<LootTable> getLootTable() { return lootTable; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (lootTable != null) {
            tag.putString("LootTable", lootTable.identifier().toString());
            return;
        }
        ListTag list = new ListTag();
        for (int i = 0; i < items.length; i++) {
            if (items[i].isEmpty()) continue;
            CompoundTag s = new CompoundTag();
            s.putByte("Slot", (byte) i);
            // Only id and count are written, so stack components such as custom names or
            // enchantments, which the game also saves, are lost here.
            s.putString("id", BuiltInRegistries.ITEM.getKey(items[i].getItem()).toString());
            s.putInt("count", items[i].getCount());
            list.add(s);
        }
        if (!list.isEmpty()) tag.put("Items", list);
    }

    @Override
    public void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag rest = tag.copy();
        rest.remove("Items");
        rest.remove("LootTable");
        super.loadWithComponents(rest, registries);
        Arrays.fill(items, ItemStack.EMPTY);
        lootTable = tag.getString("LootTable").map(s -> ResourceKey.create(LOOT, Identifier.parse(s))).orElse(null);
        for (net.minecraft.nbt.Tag t : tag.getListOrEmpty("Items")) {
            if (!(t instanceof CompoundTag s)) continue;
            int slot = s.getByteOr("Slot", (byte) -1) & 255;
            Identifier id = Identifier.tryParse(s.getStringOr("id", ""));
            if (slot < items.length && id != null) items[slot] = new ItemStack(BuiltInRegistries.ITEM.getValue(id), s.getIntOr("count", 1));
        }
    }
}
