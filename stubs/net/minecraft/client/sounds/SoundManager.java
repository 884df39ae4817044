// Stand-in for Minecraft's SoundManager (stubs/): only what Architect calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays sounds: each one is recorded for the launcher to print. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public synchronized void play(SoundInstance sound) {
        played.add(sound);
    }

    /** The sounds played since the last call, oldest first; the list is emptied. */
    public synchronized List<SoundInstance> drainPlayed() {
        List<SoundInstance> out = List.copyOf(played);
        played.clear();
        return out;
    }
}
