package dk.solmevia.ghost;

import dk.solmevia.compat.Nbt;
import dk.solmevia.world.Palettes;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Splits a multi-region {@code .litematic} into one single-region document per region, so a part
 * can be handled on its own.
 *
 * <p>The split works on the raw NBT rather than through Litematica's object model.
 */
public final class PartFiles {
    /** A ceiling well above anything plausible, only there to refuse a decompression bomb. */
    private static final long MAX_NBT_BYTES = 256L * 1024 * 1024;

    private PartFiles() {}

    /** Reads a gzip-compressed litematic, bounding the decompressed size so a bomb cannot OOM. */
    public static CompoundTag read(Path file) throws IOException {
        return Nbt.readCompressed(file, MAX_NBT_BYTES);
    }

    /** The region names, sorted case-insensitively for stable, player-friendly ordering. */
    public static List<String> regionNames(CompoundTag root) {
        // A missing Regions compound yields an empty list, and split then returns an empty map.
        List<String> names = new ArrayList<>(Nbt.keys(Nbt.compoundOrEmpty(root, "Regions")));
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Produces one complete single-region document per region, keyed by region name.
     *
     * <p>Each output is the source with its {@code Regions} narrowed to that one region and its
     * {@code Metadata} re-derived for it. The source is never mutated.
     */
    public static Map<String, CompoundTag> split(CompoundTag root, String buildName) {
        CompoundTag regions = Nbt.compoundOrEmpty(root, "Regions");
        Map<String, CompoundTag> out = new LinkedHashMap<>();
        for (String name : regionNames(root)) {
            // The copy keeps the source region untouched when it is put into the new document.
            CompoundTag region = Nbt.compoundOrEmpty(regions, name).copy();

            // Copying the whole root keeps every other top-level key; only Regions and Metadata
            // are replaced.
            CompoundTag one = root.copy();
            CompoundTag rs = new CompoundTag();
            rs.put(name, region);
            one.put("Regions", rs);

            CompoundTag meta = Nbt.compoundOrEmpty(root, "Metadata").copy();
            CompoundTag size = Nbt.compoundOrEmpty(region, "Size");
            // Size components may be negative; only their magnitude is used for the metadata.
            int sx = Math.abs(Nbt.intOr(size, "x", 0));
            int sy = Math.abs(Nbt.intOr(size, "y", 0));
            int sz = Math.abs(Nbt.intOr(size, "z", 0));
            CompoundTag enclosing = new CompoundTag();
            enclosing.putInt("x", sx);
            enclosing.putInt("y", sy);
            enclosing.putInt("z", sz);
            meta.put("EnclosingSize", enclosing);
            meta.putInt("RegionCount", 1);
            // Clamped, e.g. 2000 × 2000 × 1000 = 4,000,000,000 overflows int and is stored as
            // Integer.MAX_VALUE.
            meta.putInt("TotalVolume", (int) Math.min(Integer.MAX_VALUE, (long) sx * sy * sz));
            meta.putInt("TotalBlocks", blockCount(region, (long) sx * sy * sz));
            meta.putString("Name", buildName + " - " + name);
            one.put("Metadata", meta);

            out.put(name, one);
        }
        return out;
    }

    /**
     * Non-air blocks in a region, decoded from its packed state indices (used for the
     * {@code TotalBlocks} metadata).
     */
    static int blockCount(CompoundTag region, long volume) {
        ListTag palette = Nbt.listOrEmpty(region, "BlockStatePalette");
        int n = palette.size();
        // An empty palette or zero volume counts no blocks.
        if (n == 0 || volume <= 0) return 0;
        boolean[] block = new boolean[n];
        for (int i = 0; i < n; i++) {
            // A palette entry with no Name counts as air.
            block[i] = !Palettes.isAirLike(Nbt.stringOr(Nbt.compoundOrEmpty(palette, i), "Name", "minecraft:air"));
        }
        long[] longs = Nbt.longArrayOrEmpty(region, "BlockStates");
        // Bits per entry is ceil(log2 n) with a minimum of 2, e.g. n = 5 gives 3 bits and n = 1
        // gives 2.
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(n - 1));
        long mask = (1L << bits) - 1;
        int count = 0;
        for (long i = 0; i < volume; i++) {
            // Entries are packed end to end across longs: bit is the global offset, w the long,
            // off the position in it.
            long bit = i * bits;
            int w = (int) (bit >>> 6);
            int off = (int) (bit & 63);
            // A BlockStates array shorter than the volume ends the count early instead of failing.
            if (w >= longs.length) break;
            long v = longs[w] >>> off;
            // An entry straddling two longs takes its high bits from the next one, e.g. bits = 3,
            // i = 21 starts at bit 63.
            if (off + bits > 64 && w + 1 < longs.length) v |= longs[w + 1] << (64 - off);
            int idx = (int) (v & mask);
            // Indices beyond the palette are ignored.
            if (idx < n && block[idx]) count++;
        }
        return count;
    }
}
