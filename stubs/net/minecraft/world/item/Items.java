// Stand-in for Minecraft's Items (stubs/): only what Architect calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The items: one per block that has an item form, plus a few plain items. */
public final class Items {
    private Items() {}

    public static final Item AIR;
    public static final Item STICK;
    public static final Item BUNDLE;
    public static final Item BOOK;
    public static final Item WRITABLE_BOOK;
    public static final Item DIAMOND;
    public static final Item IRON_INGOT;
    public static final Item WOODEN_AXE;
    public static final Item STONE;
    public static final Item OAK_PLANKS;
    public static final Item CHEST;

    static {
        Blocks.bootstrap();
        AIR = reg("air", new Item(Blocks.AIR, 64));
        for (Block b : BuiltInRegistries.BLOCK) {
            if (b.hasFlag(Block.NO_ITEM) || b == Blocks.AIR) continue;
            reg(BuiltInRegistries.BLOCK.getKey(b).getPath(), new BlockItem(b));
        }
        STICK = reg("stick", new Item(null, 64));
        BUNDLE = reg("bundle", new Item(null, 1));
        BOOK = reg("book", new Item(null, 64));
        WRITABLE_BOOK = reg("writable_book", new Item(null, 1));
        DIAMOND = reg("diamond", new Item(null, 64));
        IRON_INGOT = reg("iron_ingot", new Item(null, 64));
        WOODEN_AXE = reg("wooden_axe", new Item(null, 1));
        for (String n : new String[] {"wheat_seeds", "carrot", "potato", "beetroot_seeds", "water_bucket", "lava_bucket", "bucket",
                "redstone", "string", "coal", "gold_ingot", "emerald", "bone_meal", "flint_and_steel", "shears"}) {
            // Every name ending in bucket stacks to 16 here, including the water and lava buckets,
            // which stack to 1 in Minecraft.
            reg(n, new Item(null, n.endsWith("bucket") ? 16 : 64));
        }
        STONE = Blocks.STONE.asItem();
        OAK_PLANKS = Blocks.OAK_PLANKS.asItem();
        CHEST = Blocks.CHEST.asItem();
    }

    /** Makes sure every item is registered. */
    public static void bootstrap() {}

    private static Item reg(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(id), item);
    }
}
