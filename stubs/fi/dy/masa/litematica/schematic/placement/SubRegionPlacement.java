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
    private final BlockPos defaultPos;
    private BlockPos pos;
    private Rotation rotation = Rotation.NONE;
    private Mirror mirror = Mirror.NONE;
    private boolean enabled = true;
    private boolean renderingEnabled = true;

    public SubRegionPlacement(BlockPos pos, String name) {
        this.name = name;
        this.defaultPos = pos;
        this.pos = pos;
    }

    public String getName() { return name; }
    public BlockPos getPos() { return pos; }
    public BlockPos getDefaultPos() { return defaultPos; }
    public Rotation getRotation() { return rotation; }
    public Mirror getMirror() { return mirror; }
    public boolean isEnabled() { return enabled; }
    public boolean isRenderingEnabled() { return enabled && renderingEnabled; }

    void setPos(BlockPos pos) { this.pos = pos; }
    void setEnabled(boolean enabled) { this.enabled = enabled; }
    void setRenderingEnabled(boolean renderingEnabled) { this.renderingEnabled = renderingEnabled; }

    public boolean isRegionPlacementModifiedFromDefault() {
        return !pos.equals(defaultPos) || rotation != Rotation.NONE || mirror != Mirror.NONE || !enabled;
    }

    boolean matches(RequiredEnabled required) {
        return switch (required) {
            case ANY -> true;
            case PLACEMENT_ENABLED -> enabled;
            case RENDERING_ENABLED -> isRenderingEnabled();
        };
    }
}
