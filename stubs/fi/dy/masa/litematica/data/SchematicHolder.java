// Stand-in replacement for Litematica's SchematicHolder (stubs/): only what Architect calls.
package fi.dy.masa.litematica.data;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The loaded schematics, cached by file. */
public class SchematicHolder {
    private static final SchematicHolder INSTANCE = new SchematicHolder();

    private final Map<Path, LitematicaSchematic> loaded = new HashMap<>();

    public static SchematicHolder getInstance() { return INSTANCE; }

    /** The schematic of a file, loaded on first use and kept; null when it can't be read. */
    public @Nullable LitematicaSchematic getOrLoad(Path file) {
        Path key = file.toAbsolutePath().normalize();
        LitematicaSchematic s = loaded.get(key);
        if (s == null && key.getParent() != null) {
            s = LitematicaSchematic.createFromFile(key.getParent(), key.getFileName().toString());
            if (s != null) loaded.put(key, s);
        }
        return s;
    }

    public boolean removeSchematic(LitematicaSchematic schematic) {
        return loaded.values().removeIf(s -> s == schematic);
    }
}
