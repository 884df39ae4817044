package dk.solmevia.library;

import dk.solmevia.world.Palettes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Turns one read schematic into the searchable summary of its {@link LibraryIndex.Entry}: metadata,
 * size, block counts, the top and style palettes, the style, a top-down sketch and a side
 * silhouette. One pass over the blocks; memory stays bounded whatever the schematic's size.
 */
public final class SchematicSummarizer {

    /** Block ids kept in {@link LibraryIndex.Entry#topPalette}. */
    static final int TOP_PALETTE = 12;
    /** Families kept in {@link LibraryIndex.Entry#stylePalette}. */
    static final int STYLE_PALETTE = 6;
    /** Largest sketch side in cells. */
    static final int SKETCH_CELLS = 32;
    /** Largest silhouette width and height in cells. */
    static final int SILHOUETTE_COLS = 32;
    static final int SILHOUETTE_ROWS = 24;
    /** Column cells tracked for the roof reading; wider schematics group columns. */
    private static final int MAX_COLUMNS = 1 << 18;
    /** Sketch height levels, lowest first; '.' marks an empty cell. */
    private static final String LEVELS = "123456789abcdefghijklmnopqrstuvwxyz";
    /** Sketch material letters, most common top block first; '+' stands for the rest. */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /** Blocks between deadline checks. */
    private static final int CHECK_EVERY = 1 << 16;

    private SchematicSummarizer() {}

