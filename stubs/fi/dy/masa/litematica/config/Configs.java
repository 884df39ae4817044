// Stand-in replacement for Litematica's Configs (stubs/): only what Architect calls.
package fi.dy.masa.litematica.config;

import fi.dy.masa.litematica.util.PasteLayerBehavior;
import fi.dy.masa.litematica.util.PasteNbtBehavior;
import fi.dy.masa.litematica.util.ReplaceBehavior;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigInteger;
import fi.dy.masa.malilib.config.options.ConfigOptionList;
import fi.dy.masa.malilib.config.options.ConfigString;

/** The options, with their default values. */
public final class Configs {
    /**
     * Unlike Litematica's Configs, which acts as malilib's config handler and loads and saves its
     * options from a JSON file, this stub has no load or save. Each option keeps the default given
     * here unless code sets it at run time.
     */
    private Configs() {}

    public static final class Generic {
        private Generic() {}

        public static final ConfigBoolean COMMAND_USE_STRICT = new ConfigBoolean("commandUseStrict", false,
                "Add the strict flag to setblock and fill commands");
        public static final ConfigInteger COMMAND_TASK_INTERVAL = new ConfigInteger("commandTaskInterval", 1,
                "Game ticks between runs of a command task");
        public static final ConfigInteger COMMAND_LIMIT = new ConfigInteger("commandLimitPerTick", 64,
                "Commands a command task sends per run");
        public static final ConfigInteger COMMAND_FILL_MAX_VOLUME = new ConfigInteger("commandFillMaxVolume", 32768,
                "The most blocks one fill command covers");
        public static final ConfigBoolean PASTE_IGNORE_ENTITIES = new ConfigBoolean("pasteIgnoreEntities", false,
                "Leave entities out of pastes");
        public static final ConfigOptionList PASTE_LAYER_BEHAVIOR = new ConfigOptionList("pasteLayerBehavior",
                PasteLayerBehavior.ALL, "Which layers a paste covers");
        public static final ConfigOptionList PASTE_NBT_BEHAVIOR = new ConfigOptionList("pasteNbtRestoreBehavior",
                PasteNbtBehavior.NONE, "How a command paste restores block entity data");
        public static final ConfigOptionList PASTE_REPLACE_BEHAVIOR = new ConfigOptionList("pasteReplaceBehavior",
                ReplaceBehavior.NONE, "What a paste does to blocks already in the world");
        public static final ConfigString TOOL_ITEM = new ConfigString("toolItem", "minecraft:stick",
                "The item used as the tool");
        public static final ConfigBoolean TOOL_ITEM_ENABLED = new ConfigBoolean("toolItemEnabled", true,
                "Whether the tool item does anything");
    }

    public static final class Visuals {
        private Visuals() {}

        public static final ConfigBoolean ENABLE_RENDERING = new ConfigBoolean("enableRendering", true,
                "Main rendering toggle");
        public static final ConfigBoolean ENABLE_SCHEMATIC_RENDERING = new ConfigBoolean("enableSchematicRendering", true,
                "Render schematics");
        public static final ConfigBoolean ENABLE_SCHEMATIC_BLOCKS = new ConfigBoolean("enableSchematicBlocksRendering", true,
                "Render schematic blocks");
    }
}
