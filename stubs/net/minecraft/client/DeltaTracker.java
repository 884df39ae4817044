// Stand-in for Minecraft's DeltaTracker (stubs/): only what Architect calls.
package net.minecraft.client;

/** The partial tick of a frame. */
public interface DeltaTracker {
    DeltaTracker ONE = partial -> 1f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
