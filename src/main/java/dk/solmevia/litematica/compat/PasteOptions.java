/*
 * Hands out Litematica's own paste config objects: the strict command setting, the layer behaviour
 * option list, and the entry of that list for pasting every layer.
 */
package dk.solmevia.litematica.compat;

import fi.dy.masa.litematica.config.Configs;
import fi.dy.masa.litematica.util.PasteLayerBehavior;
import fi.dy.masa.malilib.config.IConfigOptionListEntry;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigOptionList;

import org.jspecify.annotations.Nullable;

// Litematica's paste related config options and their values.
public final class PasteOptions {
    private PasteOptions() {}

    /**
     * The config object itself, not its current value; read or change it through malilib's option
     * methods.
     */
    public static @Nullable ConfigBoolean commandUseStrict() {
        return Configs.Generic.COMMAND_USE_STRICT;
    }

    public static @Nullable ConfigOptionList layerBehavior() {
        return Configs.Generic.PASTE_LAYER_BEHAVIOR;
    }

    // The layer behaviour "paste every layer".
    public static @Nullable IConfigOptionListEntry layerAll() {
        return PasteLayerBehavior.ALL;
    }
}
