package dk.solmevia.materials;

import dk.solmevia.compat.ItemContents;
import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** The game's side of the materials list: item names and stack sizes, and what the player carries. */
public final class MinecraftItems {

    /** Reads game stacks for {@link CarriedItems}: registry id, count, container and bundle contents. */
    private static final CarriedItems.Reader<ItemStack> STACKS = new CarriedItems.Reader<>() {
        @Override
        public @Nullable String itemId(ItemStack stack) {
            return stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        }

        @Override
        public int count(ItemStack stack) {
            return stack.getCount();
        }

        @Override
        public Iterable<ItemStack> containerContents(ItemStack stack) {
            return ItemContents.container(stack);
        }

        @Override
        public Iterable<ItemStack> bundleContents(ItemStack stack) {
            return ItemContents.bundle(stack);
        }
    };

    private MinecraftItems() {}

    /** The display name and default max stack of an item id such as {@code minecraft:oak_log}; null if unknown. */
    public static Materials.@Nullable ItemInfo lookup(String itemId) {
        Identifier id = Identifier.tryParse(itemId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return null;
        }
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return new Materials.ItemInfo(Tr.of(item.getDescriptionId()), item.getDefaultMaxStackSize());
    }

    /**
     * Item id to total count over every inventory slot (armour and offhand included), with the
     * contents of carried shulker boxes and bundles.
     */
    public static Map<String, Long> carried(Player player) {
        Inventory inv = player.getInventory();
        List<ItemStack> stacks = new ArrayList<>(inv.getContainerSize());
        for (int i = 0; i < inv.getContainerSize(); i++) {
            stacks.add(inv.getItem(i));
        }
        return CarriedItems.count(stacks, STACKS);
    }
}
