// Stand-in replacement for Litematica's SubRegionPlacement (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** One region of a placement: its position relative to the placement origin and its flags. */
public class SubRegionPlacement {
    /** Which regions a query includes. */
    public enum RequiredEnabled { ANY, PLACEMENT_ENABLED, RENDERING_ENABLED }

    private final String name;
    private final BlockPos pos;
    private Rotation rotation = Rotation.NONE;
    private Mirror mirror = Mirror.NONE;
    private boolean enabled = true;

    public SubRegionPlacement(BlockPos pos, String name) {
        this.name = name;
        this.pos = pos;
    }

    public String getName() { return name; }
    public BlockPos getPos() { return pos; }
    /** Regions are never moved here, so the default position is the position. */
    public BlockPos getDefaultPos() { return pos; }
    public Rotation getRotation() { return rotation; }
    public Mirror getMirror() { return mirror; }
    public boolean isEnabled() { return enabled; }
    public boolean isRenderingEnabled() { return enabled; }

    void setEnabled(boolean enabled) { this.enabled = enabled; }

    boolean matches(RequiredEnabled required) {
        return switch (required) {
            case ANY -> true;
            case PLACEMENT_ENABLED -> enabled;
            case RENDERING_ENABLED -> isRenderingEnabled();
        };
    }
}
