// Stand-in replacement for Litematica's SchematicPlacementEventFlag (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic.placement;

/** The placement events a listener asks for. */
public enum SchematicPlacementEventFlag { ON_ADDED, ON_REMOVED, ON_SELECTED }
