// Stand-in for Minecraft's SoundInstance (stubs/): only what Architect calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** A sound to play. */
public interface SoundInstance {
    Identifier getIdentifier();
}
