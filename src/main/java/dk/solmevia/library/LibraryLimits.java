package dk.solmevia.library;

/**
 * Every cap on the library indexer, in one place. Byte caps count bytes; millisecond budgets
 * watch {@code System.nanoTime}.
 */
public record LibraryLimits(
        /** Files larger than this are skipped without opening. */
        long maxFileBytes,
        /** Volume cap per file. */
        long maxVolume,
        /** NBT decompression cap (see {@link SchematicReader}). */
        long maxNbtBytes,
        /** .litematic files taken into one index; once reached, the walk stops. */
        int maxFiles,
        /** Recursion depth under the root (root itself is depth 0). */
        int maxDepth,
        /** Per-file time budget for summarizing. */
        long perFileMillis,
        /** Whole-scan budget: once its deadline passes, new or changed files are left for the
         *  next scan — see {@link LibraryIndexer.Result#pending}. */
        long scanMillis,
        /** Entry cap on the finished index; beyond it the newest files by mtime are kept. */
        int maxEntries,
        /** Size cap on the serialized index JSON. */
        long maxIndexBytes
) {
    /**
     * 1 MiB. Products with this long constant are computed in long.
     */
    private static final long _1MB = 1024 * 1024;

    /**
     * Defaults: 20 MiB per file, a volume of 16 Mi, 256 MiB of NBT, 5000 files, depth 8, 15 s per
     * file, 2 min per scan, 1000 entries and a 4 MiB index.
     */
    public static final LibraryLimits DEFAULT = new LibraryLimits(
            20 * _1MB, 16 * _1MB, 256 * _1MB,
            5000, 8, 15_000, 120_000, 1000, 4 * _1MB);
}
