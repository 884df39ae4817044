// Stand-in for Minecraft's Biome (stubs/): only what Architect calls.
package net.minecraft.world.level.biome;

/** A biome; the stand-in knows them only by key. */
public final class Biome {
    public Biome() {}
}
