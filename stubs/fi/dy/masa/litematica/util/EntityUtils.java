// Stand-in replacement for Litematica's EntityUtils (stubs/): only what Architect calls.
package fi.dy.masa.litematica.util;

import fi.dy.masa.litematica.config.Configs;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.client.player.LocalPlayer;

public final class EntityUtils {
    private EntityUtils() {}

    /** Whether the player holds the configured tool item in the main hand. */
    public static boolean hasToolItem(LocalPlayer player) {
        return BuiltInRegistries.ITEM.getKey(player.getInventory().getSelectedItem().getItem()).toString()
                .equals(Configs.Generic.TOOL_ITEM.getStringValue());
    }
}
