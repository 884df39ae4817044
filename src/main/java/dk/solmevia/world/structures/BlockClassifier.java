/*
 * Sorts block ids into BlockClass categories and building roles using only string tests on the
 * part after the namespace colon. classifyOrNull runs a fixed cascade of exact-name sets, two
 * early prefixes, the ordered suffix table, the built prefixes, then substring families, and
 * returns null when nothing matches. BlockTagHints uses that null as its cue to fall back on
 * vanilla tags, while classify turns it into AMBIGUOUS_WEAK. The predicates and role all work on
 * path, and isLog and role call classify, so editing any table shifts their answers too.
 */
package dk.solmevia.world.structures;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Palette id → {@link BlockClass}. Pure string logic over block ids;
 * {@link BlockTagHints} covers ids left null here by consulting the block's
 * vanilla tags.
 */
public final class BlockClassifier {

    /**
     * Building roles returned by role; a block gets the first role whose test matches, tried as
     * DOOR, GLASS, ROOF_SHAPE, PILLAR, DECOR, OTHER, with BODY for whatever remains.
     */
    public enum Role { BODY, ROOF_SHAPE, PILLAR, GLASS, DOOR, DECOR, OTHER }

    /**
     * Exact paths for empty or non-structural blocks; checked first, so they win over every later
     * test, e.g. piston_head becomes NONE rather than reaching the _head suffix rule.
     */
    private static final Set<String> NONE = Set.of(
            "air", "cave_air", "void_air", "water", "lava", "bubble_column",
            "light", "structure_void", "barrier", "moving_piston", "piston_head",
            "fire", "soul_fire", "nether_portal", "end_portal", "end_gateway");

    /**
     * Checked second; role maps this class to OTHER.
     */
    private static final Set<String> GROUND = Set.of("dirt_path", "farmland");

    /** Blocks classed as {@link BlockClass#AMBIGUOUS_STRONG}. */
    private static final Set<String> STRONG = Set.of(
            "cobblestone", "mossy_cobblestone", "cobbled_deepslate", "obsidian",
            "bamboo_block", "stripped_bamboo_block");

    /** Blocks classed as {@link BlockClass#AMBIGUOUS_WEAK}. */
    private static final Set<String> WEAK = Set.of(
            "stone", "deepslate", "sandstone", "red_sandstone", "terracotta", "glowstone",
            "bone_block", "blackstone", "snow_block", "packed_ice",
            "smooth_basalt", "crying_obsidian", "magma_block");

    /**
     * Exact natural paths; consulted before the suffix table, so entries here override it, e.g.
     * mushroom_stem would otherwise hit the _stem rule and become AMBIGUOUS_STRONG, and would then
     * count as a log in isLog.
     */
    private static final Set<String> NATURAL = Set.of(
            "grass_block", "dirt", "coarse_dirt", "podzol", "rooted_dirt", "mycelium",
            "sand", "red_sand", "suspicious_sand", "gravel", "suspicious_gravel",
            "clay", "mud", "muddy_mangrove_roots", "mangrove_roots",
            "snow", "powder_snow", "ice", "blue_ice", "frosted_ice",
            "granite", "diorite", "andesite", "tuff", "calcite", "dripstone_block",
            "pointed_dripstone", "netherrack", "basalt", "soul_sand", "soul_soil",
            "end_stone", "bedrock", "amethyst_block", "budding_amethyst",
            "moss_block", "moss_carpet", "pale_moss_block", "pale_moss_carpet", "pale_hanging_moss",
            "short_grass", "tall_grass", "fern", "large_fern", "dead_bush", "bush", "firefly_bush",
            "short_dry_grass", "tall_dry_grass", "leaf_litter", "wildflowers", "pink_petals", "cactus_flower",
            "vine", "glow_lichen", "lily_pad", "seagrass", "tall_seagrass", "kelp", "kelp_plant",
            "sugar_cane", "bamboo", "bamboo_sapling", "cactus", "sweet_berry_bush",
            "cave_vines", "cave_vines_plant", "azalea", "flowering_azalea",
            "mushroom_stem", "brown_mushroom_block", "red_mushroom_block",
            "brown_mushroom", "red_mushroom", "bee_nest",
            "pumpkin", "melon", "hanging_roots", "spore_blossom",
            "big_dripleaf", "big_dripleaf_stem", "small_dripleaf",
            "crimson_nylium", "warped_nylium", "crimson_roots", "warped_roots",
            "nether_sprouts", "crimson_fungus", "warped_fungus",
            "nether_wart_block", "warped_wart_block", "shroomlight",
            "weeping_vines", "weeping_vines_plant", "twisting_vines", "twisting_vines_plant",
            "ancient_debris", "chorus_plant", "chorus_flower",
            "sea_pickle", "frogspawn", "turtle_egg", "sniffer_egg",
            "sculk", "sculk_vein", "sculk_sensor", "sculk_catalyst", "sculk_shrieker", "calibrated_sculk_sensor",
            "resin_clump", "creaking_heart", "open_eyeblossom", "closed_eyeblossom",
            "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "oxeye_daisy", "cornflower",
            "lily_of_the_valley", "wither_rose", "sunflower", "lilac", "rose_bush", "peony", "torchflower", "pitcher_plant",
            "spawner", "cobweb",
            "small_amethyst_bud", "medium_amethyst_bud", "large_amethyst_bud", "amethyst_cluster",
            "sponge", "wet_sponge", "dried_ghast",
            "infested_stone", "infested_deepslate", "infested_cobblestone");

