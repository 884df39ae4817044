package dk.solmevia.litematica;

import dk.solmevia.compat.Nbt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jspecify.annotations.Nullable;

/**
 * Checks a {@code .litematic} received from the server before Architect uses it: no deny-listed
 * block anywhere (through {@link BlockDenyList#firstDenied}), and regions that carry nothing but
 * plain blocks — no entities, block entity data or scheduled ticks, and no unknown region fields.
 *
 * <p>A regions bag or a region that is not a compound is refused as malformed.
 *
 * <p>Stateless — every entry point takes its input as an argument.
 */
public final class BackendSchematicGuard {

    /**
     * Region fields that are accepted only as empty lists; anything else under these keys is refused.
     */
    static final Set<String> MUST_BE_EMPTY =
            Set.of("Entities", "TileEntities", "PendingBlockTicks", "PendingFluidTicks");

    /** The block-plane region fields; any region field outside these and {@link #MUST_BE_EMPTY} is refused. */
    static final Set<String> REGION_KEYS =
            Set.of("Position", "Size", "BlockStatePalette", "BlockStates");

    private BackendSchematicGuard() {
    }

    /**
     * {@code null} when the file passes; otherwise a short reason for refusing it.
     */
    public static @Nullable String firstProblem(CompoundTag root) {
        // A deny-listed block in any region refuses the whole file.
        final String denied = BlockDenyList.firstDenied(root);
        // The deny-list runs first, so a file with both a denied block and a malformed shape
        // reports the block.
        if (denied != null) {
            return "the schematic contains " + denied.strip().toLowerCase(Locale.ROOT)
                    + ", a block Architect never shows or places (command and structure blocks are refused)";
        }

        final Tag regionsTag = root.get("Regions");
        // A missing Regions tag passes as having no regions; only a Regions tag that is present
        // but not a compound is refused.
        if (regionsTag != null && !(regionsTag instanceof CompoundTag)) {
            return "the schematic's regions are malformed";
        }
        final CompoundTag regions = Nbt.compoundOrEmpty(root, "Regions");
        for (String key : Nbt.keys(regions)) {
            // A single non-compound entry refuses the whole file, not just that region.
            if (!(regions.get(key) instanceof CompoundTag region)) {
                return "the schematic's regions are malformed";
            }
            for (String field : Nbt.keys(region)) {
                if (MUST_BE_EMPTY.contains(field)) {
                    // Only an empty list is tolerated under these keys.
                    final Tag t = region.get(field);
                    // An empty list passes. A non-list value or a list with any element is
                    // refused.
                    if (!(t instanceof ListTag carrier) || !carrier.isEmpty()) {
                        return "the schematic carries " + describe(field)
                                + ", which Architect never accepts from the server (only plain blocks)";
                    }
                    // Skips the known-keys check, so these fields are not also reported as
                    // unknown.
                    continue;
                }
                // Field names are matched exactly, so a differently cased key counts as unknown.
                if (!REGION_KEYS.contains(field)) {
                    return "the schematic has an unknown region field, which Architect never accepts from the server";
                }
            }
        }
        return null;
    }

    /**
     * Read and check one blob; throws {@link IllegalArgumentException} with the reason when the file is
     * refused. A file that cannot be read counts as refused.
     */
    public static void requireSafe(byte[] litematic) {
        final CompoundTag root;
        try {
            // Read with the scan NBT cap.
            root = Nbt.readCompressed(new ByteArrayInputStream(litematic), BlockDenyList.maxScanNbtBytes());
        } catch (IOException | RuntimeException e) {
            // Any IOException or runtime failure from the reader ends in this one fixed message,
            // and the caught exception is not attached.
            throw new IllegalArgumentException("the schematic could not be read to check its blocks");
        }
        requireSafe(root);
    }

    /** Refuse an already-parsed root. */
    public static void requireSafe(CompoundTag root) {
        final String problem = firstProblem(root);
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
    }

    /**
     * Only reached for MUST_BE_EMPTY fields, so default covers the two tick keys.
     */
    private static String describe(String field) {
        return switch (field) {
            case "Entities" -> "entities";
            case "TileEntities" -> "block entity data";
            default -> "scheduled ticks";
        };
    }
}