    /**
     * Fills {@code e} from {@code data}.
     *
     * @throws SchematicReader.Skip TOO_MANY_BLOCKS over {@code maxVolume}, TIMEOUT past the deadline
     */
    public static void summarize(SchematicReader.Data data, LibraryIndex.Entry e, long maxVolume,
                                 long deadlineNanos) {
        int sx = data.sizeX();
        int sy = data.sizeY();
        int sz = data.sizeZ();
        long volume = LitematicBounds.boxVolume(sx, sy, sz);
        if (volume > maxVolume) {
            throw new SchematicReader.Skip(SchematicReader.SkipReason.TOO_MANY_BLOCKS,
                    volume + " blocks in its box, limit " + maxVolume);
        }
        checkDeadline(deadlineNanos);
        Pass pass = new Pass(sx, sy, sz, maxVolume, deadlineNanos);
        data.forEachBlock(pass, deadlineNanos);
        checkDeadline(deadlineNanos);

        SchematicReader.Meta meta = data.meta();
        e.name = blankToNull(meta.name());
        e.author = blankToNull(meta.author());
        e.description = blankToNull(meta.description());
        e.regions = meta.regionCount();
        e.preview = meta.hasPreview();
        e.size = new int[]{sx, sy, sz};
        e.blocks = pass.blocks;
        Map<String, Integer> top = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> t : Palettes.top(pass.counts, TOP_PALETTE)) {
            top.put(t.getKey(), t.getValue());
        }
        e.topPalette = top;
        e.stylePalette = Palettes.stylePalette(pass.counts, STYLE_PALETTE);
        e.style = Palettes.style(pass.counts, pass.roof());
        e.sketch = pass.sketch();
        e.silhouette = pass.silhouette();
    }

    private static void checkDeadline(long deadlineNanos) {
        if (System.nanoTime() > deadlineNanos) {
            throw new SchematicReader.Skip(SchematicReader.SkipReason.TIMEOUT, "summarizing took too long");
        }
    }

    private static @Nullable String blankToNull(@Nullable String s) {
        return s == null || s.isBlank() ? null : s.strip();
    }

    /** The one pass over the blocks: counts, per-column tops and the coarse grids. */
    private static final class Pass implements SchematicReader.BlockSink {
        final Map<String, Integer> counts = new HashMap<>();
        /** Interned ids, so the grids hold small ints. */
        private final Map<String, Integer> idIndex = new HashMap<>();
        private final List<String> ids = new ArrayList<>();
        private final long maxBlocks;
        private final long deadlineNanos;
        long blocks;

        private final int sy;
        /** Column grid: cs x cs columns per cell, for the roof reading. */
        private final int cs;
        private final int ccols;
        private final int[] colTop;
        private final int[] colTopId;
        private final int[] colBottom;
        private final int[] colCount;

        /** Sketch grid: step x step columns per cell, highest block wins. */
        private final int step;
        private final int cols;
        private final int rows;
        private final int[] cellTop;
        private final int[] cellTopId;

        /** Silhouette: the x/y projection, step x vstep per cell. */
        private final int sstep;
        private final int vstep;
        private final int scols;
        private final int srows;
        private final boolean[] side;

        Pass(int sx, int sy, int sz, long maxBlocks, long deadlineNanos) {
            this.sy = sy;
            this.maxBlocks = maxBlocks;
            this.deadlineNanos = deadlineNanos;
            int c = 1;
            while ((long) ceilDiv(sx, c) * ceilDiv(sz, c) > MAX_COLUMNS) {
                c++;
            }
            cs = c;
            ccols = ceilDiv(sx, c);
            int ccells = ccols * ceilDiv(sz, c);
            colTop = filled(ccells, -1);
            colTopId = new int[ccells];
            colBottom = filled(ccells, Integer.MAX_VALUE);
            colCount = new int[ccells];

            step = Math.max(1, ceilDiv(Math.max(sx, sz), SKETCH_CELLS));
            cols = ceilDiv(sx, step);
            rows = ceilDiv(sz, step);
            cellTop = filled(cols * rows, -1);
            cellTopId = new int[cols * rows];

            sstep = Math.max(1, ceilDiv(sx, SILHOUETTE_COLS));
            vstep = Math.max(1, ceilDiv(sy, SILHOUETTE_ROWS));
            scols = ceilDiv(sx, sstep);
            srows = ceilDiv(sy, vstep);
            side = new boolean[scols * srows];
        }

        @Override
        public void accept(int x, int y, int z, String blockId) {
            if (Palettes.isAirLike(blockId)) {
                return;
            }
            if (++blocks > maxBlocks) {
                throw new SchematicReader.Skip(SchematicReader.SkipReason.TOO_MANY_BLOCKS,
                        "more than " + maxBlocks + " blocks");
            }
            if (blocks % CHECK_EVERY == 0) {
                checkDeadline(deadlineNanos);
            }
            counts.merge(blockId, 1, Integer::sum);
            if (Palettes.isIgnored(blockId)) {
                return; // barriers and lights count, but shape nothing
            }
            int id = idIndex.computeIfAbsent(blockId, k -> {
                ids.add(k);
                return ids.size() - 1;
            });
            int c = (z / cs) * ccols + x / cs;
            if (y > colTop[c]) {
                colTop[c] = y;
                colTopId[c] = id;
            }
            colBottom[c] = Math.min(colBottom[c], y);
            colCount[c]++;
            int s = (z / step) * cols + x / step;
            if (y > cellTop[s]) {
                cellTop[s] = y;
                cellTopId[s] = id;
            }
            side[(y / vstep) * scols + x / sstep] = true;
        }

        /**
         * The most common top block over the columns that have open space under their top, when
         * such covered columns are at least 4 and 30% of the footprint; else null.
         */
        @Nullable String roof() {
            Map<String, Integer> tops = new HashMap<>();
            int footprint = 0;
            int covered = 0;
            for (int c = 0; c < colTop.length; c++) {
                if (colTop[c] < 0) {
                    continue;
                }
                footprint++;
                // Fewer blocks than the span from bottom to top (over the grouped columns): a gap.
                if (colCount[c] < (long) (colTop[c] - colBottom[c] + 1) * cs * cs) {
                    covered++;
                    tops.merge(ids.get(colTopId[c]), 1, Integer::sum);
                }
            }
            if (covered < 4 || covered * 10L < footprint * 3L) {
                return null;
            }
            return Palettes.sortDesc(tops).get(0).getKey();
        }

        LibraryIndex.Sketch sketch() {
            int hstep = Math.max(1, ceilDiv(sy, LEVELS.length()));
            // Letters go to the most common top materials over the sketch's cells.
            Map<String, Integer> byCells = new HashMap<>();
            for (int s = 0; s < cellTop.length; s++) {
                if (cellTop[s] >= 0) {
                    byCells.merge(ids.get(cellTopId[s]), 1, Integer::sum);
                }
            }
            Map<String, Character> letter = new HashMap<>();
            LibraryIndex.Sketch k = new LibraryIndex.Sketch();
            for (Map.Entry<String, Integer> m : Palettes.sortDesc(byCells)) {
                if (letter.size() == LETTERS.length()) {
                    break;
                }
                char ch = LETTERS.charAt(letter.size());
                letter.put(m.getKey(), ch);
                k.legend.put(String.valueOf(ch), m.getKey());
            }
            StringBuilder heights = new StringBuilder();
            StringBuilder materials = new StringBuilder();
            for (int r = 0; r < rows; r++) {
                if (r > 0) {
                    heights.append('\n');
                    materials.append('\n');
                }
                for (int c = 0; c < cols; c++) {
                    int s = r * cols + c;
                    if (cellTop[s] < 0) {
                        heights.append('.');
                        materials.append('.');
                        continue;
                    }
                    // Level n covers heights up to n * hstep blocks above the schematic's floor.
                    int level = Math.min(LEVELS.length(), ceilDiv(cellTop[s] + 1, hstep));
                    heights.append(LEVELS.charAt(level - 1));
                    materials.append(letter.getOrDefault(ids.get(cellTopId[s]), '+'));
                }
            }
            k.cols = cols;
            k.rows = rows;
            k.step = step;
            k.heightStep = hstep;
            k.heights = heights.toString();
            k.materials = materials.toString();
            return k;
        }

        /** Seen from the side (x across, y up), top row first: '#' filled, '.' open. */
        LibraryIndex.Silhouette silhouette() {
            StringBuilder b = new StringBuilder();
            for (int r = srows - 1; r >= 0; r--) {
                if (r < srows - 1) {
                    b.append('\n');
                }
                for (int c = 0; c < scols; c++) {
                    b.append(side[r * scols + c] ? '#' : '.');
                }
            }
            LibraryIndex.Silhouette s = new LibraryIndex.Silhouette();
            s.cols = scols;
            s.rows = srows;
            s.step = sstep;
            s.vstep = vstep;
            s.rowsTopDown = b.toString();
            return s;
        }

        private static int ceilDiv(int a, int b) {
            return Math.max(0, (a + b - 1) / b);
        }

        private static int[] filled(int n, int v) {
            int[] a = new int[n];
            Arrays.fill(a, v);
            return a;
        }
    }
}