    /**
     * Exact decor paths; checked before NATURAL and the suffix table, so melon_stem and
     * pumpkin_stem are DECOR rather than AMBIGUOUS_STRONG via _stem, which also keeps them out of
     * isLog.
     */
    private static final Set<String> DECOR = Set.of(
            "torch", "wall_torch", "soul_torch", "soul_wall_torch",
            "redstone_torch", "redstone_wall_torch", "copper_torch", "copper_wall_torch",
            "lantern", "soul_lantern", "copper_lantern", "candle", "flower_pot",
            "ladder", "rail", "powered_rail", "detector_rail", "activator_rail",
            "lever", "redstone_wire", "tripwire", "tripwire_hook",
            "chain", "iron_chain", "end_rod", "scaffolding",
            "wheat", "carrots", "potatoes", "beetroots",
            "melon_stem", "pumpkin_stem", "attached_melon_stem", "attached_pumpkin_stem",
            "nether_wart", "torchflower_crop", "pitcher_crop",
            "cocoa", "lightning_rod", "repeater", "comparator");

    /**
     * Exact built paths; glass and bricks sit here because they lack the leading underscore that
     * the _glass and _bricks suffix rules require.
     */
    private static final Set<String> BUILT = Set.of(
            "glass", "glass_pane", "tinted_glass",
            "bricks", "bookshelf", "chiseled_bookshelf", "crafting_table",
            "furnace", "blast_furnace", "smoker", "chest", "trapped_chest", "barrel",
            "ender_chest", "anvil", "chipped_anvil", "damaged_anvil",
            "grindstone", "stonecutter", "loom", "cartography_table", "fletching_table",
            "smithing_table", "lectern", "composter", "cauldron", "water_cauldron",
            "lava_cauldron", "powder_snow_cauldron", "brewing_stand", "enchanting_table",
            "bell", "jukebox", "note_block", "beacon", "conduit", "campfire", "soul_campfire",
            "iron_bars", "hopper", "dropper", "dispenser", "observer",
            "piston", "sticky_piston", "target", "daylight_detector",
            "respawn_anchor", "lodestone", "sea_lantern", "packed_mud", "hay_block",
            "dried_kelp_block", "decorated_pot", "crafter", "vault", "trial_spawner", "heavy_core",
            "redstone_lamp", "slime_block", "honey_block", "honeycomb_block", "shulker_box",
            "prismarine", "dark_prismarine", "purpur_block", "purpur_pillar",
            "quartz_block", "quartz_pillar", "iron_block", "gold_block", "diamond_block",
            "emerald_block", "lapis_block", "redstone_block", "coal_block",
            "netherite_block", "raw_iron_block", "raw_gold_block", "raw_copper_block", "resin_block",
            "tnt", "cake");

    /**
     * Matching is a plain endsWith, so the leading underscore matters: oak_trapdoor does not end
     * in _door and reaches the _trapdoor rule, and brain_coral_fan does not end in _coral.
     */
    private record Rule(String suffix, BlockClass cls) {}

