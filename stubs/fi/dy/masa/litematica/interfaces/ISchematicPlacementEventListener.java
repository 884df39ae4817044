// Stand-in replacement for Litematica's ISchematicPlacementEventListener (stubs/): only what Architect calls.
package fi.dy.masa.litematica.interfaces;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;

import org.jspecify.annotations.Nullable;

/** Told about placements being added, removed and selected. */
public interface ISchematicPlacementEventListener {
    void onPlacementAdded(SchematicPlacement placement);

    void onPlacementRemoved(SchematicPlacement placement);

    void onPlacementSelected(@Nullable SchematicPlacement previous, @Nullable SchematicPlacement now);
}
