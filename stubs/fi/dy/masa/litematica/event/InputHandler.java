// Stand-in replacement for Litematica's InputHandler (stubs/): only what Architect calls.
package fi.dy.masa.litematica.event;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.selection.AreaSelection;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.litematica.tool.ToolMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** Moves the selected thing a few blocks the way the camera faces. */
public final class InputHandler {
    private InputHandler() {}

    /**
     * Nudges by {@code amount} blocks along the entity's facing: the selected placement in
     * placement mode, else the selected box of the area selection. True when something moved.
     */
    public static boolean nudgeSelection(int amount, ToolMode mode, @Nullable Entity entity) {
        if (entity == null || amount == 0) return false;
        Direction d = entity.getDirection();
        if (mode == ToolMode.SCHEMATIC_PLACEMENT) {
            SchematicPlacement p = DataManager.getSchematicPlacementManager().getSelectedSchematicPlacement();
            if (p == null || p.isLocked()) return false;
            p.setOrigin(p.getOrigin().relative(d, amount), message -> {});
            return true;
        }
        AreaSelection sel = DataManager.getSelectionManager().getCurrentSelection();
        Box box = sel == null ? null : sel.getSelectedSubRegionBox();
        if (box == null) return false;
        BlockPos a = box.getPos1(), b = box.getPos2();
        if (a != null) box.setPos1(a.relative(d, amount));
        if (b != null) box.setPos2(b.relative(d, amount));
        return a != null || b != null;
    }
}
