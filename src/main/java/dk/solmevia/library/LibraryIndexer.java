package dk.solmevia.library;

import dk.solmevia.util.Hashes;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.jspecify.annotations.Nullable;

/**
 * Walks the schematics folder, reads every {@code .litematic} with {@link SchematicReader},
 * summarizes it with {@link SchematicSummarizer}, and assembles a {@link LibraryIndex} — reusing
 * any previous entry whose file id is unchanged, so a re-scan parses nothing it has already seen.
 *
 * <p>Bounded by total file count, total scan time (polled once per file), and per-file time.
 * On an entry-cap overflow the newest files by modification time win; on budget expiry the scan
 * still returns the partial index it built. Cancellable between files.</p>
 */
public final class LibraryIndexer {
    private final Path root;
    private final SchematicReader reader;
    private final LibraryLimits limits;

    public interface Progress {
        /** Called after each file with the number processed so far and the total found. */
        void update(int done, int total);
    }

    public record Result(
            // null when cancelled
            @Nullable LibraryIndex index,
            boolean folderFound,
            int files,
            int parsed,
            int added,
            int reused,
            int skipped,
            int removed,
            int pending,
            int truncated,
            long millis,
            boolean cancelled
    ) {}

    public LibraryIndexer(Path schematicsRoot, SchematicReader reader, LibraryLimits limits) {
        this.root = schematicsRoot.toAbsolutePath().normalize();
        this.reader = reader;
        this.limits = limits;
    }

    /**
     * @param previous reused when a file's id matches its entry; an empty index forces a full scan
     * @param cancelled polled between files; true abandons the scan ({@link Result#cancelled})
     */
    public Result scan(LibraryIndex previous, Progress progress, BooleanSupplier cancelled) throws IOException {
        long start = System.nanoTime();
        // This deadline is on the nanoTime clock, like the checks against it.
        long scanDeadline = start + limits.scanMillis() * 1_000_000L;
        if (!Files.isDirectory(root)) {
            LibraryIndex empty = new LibraryIndex();
            empty.generatedAt = System.currentTimeMillis();
            // A missing folder counts every previous entry as removed and returns an empty index
            // with folderFound false.
            return new Result(empty, false, 0, 0, 0, 0, 0, previous.entries.size(), 0, 0, elapsed(start), false);
        }
        // toRealPath resolves a symlinked root, while links inside the tree are still not
        // followed.
        List<Candidate> candidates = walk(root.toRealPath());
        Map<String, LibraryIndex.Entry> old = new HashMap<>();
        for (LibraryIndex.Entry e : previous.entries) {
            // Keyed by path; if a path appears twice, the later entry wins.
            old.put(e.path, e);
        }
        List<LibraryIndex.Entry> entries = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int parsed = 0;
        int added = 0;
        int reused = 0;
        int skipped = 0;
        int pending = 0;
        int done = 0;
        for (Candidate c : candidates) {
            if (cancelled.getAsBoolean()) {
                // A cancelled scan returns no index, so the caller keeps the previous one. The
                // removed, pending and truncated counts are left at zero.
                return new Result(null, true, candidates.size(), parsed, added, reused, skipped, 0, 0, 0, elapsed(start), true);
            }
            // Pending files are marked seen as well, so they are not counted as removed.
            seen.add(c.relPath());
            String id = stableId(c.relPath(), c.bytes(), c.mtime());
            LibraryIndex.Entry prev = old.get(c.relPath());
            LibraryIndex.Entry e;
            // The reuse check comes before the deadline check, so unchanged files are kept even
            // after time runs out.
            if (prev != null && id.equals(prev.id)) {
                e = prev;
                reused++;
            } else if (System.nanoTime() > scanDeadline) {
                // Out of time: unchanged entries are still reused, but new or changed files
                // are left for the next scan.
                pending++;
                e = null;
            } else {
                e = parse(c, id, scanDeadline);
                parsed++;
                // Only successful parses count as added; reused entries and skips do not.
                if (e.skipped == null) {
                    added++;
                }
            }
            if (e != null) {
                // Reused entries that were skipped before are counted here too.
                if (e.skipped != null) {
                    skipped++;
                }
                entries.add(e);
            }
            done++;
            // Progress advances for every candidate, pending ones included.
            progress.update(done, candidates.size());
        }
        int removed = 0;
        // Files beyond the maxFiles walk cut-off are counted as removed. Entries dropped by the
        // cap are counted as truncated instead.
        for (String p : old.keySet()) {
            if (!seen.contains(p)) {
                removed++;
            }
        }
        LibraryIndex index = new LibraryIndex();
        index.generatedAt = System.currentTimeMillis();
        index.pending = pending;
        index.entries = cap(entries);
        // The difference between the pre-cap and post-cap counts, e.g. 1200 entries capped to 1000
        // gives 200.
        index.truncated = entries.size() - index.entries.size();
        return new Result(index, true, candidates.size(), parsed, added, reused, skipped, removed,
                pending, index.truncated, elapsed(start), false);
    }

