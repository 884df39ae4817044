// Stand-in replacement for Litematica's FileType (stubs/): only what Architect calls.
package fi.dy.masa.litematica.util;

/** The schematic file kinds. */
public enum FileType {
    LITEMATICA_SCHEMATIC,
    SCHEMATICA_SCHEMATIC,
    SPONGE_SCHEMATIC,
    VANILLA_STRUCTURE,
    INVALID
}
