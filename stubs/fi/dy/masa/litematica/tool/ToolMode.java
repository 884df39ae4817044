// Stand-in replacement for Litematica's ToolMode (stubs/): only what Architect calls.
package fi.dy.masa.litematica.tool;

/** What the tool item does. */
public enum ToolMode {
    AREA_SELECTION,
    SCHEMATIC_PLACEMENT,
    FILL,
    REPLACE_BLOCK,
    PASTE_SCHEMATIC,
    DELETE
}
