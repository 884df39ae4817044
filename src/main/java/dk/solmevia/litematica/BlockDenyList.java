package dk.solmevia.litematica;

import dk.solmevia.compat.Nbt;
import dk.solmevia.limits.ModLimits;

import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jspecify.annotations.Nullable;

/**
 * The blocks Architect never shows or places: command, structure, jigsaw and test blocks. A schematic
 * naming one of them in any region palette is refused as a whole.
 *
 * <p>Identity is normalized to the bare block id (trimmed, lower-cased, property brackets and the
 * {@code minecraft:} namespace stripped); a name in any other namespace never matches.
 */
public final class BlockDenyList {

    /** The refused blocks, by bare block id. */
    public static final Set<String> IDS = Set.of(
            "command_block", "chain_command_block", "repeating_command_block",
            "structure_block", "jigsaw", "test_block", "test_instance_block");

    /** The default scan NBT cap, 64 MiB. */
    static final long MAX_SCAN_NBT_BYTES = 64L << 20;

    /** The NBT byte cap for scanning schematics, taken from the resolved {@link ModLimits}. */
    static long maxScanNbtBytes() {
        // Read on every call, so a later ModLimits.configure changes the cap for the scans after
        // it.
        return ModLimits.current().scanNbtBytes();
    }

    private BlockDenyList() {
    }

    /** Whether a palette {@code Name} ("minecraft:command_block[facing=north]") is a refused block. */
    public static boolean isDenied(@Nullable String name) {
        if (name == null) {
            return false;
        }
        // Example: " Minecraft:Command_Block[facing=north]" becomes "command_block" after
        // trimming, lower-casing, cutting the brackets and dropping the namespace.
        String id = name.strip().toLowerCase(Locale.ROOT);
        final int brace = id.indexOf('[');
        if (brace >= 0) {
            id = id.substring(0, brace);
        }
        if (id.startsWith("minecraft:")) {
            id = id.substring("minecraft:".length());
        } else if (id.indexOf(':') >= 0) {
            return false; // a non-minecraft namespace is never on this list
        }
        return IDS.contains(id);
    }

    /**
     * The first refused name found in ANY region's palette, or {@code null}. A non-compound region or
     * palette entry is skipped here, not refused — the shape is {@link BackendSchematicGuard}'s question.
     */
    public static @Nullable String firstDenied(CompoundTag root) {
        final CompoundTag regions = Nbt.compoundOrEmpty(root, "Regions");
        for (String key : Nbt.keys(regions)) {
            // A region that is not a compound reads as empty and contributes nothing here.
            final CompoundTag region = Nbt.compoundOrEmpty(regions, key);
            final ListTag palette = Nbt.listOrEmpty(region, "BlockStatePalette");
            for (Tag entry : palette) {
                if (entry instanceof CompoundTag c) {
                    final String name = Nbt.stringOr(c, "Name", null);
                    if (isDenied(name)) {
                        // Returns the raw palette name, not the normalized id; the caller trims
                        // and lower-cases it for its message.
                        return name;
                    }
                }
            }
        }
        return null;
    }
}
