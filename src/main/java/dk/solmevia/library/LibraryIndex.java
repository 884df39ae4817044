package dk.solmevia.library;

import dk.solmevia.world.Palettes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The on-disk shape of the schematic library index (Gson field mapping; {@link #format} gates
 * incompatible files).
 */
public final class LibraryIndex {
    /**
     * Raising this makes IndexStore.load discard existing files and rebuild from scratch.
     */
    public static final int FORMAT = 1;

    public int format = FORMAT;
    /**
     * Epoch milliseconds at which the index was built.
     */
    public long generatedAt;
    /** Entries dropped because the index hit its entry or size cap, newest files kept first. */
    public int truncated;
    /** Files the current scan never reached because its time budget ran out (the next scan parses them). */
    public int pending;
    /**
     * Gson can set this to null from a JSON null; IndexStore.load treats that as a missing index.
     */
    public List<Entry> entries = new ArrayList<>();

    public static final class Entry {
        /** SHA-256 prefix of relative path + size + mtime: changes exactly when the content may. */
        public String id;
        /** Path relative to the schematics folder, '/'-separated. */
        public String path;
        /**
         * Size in bytes and modification time in epoch milliseconds, the same values hashed into
         * id.
         */
        public long bytes;
        public long mtime;
        public @Nullable String skipped; // code of a SchematicReader.SkipReason
        public @Nullable String note;
        public @Nullable String name;
        public @Nullable String author;
        public @Nullable String description;
        /**
         * Zero, together with a zero block count and null summary fields, whenever the entry is
         * skipped.
         */
        public int regions;
        /** Bounding box {x, y, z}. */
        public int @Nullable [] size;
        public long blocks;
        /** Most frequent block ids with counts. */
        public @Nullable Map<String, Integer> topPalette;
        /** Normalized block counts describing the schematic's style. */
        public @Nullable Map<String, Double> stylePalette;
        public Palettes.@Nullable Style style;
        public @Nullable Sketch sketch;
        public @Nullable Silhouette silhouette;
        /** True when a cached preview exists. */
        public boolean preview;
    }

    /** Coarse overview sketch of the schematic. */
    public static final class Sketch {
        public int cols;
        public int rows;
        public int step;
        public int heightStep;
        /** One char per cell encoding the height. */
        public String heights = "";
        /** One char per cell encoding the material. */
        public String materials = "";
        /** The legend for {@link #materials}: letter → block id. */
        public Map<String, String> legend = new LinkedHashMap<>();
    }

    /** Silhouette grids, top row down. */
    public static final class Silhouette {
        public int cols;
        public int rows;
        public int step;
        public int vstep;
        public String rowsTopDown = "";
    }
}
