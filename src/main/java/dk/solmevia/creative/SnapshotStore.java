package dk.solmevia.creative;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.solmevia.io.AtomicFiles;
import dk.solmevia.util.Gsons;
import dk.solmevia.world.AreaBounds;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The snapshot archive: one directory per build under the root, each holding its chain as
 * numbered <code>.litematic</code> files ({@code 1.litematic}, {@code 2.litematic}, …); the
 * <code>index.json</code> maps every entry to its file, its captured box, its ring boxes and the
 * build and context it belongs to. The index is rewritten atomically after each change.
 */
public final class SnapshotStore {

    /** One recorded snapshot: its owning context, its build directory and its chain number. */
    public record Entry(String context, String buildId, int number, Path file, AreaBounds box,
                        long createdMillis, int version, List<AreaBounds> ring, String label) {
        /**
         * Ring is copied into an unmodifiable list, so later changes to the caller's list never
         * reach the entry. List.copyOf also rejects a null list or null boxes. A null label
         * becomes "".
         */
        public Entry { ring = List.copyOf(ring); label = label == null ? "" : label; }
        /**
         * The shorter constructors fill in the omitted trailing fields: an empty label, then an
         * empty ring, then version 0.
         */
        public Entry(String context, String buildId, int number, Path file, AreaBounds box, long createdMillis, int version, List<AreaBounds> ring) {
            this(context, buildId, number, file, box, createdMillis, version, ring, "");
        }
        public Entry(String context, String buildId, int number, Path file, AreaBounds box, long createdMillis, int version) {
            this(context, buildId, number, file, box, createdMillis, version, List.of());
        }
        public Entry(String context, String buildId, int number, Path file, AreaBounds box, long createdMillis) {
            this(context, buildId, number, file, box, createdMillis, 0);
        }

        /** The smallest box containing this capture's main box and its whole ring. */
        public AreaBounds enclosing() { return Rows.enclosing(box, ring); }

        /** This entry with its ring list replaced. */
        public Entry withRing(List<AreaBounds> rows) {
            return new Entry(context, buildId, number, file, box, createdMillis, version, rows, label);
        }

        /**
         * A null text is stored as "" by the compact constructor.
         */
        public Entry withLabel(String text) {
            return new Entry(context, buildId, number, file, box, createdMillis, version, ring, text);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("architect");
    private static final Gson GSON = Gsons.PRETTY;
    static final String INDEX_FILE = "index.json";
    /** A safe build id: a plain directory name. */
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_.-]{1,80}");
    /** A numbered chain capture: {@code <n>.litematic}. */
    private static final Pattern SNAPSHOT_FILE = Pattern.compile("(\\d+)\\.litematic");

    private final Path root;

    public SnapshotStore(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    public Path root() {
        return root;
    }

    /**
     * Reserve the next chain slot for a build: one higher than the largest recorded entry number
     * and any {@code <n>.litematic} file already in the build directory.
     */
    public Entry reserve(String context, String buildId, AreaBounds box, long nowMillis) {
        return reserve(context, buildId, 0, box, nowMillis);
    }

    public Entry reserve(String context, String buildId, int version, AreaBounds box, long nowMillis) {
        // Only 1 to 80 letters, digits, '_', '.' or '-' are allowed, and no leading dot. This
        // rules out "." and "..".
        if (!SAFE_ID.matcher(buildId).matches() || buildId.startsWith(".")) {
            throw new IllegalArgumentException("unsafe build id: " + buildId);
        }
        Path dir = root.resolve(buildId).normalize();
        // Second guard after normalizing: the build directory must be a direct child of the root,
        // or the id is refused.
        if (!root.equals(dir.getParent())) throw new IllegalArgumentException("unsafe build id: " + buildId);
        // Example: the index holds #1 and #2 for this build, and 3.litematic sits on disk
        // uncommitted, so n = 4. A file left behind is never overwritten. With neither an index
        // entry nor a file, n = 1.
        int n = Math.max(maxFileNumber(dir), load().stream()
                .filter(e -> e.buildId().equals(buildId))
                .mapToInt(Entry::number).max().orElse(0)) + 1;
        // Nothing is written here. Until a file exists or the entry is committed, a second reserve
        // for the same build returns the same number.
        return new Entry(context, buildId, n, dir.resolve(n + ".litematic"), box, nowMillis, version);
    }

    /**
     * Record a freshly written capture. The file must already be in place (see
     * {@link #reserve}).
     */
    public void commit(Entry entry) {
        // The capture must be written first. Committing the same entry twice records two index
        // rows.
        if (!Files.isRegularFile(entry.file())) {
            throw new IllegalStateException("snapshot file missing: " + entry.file());
        }
        List<Entry> all = load(true);
        all.add(entry);
        save(all);
    }

    /** Replace one entry's ring list in the index and return the updated entry. */
    public Entry updateRing(Entry entry, List<AreaBounds> rows) {
        Entry updated = entry.withRing(rows);
        List<Entry> all = load(true);
        boolean found = false;
        for (int i = 0; i < all.size(); i++) {
            Entry existing = all.get(i);
            // Rows match on build id and number only, not context. Every matching row is replaced.
            if (existing.buildId().equals(entry.buildId()) && existing.number() == entry.number()) {
                all.set(i, updated);
                found = true;
            }
        }
        if (!found) {
            throw new IllegalStateException("snapshot " + entry.buildId() + " #" + entry.number() + " is not recorded");
        }
        save(all);
        return updated;
    }

    /** The newest entry recorded for a context, if its file is still on disk. */
    public Optional<Entry> latest(String context) {
        List<Entry> all = load();
        // The scan runs backwards because commit appends, so "newest" means last committed, not
        // the largest createdMillis. Entries whose file is gone are passed over in favour of older
        // ones.
        for (int i = all.size() - 1; i >= 0; i--) {
            Entry entry = all.get(i);
            if (entry.context().equals(context) && Files.isRegularFile(entry.file())) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    /** A context's recorded entries, in index order. */
    public List<Entry> entries(String context) {
        return load().stream().filter(entry -> entry.context().equals(context)).toList();
    }

    /** Remove one entry and, best-effort, its files (a stuck file is only warned about). */
    public void remove(Entry entry) {
        List<Entry> all = load(true);
        // The index is saved before any delete. If the save throws, both files and index stay as
        // they were.
        all.removeIf(e -> e.buildId().equals(entry.buildId()) && e.number() == entry.number());
        save(all);
        deleteQuietly(entry.file());
        deleteQuietly(ChangedCells.fileFor(entry.file()));
    }

    /** Delete an entry's files without touching the index. */
    public void abandon(Entry entry) {
        deleteQuietly(entry.file());
        deleteQuietly(ChangedCells.fileFor(entry.file()));
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            LOG.warn("Architect: could not delete snapshot {}", file, e);
        }
    }

    /** The largest <code>&lt;n&gt;.litematic</code> file number in a build directory (0 when none). */
    private static int maxFileNumber(Path dir) {
        int max = 0;
        if (!Files.isDirectory(dir)) return 0;
        // The name is matched again below because the glob also admits names like "a.litematic". A
        // number too large for an int ends the whole listing, keeping the maximum found so far.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.litematic")) {
            for (Path p : ds) {
                Matcher m = SNAPSHOT_FILE.matcher(p.getFileName().toString());
                if (m.matches()) max = Math.max(max, Integer.parseInt(m.group(1)));
            }
        } catch (IOException | NumberFormatException e) {
            LOG.warn("Architect: could not list {}", dir, e);
        }
        return max;
    }

    // ---- index IO -----------------------------------------------------------------------------

    List<Entry> load() {
        return load(false);
    }

    private List<Entry> load(boolean strict) {
        List<Entry> out = new ArrayList<>();
        Path f = root.resolve(INDEX_FILE);
        // A missing index gives an empty list. So does a malformed one (only logged), and the
        // next save then writes just what the caller passes. A read error gives one too, unless
        // strict, when it throws so that no save can follow.
        if (!Files.isRegularFile(f)) return out;
        try {
            String text = Files.readString(f, StandardCharsets.UTF_8);
            JsonArray arr = JsonParser.parseString(text).getAsJsonObject().getAsJsonArray("snapshots");
            for (JsonElement el : arr) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    String buildId = o.get("build_id").getAsString();
                    int n = o.get("number").getAsInt();
                    // Entries whose build id is not a plain directory under the root are skipped.
                    Path dir = root.resolve(buildId).normalize();
                    if (!SAFE_ID.matcher(buildId).matches() || !root.equals(dir.getParent())) continue;
                    JsonArray mn = o.getAsJsonArray("min"), mx = o.getAsJsonArray("max");
                    AreaBounds box = new AreaBounds(
                            mn.get(0).getAsInt(), mn.get(1).getAsInt(), mn.get(2).getAsInt(),
                            mx.get(0).getAsInt(), mx.get(1).getAsInt(), mx.get(2).getAsInt());
                    List<AreaBounds> ring = new ArrayList<>();
                    if (o.has("ring")) {
                        for (JsonElement r : o.getAsJsonArray("ring")) {
                            JsonArray a = r.getAsJsonArray();
                            ring.add(new AreaBounds(
                                    a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(),
                                    a.get(3).getAsInt(), a.get(4).getAsInt(), a.get(5).getAsInt()));
                        }
                    }
                    // The file path is always rebuilt from build id and number, never read from
                    // the JSON. A missing created or version reads as 0, and a non-string label as
                    // "".
                    out.add(new Entry(o.get("context").getAsString(), buildId, n,
                            dir.resolve(n + ".litematic"),
                            box,
                            o.has("created") ? o.get("created").getAsLong() : 0,
                            o.has("version") ? o.get("version").getAsInt() : 0,
                            ring,
                            o.has("label") && o.get("label").isJsonPrimitive()
                                    ? o.get("label").getAsString() : ""));
                } catch (RuntimeException e) {
                    LOG.warn("Architect: skipping a bad entry in {}", f, e);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (strict && e instanceof IOException && !(e instanceof CharacterCodingException)) throw new IllegalStateException("could not read the snapshot index: " + e.getMessage(), e);
            LOG.warn("Architect: could not read {}", f, e);
        }
        return out;
    }

    /**
     * The index is written to a temp file and then swapped in with AtomicFiles.replace, so it is
     * never left half-written by this method. Any IO failure surfaces as IllegalStateException.
     */
    private void save(List<Entry> all) {
        JsonArray arr = new JsonArray();
        for (Entry e : all) {
            JsonObject o = new JsonObject();
            o.addProperty("context", e.context());
            o.addProperty("build_id", e.buildId());
            o.addProperty("number", e.number());
            o.add("min", xyz(e.box().minX(), e.box().minY(), e.box().minZ()));
            o.add("max", xyz(e.box().maxX(), e.box().maxY(), e.box().maxZ()));
            o.addProperty("created", e.createdMillis());
            // Version, label and ring are written only when set.
            if (e.version() > 0) o.addProperty("version", e.version());
            if (!e.label().isEmpty()) o.addProperty("label", e.label());
            if (!e.ring().isEmpty()) {
                JsonArray ring = new JsonArray();
                for (AreaBounds r : e.ring()) {
                    JsonArray a = new JsonArray();
                    a.add(r.minX());
                    a.add(r.minY());
                    a.add(r.minZ());
                    a.add(r.maxX());
                    a.add(r.maxY());
                    a.add(r.maxZ());
                    ring.add(a);
                }
                o.add("ring", ring);
            }
            arr.add(o);
        }
        JsonObject root_ = new JsonObject();
        root_.add("snapshots", arr);
        try {
            Files.createDirectories(root);
            Path tmp = root.resolve(INDEX_FILE + ".tmp");
            Files.writeString(tmp, GSON.toJson(root_), StandardCharsets.UTF_8);
            AtomicFiles.replace(tmp, root.resolve(INDEX_FILE));
        } catch (IOException e) {
            throw new IllegalStateException("could not save the snapshot index: " + e.getMessage(), e);
        }
    }

    private static JsonArray xyz(int x, int y, int z) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        a.add(z);
        return a;
    }

}
