// Stand-in for Minecraft's Options (stubs/): only what Architect calls.
package net.minecraft.client;

import java.util.Arrays;

/** Client options. {@link #keyMappings} grows as mods register key mappings. */
public class Options {
    public String languageCode = "en_us";
    public KeyMapping[] keyMappings = new KeyMapping[0];
    public boolean hideGui;
    public int renderDistance = 12;

    public int getEffectiveRenderDistance() { return renderDistance; }

    /** Adds a key mapping (what the Fabric key mapping helper does). */
    public synchronized void addKeyMapping(KeyMapping k) {
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = k;
    }
}
