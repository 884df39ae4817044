package dk.solmevia.litematica.compat;

import dk.solmevia.compat.Nbt;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.util.FileType;
import fi.dy.masa.malilib.util.data.tag.CompoundData;
import fi.dy.masa.malilib.util.data.tag.converter.DataConverterNbt;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jspecify.annotations.Nullable;

// NBT, through whatever vocabulary this build uses.
//
// Litematica is written around its own CompoundData; vanilla's tags are reached by converting
// through DataConverterNbt in these methods.

public final class SchematicNbt {
    private SchematicNbt() {}

    // The schematic as a vanilla CompoundTag, converted from its CompoundData.
    public static CompoundTag write(LitematicaSchematic schematic) {
        return DataConverterNbt.toVanillaCompound(schematic.writeToData());
    }

    // Resolves writeToData and the (Path, CompoundData, FileType) constructor up front, reporting a
    // miss as a NoSuchMethodError naming the member.
    public static void probe() {
        // Calling this early turns an incompatible Litematica into one named error instead of
        // failures during later saves or loads.
        try {
            LitematicaSchematic.class.getMethod("writeToData");
            // The data type is taken from data()'s return type, so the probe checks the same
            // CompoundData class this file links against.
            Class<?> data = SchematicNbt.class.getMethod("data", CompoundTag.class).getReturnType();
            LitematicaSchematic.class.getConstructor(Path.class, data, FileType.class);
        } catch (NoSuchMethodException e) {
            // The exception message carries the missing member's signature, so the error names it.
            throw new NoSuchMethodError("LitematicaSchematic." + e.getMessage());
        }
    }

    // A vanilla CompoundTag as Litematica's CompoundData.
    public static CompoundData data(CompoundTag root) {
        return DataConverterNbt.fromVanillaCompound(root);
    }

    // One block entity from a region's map as a vanilla CompoundTag, or null.
    public static @Nullable CompoundTag blockEntityAt(Map<BlockPos, ?> tiles, BlockPos pos) {
        Object tile = tiles.get(pos);
        // The cast expects every value in the map to be CompoundData; any other type throws
        // ClassCastException.
        return tile == null ? null : DataConverterNbt.toVanillaCompound((CompoundData) tile);
    }

    // Into a sub region's map, under a local block position.
    public static void putBlockEntity(Map<BlockPos, CompoundData> tiles, BlockPos rel, CompoundTag tag) {
        // An existing entry at rel is replaced.
        tiles.put(rel, DataConverterNbt.fromVanillaCompound(tag));
    }

    // Whether the schematic's data version is older than the one this build of Litematica writes;
    // a missing version counts as current.
    public static boolean olderThanGame(CompoundTag root) {
        // If this build writes version V, a file tagged V - 1 is older. Files tagged V or above
        // are not. A missing tag defaults to V, so it gives false.
        return Nbt.intOr(root, "MinecraftDataVersion", LitematicaSchematic.MINECRAFT_DATA_VERSION)
                < LitematicaSchematic.MINECRAFT_DATA_VERSION;
    }

    // The converter classes the NBT conversion here depends on.
    public static List<Class<?>> converterClasses() {
        return List.of(CompoundData.class, DataConverterNbt.class);
    }
}
