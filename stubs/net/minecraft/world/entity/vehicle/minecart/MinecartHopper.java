// Stand-in for Minecraft's MinecartHopper (stubs/): only what Architect calls.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A hopper minecart. */
public class MinecartHopper extends Entity {
    public MinecartHopper(Level level, double x, double y, double z) {
        super(EntityType.HOPPER_MINECART, level);
        setPos(x, y, z);
    }
}
