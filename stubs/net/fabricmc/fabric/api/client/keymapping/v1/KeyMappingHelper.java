// Stand-in for Fabric API's KeyMappingHelper (stubs/): only what Architect calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/** Adds a mod's key mapping to the client's options. */
public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        Minecraft.getInstance().options.addKeyMapping(mapping);
        return mapping;
    }
}
