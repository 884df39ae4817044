// Stand-in for Minecraft's Abilities (stubs/): only what Architect calls.
package net.minecraft.world.entity.player;

/** A player's ability flags. */
public class Abilities {
    public boolean invulnerable;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
