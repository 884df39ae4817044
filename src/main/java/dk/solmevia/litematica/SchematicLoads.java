package dk.solmevia.litematica;

import dk.solmevia.compat.Nbt;
import dk.solmevia.litematica.compat.SchematicFiles;
import dk.solmevia.litematica.compat.SchematicNbt;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.nbt.CompoundTag;

import org.jspecify.annotations.Nullable;

/**
 * The seam for reading schematics off disk. Every read goes through here so the
 * folder rules apply to them all.
 */
public final class SchematicLoads {

    /**
     * The most NBT bytes a read accepts: room for big builds, while bounding a
     * hostile or corrupt file.
     */
    static final long MAX_NBT_BYTES = 256L << 20;

    private SchematicLoads() {}

    /** Where this pack's builds live. Beside the saves, never in them. */
    public static Path buildsRoot() {
        // The path is absolute and normalised so that requireUnder's lexical prefix test compares
        // like with like.
        return FabricLoader.getInstance()
                .getGameDir()
                .resolve("architect")
                .resolve("builds")
                .toAbsolutePath()
                .normalize();
    }

    /** Where this pack's baselines live. */
    public static Path snapshotsRoot() {
        return FabricLoader.getInstance()
                .getGameDir()
                .resolve("architect")
                .resolve("snapshots")
                .toAbsolutePath()
                .normalize();
    }

    /**
     * Check that {@code file} is inside this pack's builds folder, returning an
     * absolute, normalised path — or throwing {@link IllegalArgumentException}. This confines
     * the mod to its own data and keeps a path typed into an Architect command
     * from reading anywhere else.
     */
    public static Path requireBuild(Path file) {
        return SchematicPaths.requireUnder(file, buildsRoot());
    }

    /**
     * Allow reads under either of Architect's sources — the builds folder or
     * the snapshots folder. Anywhere else is still refused.
     */
    public static Path requirePasteSource(Path file) {
        // The path is normalised before the prefix test, so a path containing ".." is judged by
        // where it actually ends up. Anything not under the snapshots folder falls to the builds
        // rule, which throws outside builds.
        Path abs = file.toAbsolutePath().normalize();
        if (abs.startsWith(snapshotsRoot())) {
            return SchematicPaths.requireUnder(abs, snapshotsRoot());
        }
        return requireBuild(abs);
    }

    /**
     * The raw NBT of a file Architect may paste, read before any schematic is
     * built so its data version can be checked first.
     */
    public static CompoundTag readNbt(Path file) throws IOException {
        // The path is confined before any bytes are read, and the read is capped at MAX_NBT_BYTES.
        return Nbt.readCompressed(requirePasteSource(file), MAX_NBT_BYTES);
    }

    /**
     * A schematic from an NBT root already read. A root older than the game is
     * left to Litematica's own loader to read from the file.
     */
    public static LitematicaSchematic fromNbt(Path file, CompoundTag root) {
        // The path is checked again here, since the root may have been read by any caller.
        Path abs = requirePasteSource(file);
        // For an older root, the root already read is discarded and Litematica rereads the file
        // itself.
        var schematic = SchematicNbt.olderThanGame(root)
                ? SchematicFiles.createFromFile(abs.getParent(), abs.getFileName().toString())
                : SchematicFiles.fromNbtRoot(abs, root);
        if (schematic == null) {
            throw new IllegalArgumentException("Litematica could not read " + abs.getFileName());
        }
        return schematic;
    }

    /** Litematica's own loader, for files it can read itself. */
    public static @Nullable LitematicaSchematic createFromFile(Path file) {
        Path abs = requirePasteSource(file);
        return SchematicFiles.createFromFile(abs.getParent(), abs.getFileName().toString());
    }

    /** Load a build, or return the cached copy. */
    public static @Nullable LitematicaSchematic getOrLoadBuild(Path file) {
        // Only the builds folder counts here; snapshot paths are refused.
        return SchematicFiles.getOrLoad(requireBuild(file));
    }

    /**
     * The schematic object from an NBT root we already read, for places that
     * only need its bounds. It trusts the root it is handed rather than going
     * through {@link #fromNbt}. Not for pasting: a paste goes through
     * {@link #fromNbt}.
     */
    public static LitematicaSchematic summaryOnly(Path file, CompoundTag root) {
        // No folder check on this path.
        LitematicaSchematic schematic = SchematicFiles.fromNbtRoot(file, root);
        if (schematic == null) {
            throw new IllegalArgumentException("Litematica could not read " + file.getFileName());
        }
        return schematic;
    }

    /**
     * A schematic loaded from anywhere, for development only. This is the one
     * place at which the folder rule is lifted. Both methods throw outside a
     * development environment.
     */
    public static @Nullable LitematicaSchematic devGetOrLoad(Path file) {
        requireDev();
        return SchematicFiles.getOrLoad(file.toAbsolutePath().normalize());
    }

    public static @Nullable LitematicaSchematic devCreateFromFile(Path dir, String fileName) {
        requireDev();
        return SchematicFiles.createFromFile(dir, fileName);
    }

    private static void requireDev() {
        // Throws IllegalStateException, so neither dev load runs in a normal game.
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()) {
            throw new IllegalStateException("dev-only schematic load outside the development environment");
        }
    }
}
