// Stand-in replacement for Litematica's DataManager (stubs/): only what Architect calls.
package fi.dy.masa.litematica.data;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.litematica.selection.SelectionManager;
import fi.dy.masa.litematica.tool.ToolMode;

/** The per-world state: placements, the area selection and the tool mode. */
public class DataManager {
    private static final SchematicPlacementManager PLACEMENTS = new SchematicPlacementManager();
    private static final SelectionManager SELECTION = new SelectionManager();
    private static ToolMode toolMode = ToolMode.AREA_SELECTION;

    private DataManager() {}

    public static SchematicPlacementManager getSchematicPlacementManager() { return PLACEMENTS; }
    public static SelectionManager getSelectionManager() { return SELECTION; }
    public static ToolMode getToolMode() { return toolMode; }
    public static void setToolMode(ToolMode mode) { toolMode = mode; }
}
