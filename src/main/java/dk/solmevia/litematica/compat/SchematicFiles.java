package dk.solmevia.litematica.compat;

import fi.dy.masa.litematica.data.SchematicHolder;
import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.util.FileType;
import fi.dy.masa.malilib.util.data.tag.CompoundData;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;

import org.jspecify.annotations.Nullable;

// How a placement reaches its source file, and how schematics are loaded from files.
public final class SchematicFiles {
    private SchematicFiles() {}

    // The placement's source file, or null when it has none.
    public static @Nullable Path of(SchematicPlacement placement) {
        return placement.getSchematicFile();
    }

    // Loads a schematic from a file in dir.
    public static @Nullable LitematicaSchematic createFromFile(Path dir, String fileName) {
        // Returns null when Litematica cannot build a schematic from the file, so callers must
        // check.
        return LitematicaSchematic.createFromFile(dir, fileName);
    }

    /**
     * Goes through SchematicHolder's shared instance, so a file it already holds is returned
     * without reading it again.
     */
    public static @Nullable LitematicaSchematic getOrLoad(Path file) {
        return SchematicHolder.getInstance().getOrLoad(file);
    }

    // Builds a schematic from an already parsed NBT root.
    public static @Nullable LitematicaSchematic fromNbtRoot(Path file, CompoundTag root) {
        // Convert first. The next line clears root, so this call must stay above it.
        CompoundData data = SchematicNbt.data(root);
        // Let go of the vanilla tag before the schematic is built.
        root = null;
        return new LitematicaSchematic(file, data, FileType.LITEMATICA_SCHEMATIC);
    }

}
