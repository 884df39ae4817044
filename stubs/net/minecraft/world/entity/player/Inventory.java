// Stand-in for Minecraft's Inventory (stubs/): only what Architect calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots, 4 armour slots and the off hand; counts its changes. */
public class Inventory implements Container {
    private final ItemStack[] slots = new ItemStack[41];
    private int timesChanged;
    private int selected;

    public Inventory() { Arrays.fill(slots, ItemStack.EMPTY); }

    @Override public int getContainerSize() { return slots.length; }
    @Override public ItemStack getItem(int slot) { return slots[slot]; }

    @Override
    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack;
        timesChanged++;
    }

    public int getTimesChanged() { return timesChanged; }
    public ItemStack getSelectedItem() { return slots[selected]; }
}