    /** First match wins, so more specific suffixes come before generic ones. */
    private static final List<Rule> SUFFIX = List.of(
            new Rule("_torch", BlockClass.DECOR), new Rule("_lantern", BlockClass.DECOR),
            new Rule("_candle", BlockClass.DECOR), new Rule("_carpet", BlockClass.DECOR),
            new Rule("_button", BlockClass.DECOR), new Rule("_pressure_plate", BlockClass.DECOR),
            new Rule("_banner", BlockClass.DECOR), new Rule("_sign", BlockClass.DECOR),
            new Rule("_head", BlockClass.DECOR), new Rule("_skull", BlockClass.DECOR),
            new Rule("_rail", BlockClass.DECOR), new Rule("_chain", BlockClass.DECOR),
            new Rule("_candle_cake", BlockClass.DECOR),

            new Rule("_ore", BlockClass.NATURAL), new Rule("_leaves", BlockClass.NATURAL),
            new Rule("_sapling", BlockClass.NATURAL), new Rule("_propagule", BlockClass.NATURAL),
            new Rule("_tulip", BlockClass.NATURAL), new Rule("_coral", BlockClass.NATURAL),
            new Rule("_coral_fan", BlockClass.NATURAL), new Rule("_coral_wall_fan", BlockClass.NATURAL),
            new Rule("_coral_block", BlockClass.NATURAL), new Rule("_mushroom", BlockClass.NATURAL),
            new Rule("_fungus", BlockClass.NATURAL), new Rule("_roots", BlockClass.NATURAL),
            new Rule("_vines", BlockClass.NATURAL), new Rule("_bud", BlockClass.NATURAL),
            new Rule("_nylium", BlockClass.NATURAL),

            new Rule("_log", BlockClass.AMBIGUOUS_STRONG),
            new Rule("_wood", BlockClass.AMBIGUOUS_STRONG), new Rule("_stem", BlockClass.AMBIGUOUS_STRONG),
            new Rule("_hyphae", BlockClass.AMBIGUOUS_STRONG),

            // glazed terracotta must precede plain coloured terracotta
            new Rule("_glazed_terracotta", BlockClass.BUILT),
            new Rule("_terracotta", BlockClass.AMBIGUOUS_WEAK),

            new Rule("_planks", BlockClass.BUILT), new Rule("_stairs", BlockClass.BUILT),
            new Rule("_slab", BlockClass.BUILT), new Rule("_wall", BlockClass.BUILT),
            new Rule("_fence", BlockClass.BUILT), new Rule("_fence_gate", BlockClass.BUILT),
            new Rule("_door", BlockClass.BUILT), new Rule("_trapdoor", BlockClass.BUILT),
            new Rule("_bricks", BlockClass.BUILT), new Rule("_tiles", BlockClass.BUILT),
            new Rule("_glass", BlockClass.BUILT), new Rule("_glass_pane", BlockClass.BUILT),
            new Rule("_wool", BlockClass.BUILT), new Rule("_concrete", BlockClass.BUILT),
            new Rule("_concrete_powder", BlockClass.BUILT), new Rule("_bed", BlockClass.BUILT),
            new Rule("_shulker_box", BlockClass.BUILT), new Rule("_bars", BlockClass.BUILT),
            new Rule("_grate", BlockClass.BUILT), new Rule("_bulb", BlockClass.BUILT),
            new Rule("_pillar", BlockClass.BUILT), new Rule("_mosaic", BlockClass.BUILT),
            new Rule("_shelf", BlockClass.BUILT), new Rule("_block", BlockClass.BUILT));

    /** Path prefixes that mark a processed, built variant. */
    private static final List<String> BUILT_PREFIX =
            List.of("polished_", "smooth_", "chiseled_", "cut_", "stripped_", "waxed_", "potted_");

    private BlockClassifier() {}

    /**
     * Strips the namespace by taking everything after the first colon, or the whole id when there
     * is none: minecraft:oak_log gives oak_log, and oak_log stays oak_log. Every table is matched
     * against this path, so ids from any namespace share the same rules.
     */
    public static String path(String id) {
        int c = id.indexOf(':');
        return c < 0 ? id : id.substring(c + 1);
    }

    /** Null = unknown path, left for the tag-hint layer to settle. */
    public static @Nullable BlockClass classifyOrNull(String id) {
        String p = path(id);
        // The exact-name sets are all tried before any pattern, so a listed name always beats a
        // prefix, suffix or substring rule.
        if (NONE.contains(p)) return BlockClass.NONE;
        if (GROUND.contains(p)) return BlockClass.GROUND;
        if (DECOR.contains(p)) return BlockClass.DECOR;
        if (NATURAL.contains(p)) return BlockClass.NATURAL;
        if (STRONG.contains(p)) return BlockClass.AMBIGUOUS_STRONG;
        if (WEAK.contains(p)) return BlockClass.AMBIGUOUS_WEAK;
        if (BUILT.contains(p)) return BlockClass.BUILT;
        // Handled ahead of the suffix table so that potted_oak_sapling is DECOR instead of NATURAL
        // through _sapling.
        if (p.startsWith("potted_")) return BlockClass.DECOR;
        // stripped logs and wood are built
        if (p.startsWith("stripped_")) return BlockClass.BUILT;
        // The first matching suffix in table order decides: brain_coral_block hits _coral_block
        // (NATURAL) before the generic _block (BUILT), and white_glazed_terracotta hits
        // _glazed_terracotta before _terracotta.
        for (Rule r : SUFFIX) if (p.endsWith(r.suffix())) return r.cls();
        // Only reached when no suffix matched, so polished_andesite and smooth_stone become BUILT
        // here, while polished_blackstone_stairs was already settled by _stairs.
        for (String pre : BUILT_PREFIX) if (p.startsWith(pre)) return BlockClass.BUILT;
        // copper, quartz, purpur and prismarine families are built
        if (p.contains("copper") || p.contains("quartz")
                || p.contains("purpur") || p.contains("prismarine")) return BlockClass.BUILT;
        // Catches sandstone variants no earlier rule named, marking them ambiguous like plain
        // sandstone in the WEAK set; chiseled_ and cut_ variants have already become BUILT through
        // the prefix list.
        if (p.contains("sandstone")) return BlockClass.AMBIGUOUS_WEAK;
        return null;
    }

