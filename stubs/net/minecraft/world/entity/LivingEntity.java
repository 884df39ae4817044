// Stand-in for Minecraft's LivingEntity (stubs/): only what Architect calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An entity with health. */
public class LivingEntity extends Entity {
    private float health = 20f;

    public LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    public boolean isDeadOrDying() { return health <= 0f; }
}
