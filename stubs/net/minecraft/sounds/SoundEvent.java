// Stand-in for Minecraft's SoundEvent (stubs/): only what Architect calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound by id. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