    /**
     * Never returns null: a path no rule names, such as a modded id with an unfamiliar ending, is
     * treated as AMBIGUOUS_WEAK.
     */
    public static BlockClass classify(String id) {
        BlockClass c = classifyOrNull(id);
        return c == null ? BlockClass.AMBIGUOUS_WEAK : c;
    }

    /**
     * Since && binds tighter than ||, only the _stem case consults classify: crimson_stem reaches
     * the _stem rule and is AMBIGUOUS_STRONG, hence a log, while melon_stem (DECOR) and
     * mushroom_stem (NATURAL) are not. _log, _wood and _hyphae count without that check.
     */
    public static boolean isLog(String id) {
        String p = path(id);
        // Stripped variants are rejected before the suffix test, in line with classifyOrNull
        // calling them BUILT.
        if (p.startsWith("stripped_")) return false;
        return p.endsWith("_log") || p.endsWith("_wood") || p.endsWith("_hyphae")
                || p.endsWith("_stem") && classify(id) == BlockClass.AMBIGUOUS_STRONG;
    }

    /**
     * Also counts nether_wart_block, warped_wart_block and shroomlight, which have no _leaves
     * suffix; the leaf persistence that BlockTagHints checks is not seen here.
     */
    public static boolean isLeaves(String id) {
        String p = path(id);
        return p.endsWith("_leaves") || p.equals("nether_wart_block")
                || p.equals("warped_wart_block") || p.equals("shroomlight");
    }

    /**
     * Trapdoors end in _trapdoor, not _door, so they are excluded.
     */
    public static boolean isDoor(String id) { return path(id).endsWith("_door"); }

    /**
     * glass and glass_pane need exact matches because they lack the leading underscore; stained
     * variants such as red_stained_glass_pane match the suffixes.
     */
    public static boolean isGlass(String id) {
        String p = path(id);
        return p.equals("glass") || p.equals("tinted_glass") || p.equals("glass_pane")
                || p.endsWith("_glass") || p.endsWith("_glass_pane");
    }

    /** Maps a block id to its building role. */
    public static Role role(String id) {
        String p = path(id);
        // Tests run from most specific to broadest and the first hit wins, so a door or glass
        // block never reaches PILLAR or BODY.
        if (isDoor(id)) return Role.DOOR;
        if (isGlass(id)) return Role.GLASS;
        // Stairs and slabs count as roof shapes whatever their material.
        if (p.endsWith("_stairs") || p.endsWith("_slab")) return Role.ROOF_SHAPE;
        // Vertical members by name alone: unlike isLog this does not exclude stripped_ ids, so
        // stripped_oak_log is a PILLAR; fences, walls and _pillar blocks join them, while
        // fence_gate ids end differently and fall through.
        if (p.endsWith("_log") || p.endsWith("_wood") || p.endsWith("_stem") || p.endsWith("_hyphae")
                || p.endsWith("_fence") || p.endsWith("_wall") || p.endsWith("_pillar")
                || p.equals("bamboo_block") || p.equals("stripped_bamboo_block")) return Role.PILLAR;
        // The class is consulted only after the shape tests, so a decor id that passed them, such
        // as wall_torch, becomes DECOR here.
        BlockClass c = classify(id);
        if (c == BlockClass.DECOR) return Role.DECOR;
        // endsWith("chest") covers chest, trapped_chest and ender_chest, and endsWith("furnace")
        // covers furnace and blast_furnace; NONE and GROUND ids also land in OTHER.
        if (c == BlockClass.NONE || c == BlockClass.GROUND || p.endsWith("_trapdoor") || p.endsWith("_fence_gate")
                || p.endsWith("_bed") || p.endsWith("_bars") || p.endsWith("chest") || p.equals("barrel")
                || p.equals("bookshelf") || p.equals("crafting_table") || p.endsWith("furnace") || p.equals("smoker")) return Role.OTHER;
        // Everything left is BODY, including NATURAL and both ambiguous classes, e.g. stone, dirt
        // and oak_planks.
        return Role.BODY;
    }
}
