// Stand-in replacement for Litematica's SchematicWorldHandler (stubs/): only what Architect calls.
package fi.dy.masa.litematica.world;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/** Gives the schematic world while a game world is loaded. */
public final class SchematicWorldHandler {
    private static final WorldSchematic WORLD = new WorldSchematic();

    private SchematicWorldHandler() {}

    public static @Nullable WorldSchematic getSchematicWorld() {
        return Minecraft.getInstance().level == null ? null : WORLD;
    }
}
