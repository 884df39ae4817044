// Stand-in for Minecraft's Mob (stubs/): only what Architect calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob. */
public class Mob extends LivingEntity {
    public Mob(EntityType<?> type, Level level) { super(type, level); }
}
