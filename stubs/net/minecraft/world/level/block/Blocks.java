// Stand-in for Minecraft's Blocks (stubs/): only what Architect calls.
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.*;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

/** The vanilla blocks the stand-in knows: the ones Architect names plus the common building blocks. */
public final class Blocks {
    private Blocks() {}

    public static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "pale_oak"};
    public static final String[] STEMS = {"crimson", "warped"};
    public static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    private static final List<Property<?>> NONE = List.of();
    private static final List<Property<?>> STAIRS_P = List.of(HORIZONTAL_FACING, HALF, STAIRS_SHAPE, WATERLOGGED);
    private static final List<Property<?>> SLAB_P = List.of(SLAB_TYPE, WATERLOGGED);
    private static final List<Property<?>> FENCE_P = List.of(NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    private static final List<Property<?>> WALL_P = List.of(UP, NORTH_WALL, EAST_WALL, SOUTH_WALL, WEST_WALL, WATERLOGGED);
    private static final List<Property<?>> GATE_P = List.of(HORIZONTAL_FACING, OPEN, POWERED, IN_WALL);
    private static final List<Property<?>> DOOR_P = List.of(HORIZONTAL_FACING, DOUBLE_BLOCK_HALF, DOOR_HINGE, OPEN, POWERED);
    private static final List<Property<?>> TRAPDOOR_P = List.of(HORIZONTAL_FACING, HALF, OPEN, POWERED, WATERLOGGED);
    private static final List<Property<?>> BUTTON_P = List.of(ATTACH_FACE, HORIZONTAL_FACING, POWERED);

    public static final Block AIR = reg("air", new Block(MapColor.NONE, Block.AIR | Block.NO_ITEM, NONE));
    public static final Block CAVE_AIR = reg("cave_air", new Block(MapColor.NONE, Block.AIR | Block.NO_ITEM, NONE));
    public static final Block VOID_AIR = reg("void_air", new Block(MapColor.NONE, Block.AIR | Block.NO_ITEM, NONE));
    public static final Block WATER = reg("water", new Block(MapColor.WATER, Block.LIQUID | Block.NO_ITEM, List.of(LEVEL)));
    public static final Block LAVA = reg("lava", new Block(MapColor.FIRE, Block.LIQUID | Block.NO_ITEM, List.of(LEVEL)));
    public static final Block BUBBLE_COLUMN = reg("bubble_column", new Block(MapColor.WATER, Block.LIQUID | Block.NO_ITEM, List.of(DRAG)));
    public static final Block STRUCTURE_VOID = reg("structure_void", new Block(MapColor.NONE, Block.REPLACEABLE | Block.NO_COLLISION, NONE));
    public static final Block BARRIER = simple("barrier", MapColor.NONE);
    public static final Block BEDROCK = simple("bedrock", MapColor.STONE);
    public static final Block STONE = simple("stone", MapColor.STONE, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block GRANITE = simple("granite", MapColor.DIRT, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block DIORITE = simple("diorite", MapColor.QUARTZ, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block ANDESITE = simple("andesite", MapColor.STONE, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block TUFF = simple("tuff", MapColor.TERRACOTTA_GRAY, BlockTags.BASE_STONE_OVERWORLD);
    public static final Block DEEPSLATE = reg("deepslate", new Block(MapColor.DEEPSLATE, 0, List.of(AXIS)), BlockTags.BASE_STONE_OVERWORLD);
    public static final Block COBBLESTONE = simple("cobblestone", MapColor.STONE);
    public static final Block GRASS_BLOCK = reg("grass_block", new Block(MapColor.GRASS, 0, List.of(SNOWY)), BlockTags.DIRT);
    public static final Block DIRT = simple("dirt", MapColor.DIRT, BlockTags.DIRT);
    public static final Block SAND = simple("sand", MapColor.SAND, BlockTags.SAND);
    public static final Block GRAVEL = simple("gravel", MapColor.STONE);
    public static final Block GLASS = simple("glass", MapColor.NONE);
    public static final Block NETHERRACK = simple("netherrack", MapColor.NETHER, BlockTags.BASE_STONE_NETHER);
    public static final Block OAK_PLANKS = plankSet("oak");
    public static final Block SUGAR_CANE = reg("sugar_cane", new SugarCaneBlock());
    public static final Block LECTERN = reg("lectern", new LecternBlock());
    public static final Block CHEST = reg("chest", new BaseEntityBlock(MapColor.WOOD, 0, 27, List.of(HORIZONTAL_FACING, CHEST_TYPE, WATERLOGGED)));
    public static final Block TORCH = reg("torch", new Block(MapColor.NONE, Block.NEEDS_SUPPORT | Block.NO_COLLISION, NONE));

    static {
        // Blocks registered from here on get no constant, so callers reach them only through the
        // registry, unlike Minecraft's Blocks, which has a field for each.
        for (int i = 1; i < WOODS.length; i++) plankSet(WOODS[i]);
        for (String w : STEMS) plankSet(w);
        String[][] stoneSets = {{"stone", "stone"}, {"cobblestone", "cobblestone"}, {"mossy_cobblestone", "mossy_cobblestone"},
                {"stone_brick", "stone_bricks"}, {"mossy_stone_brick", "mossy_stone_bricks"}, {"brick", "bricks"},
                {"sandstone", "sandstone"}, {"red_sandstone", "red_sandstone"}, {"smooth_sandstone", "smooth_sandstone"},
                {"granite", null}, {"polished_granite", "polished_granite"}, {"diorite", null}, {"polished_diorite", "polished_diorite"},
                {"andesite", null}, {"polished_andesite", "polished_andesite"}, {"cobbled_deepslate", "cobbled_deepslate"},
                {"polished_deepslate", "polished_deepslate"}, {"deepslate_brick", "deepslate_bricks"}, {"deepslate_tile", "deepslate_tiles"},
                {"tuff", null}, {"polished_tuff", "polished_tuff"}, {"tuff_brick", "tuff_bricks"}, {"mud_brick", "mud_bricks"},
                {"nether_brick", "nether_bricks"}, {"red_nether_brick", "red_nether_bricks"}, {"blackstone", "blackstone"},
                {"polished_blackstone", "polished_blackstone"}, {"polished_blackstone_brick", "polished_blackstone_bricks"},
                {"end_stone_brick", "end_stone_bricks"}, {"purpur", "purpur_block"}, {"quartz", "quartz_block"},
                {"smooth_quartz", "smooth_quartz"}, {"prismarine", "prismarine"}, {"prismarine_brick", "prismarine_bricks"},
                {"dark_prismarine", "dark_prismarine"}, {"cut_copper", "cut_copper"}, {"resin_brick", "resin_bricks"}};
        for (String[] s : stoneSets) {
            if (s[1] != null && !BuiltInRegistries.BLOCK.containsKey(Identifier.withDefaultNamespace(s[1]))) {
                // Because endsWith also matches polished_blackstone, that block is tagged as
                // nether base stone too, unlike Minecraft's base_stone_nether tag, which holds
                // only netherrack, basalt and blackstone.
                simple(s[1], MapColor.STONE, s[1].endsWith("blackstone") ? BlockTags.BASE_STONE_NETHER : null);
            }
            // Every stair, slab and wall made in this loop takes the stone map colour whatever its
            // material, unlike Minecraft, where, for example, sandstone stairs are sand-coloured
            // and brick stairs red.
            reg(s[0] + "_stairs", new Block(MapColor.STONE, 0, STAIRS_P), BlockTags.STAIRS);
            reg(s[0] + "_slab", new Block(MapColor.STONE, 0, SLAB_P), BlockTags.SLABS);
            // This prefix filter also leaves out walls that Minecraft has, such as
            // polished_blackstone_wall, polished_blackstone_brick_wall, polished_deepslate_wall
            // and polished_tuff_wall.
            if (!s[0].startsWith("polished_") && !s[0].startsWith("smooth") && !s[0].startsWith("cut") && !s[0].startsWith("purpur")
                    && !s[0].startsWith("quartz") && !s[0].startsWith("dark_") && !s[0].startsWith("prismarine_") && !s[0].equals("stone")) {
                reg(s[0] + "_wall", new Block(MapColor.STONE, 0, WALL_P), BlockTags.WALLS);
            }
        }
        reg("nether_brick_fence", new Block(MapColor.NETHER, 0, FENCE_P), BlockTags.FENCES);
        reg("stone_button", new Block(MapColor.NONE, Block.NO_COLLISION, BUTTON_P), BlockTags.BUTTONS);
        reg("stone_pressure_plate", new Block(MapColor.STONE, Block.NEEDS_SUPPORT | Block.NO_COLLISION, List.of(POWERED)), BlockTags.PRESSURE_PLATES);
        reg("iron_door", new Block(MapColor.METAL, Block.NEEDS_SUPPORT, DOOR_P), BlockTags.DOORS);
        reg("iron_trapdoor", new Block(MapColor.METAL, 0, TRAPDOOR_P), BlockTags.TRAPDOORS);
        for (String n : new String[] {"smooth_stone", "stone_bricks", "mossy_stone_bricks", "cracked_stone_bricks", "chiseled_stone_bricks",
                "calcite", "dripstone_block", "coarse_dirt", "rooted_dirt", "mud", "packed_mud", "clay", "red_sand",
                "cut_sandstone", "chiseled_sandstone", "cut_red_sandstone", "tinted_glass", "glowstone", "sea_lantern", "obsidian",
                "crying_obsidian", "end_stone", "terracotta", "iron_block", "gold_block", "diamond_block", "emerald_block", "lapis_block",
                "redstone_block", "coal_block", "copper_block", "netherite_block", "amethyst_block", "snow_block", "ice", "packed_ice",
                "blue_ice", "moss_block", "bookshelf", "crafting_table", "chiseled_quartz_block", "quartz_bricks", "soul_sand",
                "soul_soil", "magma_block", "honeycomb_block", "sponge", "wet_sponge", "slime_block", "honey_block", "melon", "pumpkin",
                "shroomlight", "nether_wart_block", "warped_wart_block", "coal_ore", "iron_ore", "gold_ore", "diamond_ore",
                "redstone_lamp", "jukebox", "spawner", "cobweb", "enchanting_table", "smithing_table", "fletching_table",
                "cartography_table", "resin_block", "chiseled_deepslate", "cracked_deepslate_bricks", "deepslate_bricks", "deepslate_tiles",
                "polished_basalt", "smooth_basalt", "gilded_blackstone", "chiseled_polished_blackstone", "cracked_polished_blackstone_bricks",
                "dried_kelp_block", "target", "lodestone", "beacon", "conduit", "dead_tube_coral_block", "tube_coral_block"}) {
            if (!BuiltInRegistries.BLOCK.containsKey(Identifier.withDefaultNamespace(n))) {
                // Except for names containing ice or snow, each block here gets the stone map
                // colour, unlike Minecraft, where, for example, iron_block is metal and gold_block
                // is gold.
                simple(n, n.contains("ice") ? MapColor.ICE : n.contains("snow") ? MapColor.SNOW : MapColor.STONE,
                        n.equals("coarse_dirt") || n.equals("rooted_dirt") || n.equals("mud") ? BlockTags.DIRT
                                : n.equals("red_sand") ? BlockTags.SAND : n.equals("calcite") ? BlockTags.BASE_STONE_OVERWORLD : null);
            }
        }
        reg("podzol", new Block(MapColor.PODZOL, 0, List.of(SNOWY)), BlockTags.DIRT);
        reg("mycelium", new Block(MapColor.COLOR_PURPLE, 0, List.of(SNOWY)), BlockTags.DIRT);
        reg("moss_carpet", new Block(MapColor.PLANT, Block.NEEDS_SUPPORT, NONE));
        reg("snow", new Block(MapColor.SNOW, Block.REPLACEABLE | Block.NEEDS_SUPPORT, List.of(LAYERS)));
        for (String n : new String[] {"basalt", "quartz_pillar", "purpur_pillar", "hay_block", "bone_block", "bamboo_block", "stripped_bamboo_block"}) {
            // These all share the stone colour and carry no tag, unlike Minecraft, where basalt is
            // in base_stone_nether and hay_block is yellow.
            reg(n, new Block(MapColor.STONE, 0, List.of(AXIS)));
        }
        for (String c : COLORS) {
            simple(c + "_wool", MapColor.byName(c), BlockTags.WOOL);
            reg(c + "_carpet", new Block(MapColor.byName(c), Block.NEEDS_SUPPORT, NONE), BlockTags.WOOL_CARPETS);
            simple(c + "_terracotta", MapColor.byName(c));
            simple(c + "_concrete", MapColor.byName(c));
            simple(c + "_concrete_powder", MapColor.byName(c));
            simple(c + "_stained_glass", MapColor.byName(c));
            reg(c + "_glazed_terracotta", new Block(MapColor.byName(c), 0, List.of(HORIZONTAL_FACING)));
            reg(c + "_stained_glass_pane", new Block(MapColor.NONE, 0, FENCE_P));
            reg(c + "_bed", new BaseEntityBlock(MapColor.WOOL, 0, 0, List.of(HORIZONTAL_FACING, BED_PART, OCCUPIED)), BlockTags.BEDS);
            reg(c + "_banner", new BaseEntityBlock(MapColor.WOOD, Block.NO_COLLISION, 0, List.of(ROTATION_16)), BlockTags.BANNERS);
            reg(c + "_wall_banner", new BaseEntityBlock(MapColor.WOOD, Block.NO_COLLISION, 0, List.of(HORIZONTAL_FACING)), BlockTags.BANNERS);
            reg(c + "_candle", new Block(MapColor.byName(c), Block.NEEDS_SUPPORT, List.of(CANDLES, LIT, WATERLOGGED)), BlockTags.CANDLES);
            reg(c + "_shulker_box", new BaseEntityBlock(MapColor.byName(c), 0, 27, List.of(FACING)));
        }
        reg("candle", new Block(MapColor.SAND, Block.NEEDS_SUPPORT, List.of(CANDLES, LIT, WATERLOGGED)), BlockTags.CANDLES);
        reg("glass_pane", new Block(MapColor.NONE, 0, FENCE_P));
        reg("iron_bars", new Block(MapColor.NONE, 0, FENCE_P));
        for (String f : new String[] {"dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
                "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower"}) {
            reg(f, new VegetationBlock(0, NONE), BlockTags.FLOWERS);
        }
        for (String f : new String[] {"sunflower", "lilac", "rose_bush", "peony"}) {
            reg(f, new VegetationBlock(Block.REPLACEABLE, List.of(DOUBLE_BLOCK_HALF)), BlockTags.FLOWERS);
        }
        for (String f : new String[] {"tall_grass", "large_fern"}) {
            reg(f, new VegetationBlock(Block.REPLACEABLE, List.of(DOUBLE_BLOCK_HALF)));
        }
        for (String f : new String[] {"short_grass", "fern", "dead_bush"}) reg(f, new VegetationBlock(Block.REPLACEABLE, NONE));
        for (String c : new String[] {"wheat", "carrots", "potatoes", "beetroots"}) {
            reg(c, new VegetationBlock(Block.NO_ITEM, List.of(c.equals("beetroots") ? AGE_3 : AGE_7)), BlockTags.CROPS);
        }
        reg("cactus", new Block(MapColor.PLANT, Block.NEEDS_SUPPORT | Block.COLUMN, List.of(AGE_15)));
        // Bamboo has no states here, unlike Minecraft's bamboo with its age, leaves and stage
        // properties.
        reg("bamboo", new Block(MapColor.PLANT, Block.NEEDS_SUPPORT | Block.COLUMN, NONE));
        reg("rail", new Block(MapColor.NONE, Block.NEEDS_SUPPORT | Block.NO_COLLISION, List.of(RAIL_SHAPE, WATERLOGGED)), BlockTags.RAILS);
        for (String r : new String[] {"powered_rail", "detector_rail", "activator_rail"}) {
            reg(r, new Block(MapColor.NONE, Block.NEEDS_SUPPORT | Block.NO_COLLISION, List.of(RAIL_SHAPE_STRAIGHT, POWERED, WATERLOGGED)), BlockTags.RAILS);
        }
        reg("wall_torch", new Block(MapColor.NONE, Block.NO_COLLISION, List.of(HORIZONTAL_FACING)));
        reg("lantern", new Block(MapColor.METAL, 0, List.of(HANGING, WATERLOGGED)));
        reg("ladder", new Block(MapColor.NONE, 0, List.of(HORIZONTAL_FACING, WATERLOGGED)));
        reg("trapped_chest", new BaseEntityBlock(MapColor.WOOD, 0, 27, List.of(HORIZONTAL_FACING, CHEST_TYPE, WATERLOGGED)));
        reg("ender_chest", new BaseEntityBlock(MapColor.STONE, 0, 0, List.of(HORIZONTAL_FACING, WATERLOGGED)));
        reg("shulker_box", new BaseEntityBlock(MapColor.COLOR_PURPLE, 0, 27, List.of(FACING)));
        reg("barrel", new BaseEntityBlock(MapColor.WOOD, 0, 27, List.of(FACING, OPEN)));
        for (String f : new String[] {"furnace", "blast_furnace", "smoker"}) reg(f, new BaseEntityBlock(MapColor.STONE, 0, 3, List.of(HORIZONTAL_FACING, LIT)));
        reg("hopper", new BaseEntityBlock(MapColor.STONE, 0, 5, List.of(ENABLED, FACING_HOPPER)));
        reg("dispenser", new BaseEntityBlock(MapColor.STONE, 0, 9, List.of(FACING, TRIGGERED)));
        reg("dropper", new BaseEntityBlock(MapColor.STONE, 0, 9, List.of(FACING, TRIGGERED)));
        reg("crafter", new BaseEntityBlock(MapColor.STONE, 0, 9, List.of(FACING, TRIGGERED)));
        reg("piston", new Block(MapColor.STONE, 0, List.of(EXTENDED, FACING)));
        reg("sticky_piston", new Block(MapColor.STONE, 0, List.of(EXTENDED, FACING)));
        reg("observer", new Block(MapColor.STONE, 0, List.of(FACING, POWERED)));
        reg("lever", new Block(MapColor.NONE, Block.NO_COLLISION, List.of(ATTACH_FACE, HORIZONTAL_FACING, POWERED)));
        reg("redstone_wire", new Block(MapColor.NONE, Block.NEEDS_SUPPORT | Block.NO_COLLISION, List.of(NORTH_REDSTONE, EAST_REDSTONE, SOUTH_REDSTONE, WEST_REDSTONE, POWER)));
        reg("redstone_torch", new Block(MapColor.NONE, Block.NEEDS_SUPPORT | Block.NO_COLLISION, List.of(LIT)));
        reg("repeater", new Block(MapColor.NONE, Block.NEEDS_SUPPORT, List.of(HORIZONTAL_FACING, DELAY, LOCKED, POWERED)));
        // The comparator lacks Minecraft's mode property, so compare and subtract modes cannot be
        // told apart.
        reg("comparator", new BaseEntityBlock(MapColor.NONE, Block.NEEDS_SUPPORT, 0, List.of(HORIZONTAL_FACING, POWERED)));
        // Minecraft's daylight detector also has an inverted property, which this one lacks.
        reg("daylight_detector", new BaseEntityBlock(MapColor.WOOD, 0, 0, List.of(POWER)));
        reg("tnt", new Block(MapColor.FIRE, 0, List.of(UNSTABLE)));
        for (String c : new String[] {"command_block", "chain_command_block", "repeating_command_block"}) {
            reg(c, new BaseEntityBlock(MapColor.COLOR_BROWN, 0, 0, List.of(FACING, CONDITIONAL)));
        }
        reg("structure_block", new BaseEntityBlock(MapColor.COLOR_LIGHT_GRAY, 0, 0, NONE));
        reg("jigsaw", new BaseEntityBlock(MapColor.COLOR_LIGHT_GRAY, 0, 0, NONE));
        reg("carved_pumpkin", new Block(MapColor.COLOR_ORANGE, 0, List.of(HORIZONTAL_FACING)));
        reg("jack_o_lantern", new Block(MapColor.COLOR_ORANGE, 0, List.of(HORIZONTAL_FACING)));
        reg("flower_pot", new Block(MapColor.NONE, 0, NONE));
        // Minecraft's campfire also has a signal_fire property, absent here.
        reg("campfire", new BaseEntityBlock(MapColor.PODZOL, 0, 0, List.of(LIT, HORIZONTAL_FACING, WATERLOGGED)));
        reg("anvil", new Block(MapColor.METAL, 0, List.of(HORIZONTAL_FACING)));
        // Minecraft's bell also has an attachment property, absent here.
        reg("bell", new BaseEntityBlock(MapColor.GOLD, 0, 0, List.of(HORIZONTAL_FACING, POWERED)));
        reg("cauldron", new Block(MapColor.STONE, 0, NONE));
        // This composter has no states, unlike Minecraft's, whose level property counts how full
        // it is.
        reg("composter", new Block(MapColor.WOOD, 0, NONE));
        reg("stonecutter", new Block(MapColor.STONE, 0, List.of(HORIZONTAL_FACING)));
        reg("grindstone", new Block(MapColor.METAL, 0, List.of(ATTACH_FACE, HORIZONTAL_FACING)));
        reg("loom", new Block(MapColor.WOOD, 0, List.of(HORIZONTAL_FACING)));
        // Minecraft's scaffolding also has distance and bottom properties, absent here.
        reg("scaffolding", new Block(MapColor.SAND, 0, List.of(WATERLOGGED)));
        reg("chain", new Block(MapColor.NONE, 0, List.of(AXIS, WATERLOGGED)));
        reg("end_rod", new Block(MapColor.NONE, 0, List.of(FACING)));
        reg("sea_pickle", new Block(MapColor.PLANT, Block.NEEDS_SUPPORT, List.of(PICKLES, WATERLOGGED)));
        // Kelp's age runs 0 to 15 here, unlike Minecraft, where it runs 0 to 25.
        reg("kelp", new Block(MapColor.WATER, Block.NEEDS_SUPPORT | Block.COLUMN | Block.NO_COLLISION, List.of(AGE_15)));
        reg("seagrass", new Block(MapColor.WATER, Block.NEEDS_SUPPORT | Block.REPLACEABLE | Block.NO_COLLISION, NONE));
        reg("vine", new Block(MapColor.PLANT, Block.REPLACEABLE | Block.NO_COLLISION, List.of(UP, NORTH, EAST, SOUTH, WEST)));
    }

    /** Makes sure every block is registered. */
    public static void bootstrap() {}

    @SafeVarargs
    private static Block simple(String id, MapColor color, TagKey<Block>... tags) {
        return reg(id, new Block(color, 0, NONE), tags);
    }

    @SafeVarargs
    private static Block reg(String id, Block b, TagKey<Block>... tags) {
        for (TagKey<Block> t : tags) if (t != null) b.addTag(t);
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), b);
    }

    /** Registers a wood type's planks and its building set, returning the planks. */
    private static Block plankSet(String w) {
        boolean stem = w.equals("crimson") || w.equals("warped");
        MapColor c = stem ? MapColor.NETHER : MapColor.WOOD;
        Block planks = reg(w + "_planks", new Block(c, 0, NONE), BlockTags.PLANKS);
        String log = stem ? "_stem" : "_log", wood = stem ? "_hyphae" : "_wood";
        reg(w + log, new Block(c, 0, List.of(AXIS)), BlockTags.LOGS);
        reg("stripped_" + w + log, new Block(c, 0, List.of(AXIS)), BlockTags.LOGS);
        reg(w + wood, new Block(c, 0, List.of(AXIS)), BlockTags.LOGS);
        reg("stripped_" + w + wood, new Block(c, 0, List.of(AXIS)), BlockTags.LOGS);
        if (!stem) {
            reg(w + "_leaves", new LeavesBlock(MapColor.PLANT), BlockTags.LEAVES);
            // The mangrove propagule gets only an age of 0 to 3, unlike Minecraft's, which has an
            // age of 0 to 4 plus hanging, stage and waterlogged.
            reg(w.equals("mangrove") ? "mangrove_propagule" : w + "_sapling",
                    new VegetationBlock(0, List.of(w.equals("mangrove") ? AGE_3 : STAGE)),
                    BlockTags.SAPLINGS);
        }
        reg(w + "_stairs", new Block(c, 0, STAIRS_P), BlockTags.STAIRS);
        reg(w + "_slab", new Block(c, 0, SLAB_P), BlockTags.SLABS);
        reg(w + "_fence", new Block(c, 0, FENCE_P), BlockTags.FENCES);
        reg(w + "_fence_gate", new Block(c, 0, GATE_P), BlockTags.FENCE_GATES);
        reg(w + "_door", new Block(c, Block.NEEDS_SUPPORT, DOOR_P), BlockTags.DOORS);
        reg(w + "_trapdoor", new Block(c, 0, TRAPDOOR_P), BlockTags.TRAPDOORS);
        reg(w + "_button", new Block(MapColor.NONE, Block.NO_COLLISION, BUTTON_P), BlockTags.BUTTONS);
        reg(w + "_pressure_plate", new Block(c, Block.NEEDS_SUPPORT | Block.NO_COLLISION, List.of(POWERED)), BlockTags.PRESSURE_PLATES);
        reg(w + "_sign", new BaseEntityBlock(c, Block.NO_COLLISION, 0, List.of(ROTATION_16, WATERLOGGED)), BlockTags.ALL_SIGNS);
        reg(w + "_wall_sign", new BaseEntityBlock(c, Block.NO_COLLISION, 0, List.of(HORIZONTAL_FACING, WATERLOGGED)), BlockTags.ALL_SIGNS);
        return planks;
    }
}
