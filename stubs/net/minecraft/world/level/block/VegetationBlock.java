// Stand-in for Minecraft's VegetationBlock (stubs/): only what Architect calls.
package net.minecraft.world.level.block;

import java.util.List;

import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

/** A plant that needs ground below it and that nothing collides with (flowers, grass, saplings, crops). */
public class VegetationBlock extends Block {
    public VegetationBlock(int flags, List<Property<?>> properties) {
        super(MapColor.PLANT, flags | NEEDS_SUPPORT | NO_COLLISION, properties);
    }
}