    /** Parses one new-or-changed file into an entry; every failure becomes a skip, never an exception. */
    private LibraryIndex.Entry parse(Candidate c, String id, long scanDeadline) {
        LibraryIndex.Entry e = new LibraryIndex.Entry();
        e.id = id;
        e.path = c.relPath();
        e.bytes = c.bytes();
        e.mtime = c.mtime();
        // Checked before opening the file, e.g. a 25 MiB file under the 20 MiB default gives "file
        // is 25.0 MB, limit 20.0 MB".
        if (c.bytes() > limits.maxFileBytes()) {
            e.skipped = SchematicReader.SkipReason.TOO_LARGE.code;
            e.note = String.format(Locale.ROOT, "file is %.1f MB, limit %.1f MB",
                    c.bytes() / (1024.0 * 1024), limits.maxFileBytes() / (1024.0 * 1024));
            return e;
        }
        // Each file gets the tighter of its own budget and what remains of the scan.
        long fileDeadline = Math.min(scanDeadline, System.nanoTime() + limits.perFileMillis() * 1_000_000L);
        try {
            SchematicReader.Data data = reader.read(c.file(), limits.maxVolume(), limits.maxNbtBytes());
            SchematicSummarizer.summarize(data, e, limits.maxVolume(), fileDeadline);
        } catch (SchematicReader.Skip s) {
            clearSummary(e); // a partial summary is worse than an honest skip
            e.skipped = s.reason.code;
            e.note = s.getMessage();
        } catch (IOException | RuntimeException ex) {
            clearSummary(e);
            e.skipped = SchematicReader.SkipReason.UNREADABLE.code;
            String msg = ex.getMessage();
            // Long messages are cut to 200 characters to keep the index small.
            e.note = ex.getClass().getSimpleName() + (msg == null ? "" : ": " + (msg.length() > 200 ? msg.substring(0, 200) : msg));
        }
        return e;
    }

    private static void clearSummary(LibraryIndex.Entry e) {
        e.description = null;
        e.author = null;
        e.name = null;
        e.size = null;
        e.blocks = 0;
        e.regions = 0;
        e.topPalette = null;
        e.stylePalette = null;
        e.style = null;
        e.sketch = null;
        e.silhouette = null;
        e.preview = false;
    }

    /**
     * Keeps the newest entries (by mtime, path tie-break) that fit the entry and size caps.
     * The size check uses the entry's compact JSON length plus one byte for the array comma.
     */
    private List<LibraryIndex.Entry> cap(List<LibraryIndex.Entry> all) {
        List<LibraryIndex.Entry> byRecent = new ArrayList<>(all);
        // Newest modification time first; the path tie-break makes the kept set deterministic.
        byRecent.sort(Comparator.comparingLong((LibraryIndex.Entry e) -> e.mtime).reversed()
                .thenComparing(e -> e.path));
        List<LibraryIndex.Entry> kept = new ArrayList<>();
        long bytes = 256; // rough envelope overhead
        for (LibraryIndex.Entry e : byRecent) {
            if (kept.size() >= limits.maxEntries()) {
                break;
            }
            long size = IndexStore.GSON.toJson(e).getBytes(StandardCharsets.UTF_8).length + 1;
            if (bytes + size > limits.maxIndexBytes()) {
                continue; // a huge entry is skipped so smaller ones behind it can still fit
            }
            bytes += size;
            kept.add(e);
        }
        kept.sort(Comparator.comparing(e -> e.path)); // stable serialization and listing order
        return kept;
    }

    /** Recursive walk, dotfiles and symlinks skipped, depth and file-count bounded. */
    private List<Candidate> walk(Path top) throws IOException {
        List<Candidate> out = new ArrayList<>();
        // Without FOLLOW_LINKS, symlinked files report link attributes, fail the regular-file
        // check and are skipped.
        EnumSet<FileVisitOption> opts = EnumSet.noneOf(FileVisitOption.class);
        // walkFileTree also counts the root as depth 0. Adding one lets directories at maxDepth be
        // entered, e.g. with a limit of 8, files up to 9 levels below the root are visited.
        Files.walkFileTree(top, opts, limits.maxDepth() + 1, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                Path name = dir.getFileName();
                // The root itself is walked even if its name starts with a dot.
                if (!dir.equals(top) && name != null && name.toString().startsWith(".")) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                String name = file.getFileName().toString();
                if (!attrs.isRegularFile() || name.startsWith(".")
                        || !name.toLowerCase(Locale.ROOT).endsWith(".litematic")) {
                    return FileVisitResult.CONTINUE;
                }
                String rel = top.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                out.add(new Candidate(rel, file, attrs.size(), attrs.lastModifiedTime().toMillis()));
                // Stops at the cap, so which files are taken depends on walk order. The list is
                // sorted afterwards.
                if (out.size() >= limits.maxFiles()) {
                    return FileVisitResult.TERMINATE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return FileVisitResult.CONTINUE; // unreadable entries are left out
            }
        });
        // Sorted by path so the scan order and the progress counts are repeatable.
        out.sort(Comparator.comparing(Candidate::relPath));
        return out;
    }

    private record Candidate(String relPath, Path file, long bytes, long mtime) {}

    /** First 16 hex chars of SHA-256 over path + size + mtime: changes exactly when the file may. */
    static String stableId(String relPath, long bytes, long mtime) {
        byte[] h = Hashes.sha256(relPath + "|" + bytes + "|" + mtime, StandardCharsets.UTF_8);
        // The first 8 bytes of the digest give 16 hex characters.
        return HexFormat.of().formatHex(h, 0, 8);
    }

    private static long elapsed(long start) {
        // Elapsed time in milliseconds.
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
