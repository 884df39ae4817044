// Stand-in replacement for Litematica's FileType (stubs/): only what Architect calls.
package fi.dy.masa.litematica.util;

import java.nio.file.Path;
import java.util.Locale;

/** The schematic file kinds, told apart by extension. */
public enum FileType {
    LITEMATICA_SCHEMATIC,
    SCHEMATICA_SCHEMATIC,
    SPONGE_SCHEMATIC,
    VANILLA_STRUCTURE,
    INVALID;

    public static FileType fromFile(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".litematic")) return LITEMATICA_SCHEMATIC;
        if (name.endsWith(".schematic")) return SCHEMATICA_SCHEMATIC;
        if (name.endsWith(".schem")) return SPONGE_SCHEMATIC;
        if (name.endsWith(".nbt")) return VANILLA_STRUCTURE;
        return INVALID;
    }
}
