/*
 * Answers two tool calls against a player's schematic library: a ranked search over an index
 * snapshot, and a read of one indexed file's bytes. register wires both into a ToolRegistry,
 * running requireOn on the calling thread and the work itself on the given executor; search and
 * read each repeat that guard. Search parses the query into words, optional dimensions and size
 * flags, then scores each usable index entry additively. It sorts by score, newest mtime and path,
 * and serialises the top entries through compact. Read finds an entry by id, re-resolves its
 * relative path under the real schematics root, checks that the recomputed id still matches the
 * file's size and mtime, and returns the bytes as base64 beside fields taken from compact.
 */
package dk.solmevia.library;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.tools.SafeText;
import dk.solmevia.tools.ToolRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Read-only access to the player's schematic library: {@code library_search} (query the
 * {@link LibraryIndex} snapshot, compact summaries plus a sketch and silhouette for a few
 * top hits) and {@code library_read} (fetch one .litematic's bytes, base64-encoded).
 *
 * <p>Nothing in this class writes, renames, or deletes anything: it only reads what the
 * index holds and re-reads the .litematic files from the schematics folder. Strings served
 * are cleaned and capped ({@link SafeText}), sizes are bounded, and both tools refuse
 * while the library is off or unavailable. The check runs on every call, so a call never
 * reads the folder while the library is off.
 *
 * <p>{@link #register} runs both tools on the given I/O executor: search works over the
 * in-memory snapshot, and library_read reports the shown name of the file it read
 * through {@code onRead}.
 */
public final class LibraryTools {

    /**
     * Registry keys under which register installs the two tools.
     */
    public static final String SEARCH = "library_search";
    public static final String READ = "library_read";

    /**
     * Used when limit is absent or JSON null; explicit values are clamped into 1..MAX_LIMIT, so 0
     * becomes 1 and 50 becomes 20.
     */
    public static final int DEFAULT_LIMIT = 8;
    /** Hard cap on returned results. */
    public static final int MAX_LIMIT = 20;
    /** Top hits that also carry the sketch and silhouette. */
    public static final int WITH_SKETCH = 3;
    /**
     * Longer queries are cut to their first 200 characters before parsing, not rejected.
     */
    public static final int MAX_QUERY_CHARS = 200;
    /** Largest file library_read returns (8 MiB). */
    public static final long MAX_READ_BYTES = 8388608L;

    /** Refusal texts. */
    static final String OFF = "The player's schematic library is off. They can turn it on with "
            + "/library on (Architect then indexes their schematics/ folder, read-only).";
    /**
     * requireOn tests availability before the on/off switch, so when the library is both
     * unavailable and off, this is the message thrown.
     */
    static final String UNAVAILABLE = "The schematic library is not available (Litematica missing or incompatible).";

    /**
     * Lowercase hex only; read trims and lower-cases the id first, so an upper-case id still
     * matches.
     */
    private static final Pattern ID = Pattern.compile("[0-9a-f]{16}");
    /* "20x20x20", "16x12", "17×9×17"; 1-4 digits per dim, separated by x, × or *. */
    private static final Pattern DIMS =
            Pattern.compile("(\\d{1,4})\\s*[x×*]\\s*(\\d{1,4})(?:\\s*[x×*]\\s*(\\d{1,4}))?");
    /**
     * Splits on runs of anything other than letters, digits and underscore, so "spruce_cabin"
     * stays one token while "spruce-cabin" becomes two.
     */
    private static final Pattern SPLIT = Pattern.compile("[^\\p{L}\\p{N}_]+");
    /* English fillers: matched words are dropped, never scored. */
    private static final Set<String> STOP = Set.of("a", "an", "the", "my", "our", "his", "her",
            "of", "with", "and", "or", "in", "on", "for", "to", "from", "i", "me", "that",
            "this", "one", "some", "build", "builds", "schematic", "schematics", "litematic",
            "file", "files", "made", "old");
    /**
     * Words found in SMALL, BIG or TALL only set the matching Query flag and are never added to
     * the scored word list.
     */
    private static final Set<String> SMALL = Set.of("small", "tiny", "little", "mini");
    private static final Set<String> BIG = Set.of("big", "large", "huge", "giant", "massive");
    private static final Set<String> TALL = Set.of("tall", "high");

    /**
     * Made absolute and normalized once; resolveIndexed still resolves it to a real path on each
     * read, so a root that is itself a link is followed before the containment check.
     */
    private final Path root;
    /**
     * Queried on every requireOn call, so switching the library on or off takes effect on the next
     * tool call.
     */
    private final BooleanSupplier enabled;
    private final BooleanSupplier available;
    /**
     * Fetched once per search or read, so one call works on a single snapshot even if the supplier
     * later returns a newer index.
     */
    private final Supplier<LibraryIndex> index;

    public LibraryTools(Path schematicsRoot, BooleanSupplier enabled, BooleanSupplier available,
                        Supplier<LibraryIndex> index) {
        this.root = schematicsRoot.toAbsolutePath().normalize();
        this.enabled = enabled;
        this.available = available;
        this.index = index;
    }

    /**
     * Registers both tools on {@code io}. library_read additionally passes the shown name
     * of the file it read to {@code onRead}; the callback runs on the executor thread.
     */
    public static void register(ToolRegistry registry, LibraryTools tools, Executor io,
                                Consumer<String> onRead) {
        // requireOn runs here on the caller's thread, so a refusal surfaces before any task is
        // queued.
        registry.registerAsync(SEARCH, args -> {
            tools.requireOn();
            return CompletableFuture.supplyAsync(() -> tools.search(args), io);
        });
        registry.registerAsync(READ, args -> {
            tools.requireOn();
            return CompletableFuture.supplyAsync(() -> {
                try {
                    JsonObject result = tools.read(args);
                    try {
                        // The result's path is the SafeText-cleaned path, so the name shown to the
                        // player comes from the same string the model sees.
                        onRead.accept(shownName(result.get("path").getAsString()));
                    } catch (RuntimeException ignored) {
                        // The read succeeded; a failing callback must not fail the data.
                    }
                    return result;
                } catch (IOException e) {
                    // The Supplier given to supplyAsync cannot throw checked exceptions, so the
                    // IOException is wrapped; only its class name goes into the message, not the
                    // exception text or the file path.
                    throw new UncheckedIOException(
                            "Could not read the schematic (" + e.getClass().getSimpleName() + ").", e);
                }
            }, io);
        });
    }

    /** The per-call guard both tools run: {@code UNAVAILABLE} or {@code OFF}. */
    public void requireOn() {
        if (!available.getAsBoolean()) {
            throw new IllegalStateException(UNAVAILABLE);
        }
        if (!enabled.getAsBoolean()) {
            throw new IllegalStateException(OFF);
        }
    }

    /* ----------------------------------------------------------------- search */

    /** args: {@code query} (string, default ""), {@code limit} (1-20, default 8). */
    public JsonObject search(JsonObject args) {
        requireOn();
        // A missing or JSON-null query becomes "", which parses to an empty Query and lists
        // entries newest first.
        String query = optString(args, "query");
        if (query.length() > MAX_QUERY_CHARS) {
            query = query.substring(0, MAX_QUERY_CHARS);
        }
        int limit = DEFAULT_LIMIT;
        if (args.has("limit") && !args.get("limit").isJsonNull()) {
            try {
                // getAsInt throws on non-numeric input such as "abc", which is reported as a bad
                // argument instead of a generic failure.
                limit = Math.max(1, Math.min(MAX_LIMIT, args.get("limit").getAsInt()));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("limit must be an integer 1-20");
            }
        }

        LibraryIndex idx = index.get();
        List<LibraryIndex.Entry> usable = new ArrayList<>();
        for (LibraryIndex.Entry e : idx.entries) {
            // Entries skipped during indexing, or lacking an id or path, are left out of both
            // scoring and the indexed count.
            if (e.skipped == null && e.id != null && e.path != null) {
                usable.add(e);
            }
        }
        Query q = Query.parse(query);
        List<Scored> scored = new ArrayList<>();
        for (LibraryIndex.Entry e : usable) {
            // Non-empty queries keep only entries with a positive score, so an entry that matches
            // no word and earns no size bonus is dropped.
            double s = q.empty() ? 0 : score(q, e);
            if (q.empty() || s > 0) {
                // Empty query: list the newest schematics (mtime desc), all score 0.
                scored.add(new Scored(e, s));
            }
        }
        // Score descending, then modification time descending, then path ascending as the final
        // tie-break, so entries with equal score and mtime keep a fixed order.
        scored.sort(Comparator
                .comparingDouble(Scored::score).reversed()
                .thenComparing(Comparator.comparingLong((Scored s) -> s.entry().mtime).reversed())
                .thenComparing(s -> s.entry().path));

        JsonObject out = new JsonObject();
        out.addProperty("indexed", usable.size());
        out.addProperty("matched", scored.size());
        JsonArray results = new JsonArray();
        // Only positions 0 to 2 get the sketch and silhouette; the score is omitted when the query
        // is empty, since every score is then 0.
        for (int i = 0; i < Math.min(limit, scored.size()); i++) {
            results.add(compact(scored.get(i).entry(), i < WITH_SKETCH, q.empty() ? null : scored.get(i).score()));
        }
        out.add("results", results);

        // The model needs to know WHY results are absent, not just that they are.
        String note = null;
        // The raw entries list, not the filtered one, tells an empty index apart from one where
        // every file was skipped.
        if (usable.isEmpty()) {
            note = idx.entries.isEmpty()
                    ? "The library index is empty: no schematics found yet (the player can run /library rescan)."
                    : "Every indexed file was skipped (too large or unreadable).";
        } else if (scored.isEmpty()) {
            note = "Nothing matched; try other words or an empty query to list the newest schematics.";
        }
        // Pending files are reported even when results exist, appended after any earlier note;
        // e.g. 3 pending with no match gives the no-match text followed by "3 new files are not
        // indexed yet."
        if (idx.pending > 0) {
            note = (note == null ? "" : note + " ")
                    + idx.pending + " new files are not indexed yet.";
        }
        if (note != null) {
            out.addProperty("note", note);
        }
        return out;
    }

    /**
     * Pairs an entry with its score so the sort does not recompute it.
     */
    private record Scored(LibraryIndex.Entry entry, double score) {}

    /** A parsed query: free words, optional dimensions, size adjectives. */
    record Query(List<String> words, int @Nullable [] dims, boolean small, boolean big, boolean tall) {
        /**
         * True only when nothing scoreable was parsed, e.g. a query made only of stop words such
         * as "my old build"; search then lists the newest entries instead of matching.
         */
        boolean empty() {
            return words.isEmpty() && dims == null && !small && !big && !tall;
        }

        static Query parse(String text) {
            String s = text.toLowerCase(Locale.ROOT);
            int[] dims = null;
            Matcher m = DIMS.matcher(s);
            // Only the first dimension match is used; a second one such as "20x20" stays in the
            // text and is scored as an ordinary word token.
            if (m.find()) {
                // Two numbers give a ground plan [a, b], three a full box, e.g. "17×9×17" parses
                // to [17, 9, 17]; at most 4 digits each, so parseInt cannot overflow.
                dims = m.group(3) == null
                        ? new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))}
                        : new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                                Integer.parseInt(m.group(3))};
                // Remove the dims from the text so they are not scored as words.
                s = s.substring(0, m.start()) + " " + s.substring(m.end());
            }
            List<String> words = new ArrayList<>();
            boolean small = false;
            boolean big = false;
            boolean tall = false;
            // Stop words are tested before size adjectives, and kept words need at least two
            // characters and are stored once; e.g. "tiny oak oak house" gives small=true and words
            // [oak, house].
            for (String w : SPLIT.split(s)) {
                if (w.isEmpty() || STOP.contains(w)) {
                    continue;
                }
                if (SMALL.contains(w)) {
                    small = true;
                } else if (BIG.contains(w)) {
                    big = true;
                } else if (TALL.contains(w)) {
                    tall = true;
                } else if (w.length() >= 2 && !words.contains(w)) {
                    words.add(w);
                }
            }
            // List.copyOf makes the record's word list unmodifiable.
            return new Query(List.copyOf(words), dims, small, big, tall);
        }
    }

    /** Additive, deterministic scoring: best match per word, plus size bonuses. */
    static double score(Query q, LibraryIndex.Entry e) {
        // Name text joins the schematic name with the path stem, so folder and file name parts
        // count as name words, e.g. "towns/old_mill.litematic" adds "towns old mill".
        String name = (nz(e.name) + " " + stem(e.path)).toLowerCase(Locale.ROOT);
        String meta = (nz(e.author) + " " + nz(e.description)).toLowerCase(Locale.ROOT);
        List<String> blocks = blockWords(e);
        double s = 0;
        for (String w : q.words()) {
            // Each query word adds only its best tier across variants and fields: 6 for a whole
            // name word, 4 for a name substring, 3 for a block id substring, 2 for author or
            // description; "spruce" against name "Spruce Cabin" with spruce_planks in the palette
            // scores 6, not 9.
            double best = 0;
            for (String v : variants(w)) {
                if (hasWord(name, v)) {
                    best = Math.max(best, 6);
                } else if (v.length() >= 3 && name.contains(v)) {
                    best = Math.max(best, 4);
                }
                if (v.length() >= 3 && blocks.stream().anyMatch(b -> b.contains(v))) {
                    best = Math.max(best, 3);
                }
                if (v.length() >= 3 && meta.contains(v)) {
                    best = Math.max(best, 2);
                }
            }
            s += best;
        }
        // Size adjectives and dims add fixed bonuses when the entry's size fits.
        int[] dim = e.size;
        // Every size bonus needs a three-axis size; entries without one can still score from words
        // but never from adjectives or dims.
        if (dim != null && dim.length == 3) {
            int longest = Math.max(dim[0], Math.max(dim[1], dim[2]));
            // Small means at most 3,000 blocks and no side over 24; big means 10,000 blocks or
            // more, or any side of 32 or more, so a sparse 40-long frame still counts as big.
            if (q.small() && e.blocks <= 3_000 && longest <= 24) {
                s += 2;
            }
            if (q.big() && (e.blocks >= 10_000 || longest >= 32)) {
                s += 2;
            }
            // Tall means the y extent is at least both horizontal extents, so a cube counts as
            // tall.
            if (q.tall() && dim[1] >= Math.max(dim[0], dim[2])) {
                s += 2;
            }
            if (q.dims() != null) {
                // closeness lies in 0..1, so a dimension hint weighs at most 6, as much as one
                // whole name-word match.
                s += 6 * closeness(q.dims(), dim);
            }
        }
        return s;
    }

    /** 0..1: how close the file's box is to the requested dims (order-insensitive). */
    static double closeness(int[] dims, int[] size) {
        double best;
        // E.g. wanted 17x9 against size [17, 12, 9]: x=17 and z=9 match exactly for 1.0, while the
        // swapped orientation gives about 0.53 × 0.53 ≈ 0.28, so 1.0 is kept.
        if (dims.length == 2) {
            // Ground-plan hint "17x9": compared against x and z, in either orientation.
            best = Math.max(near(dims[0], size[0]) * near(dims[1], size[2]),
                    near(dims[0], size[2]) * near(dims[1], size[0]));
        } else {
            // Sorting copies makes the box match in any rotation and leaves the callers' arrays
            // unchanged; e.g. [20,20,20] against [16,20,24] gives 0.8 × 1.0 × 0.833 ≈ 0.67, about
            // 4 points.
            int[] a = dims.clone();
            int[] b = size.clone();
            Arrays.sort(a);
            Arrays.sort(b);
            best = near(a[0], b[0]) * near(a[1], b[1]) * near(a[2], b[2]);
        }
        return best;
    }

    private static double near(int want, int have) {
        // A non-positive wanted size never matches; past this guard the divisor is at least want,
        // so it cannot be zero.
        if (want <= 0) {
            return 0;
        }
        // Relative difference to the larger value: want 20, have 16 gives 1 - 4/20 = 0.8; want 10,
        // have 30 gives 1 - 20/30 ≈ 0.33.
        return Math.max(0, 1.0 - Math.abs(want - have) / (double) Math.max(want, have));
    }

    /** A word plus its simple plural/singular forms (houses -> house, plots -> plot). */
    private static List<String> variants(String w) {
        List<String> v = new ArrayList<>(List.of(w));
        // E.g. "houses" yields [houses, hous, house], "plots" yields [plots, plot], and the
        // 3-letter "bus" stays [bus] because of the length guards.
        if (w.length() > 4 && w.endsWith("es")) {
            v.add(w.substring(0, w.length() - 2));
        }
        if (w.length() > 3 && w.endsWith("s")) {
            v.add(w.substring(0, w.length() - 1));
        }
        return v;
    }

    private static boolean hasWord(String text, String w) {
        for (String t : SPLIT.split(text)) {
            // Also accepts the plural token, so the query word "tower" matches a name containing
            // "towers".
            if (t.equals(w) || t.equals(w + "s")) {
                return true;
            }
        }
        return false;
    }

    /** Block ids used for material matching (vanilla namespace stripped). */
    private static List<String> blockWords(LibraryIndex.Entry e) {
        List<String> out = new ArrayList<>();
        // topPalette keys and style ids lose the vanilla namespace, while stylePalette keys are
        // added as stored.
        if (e.topPalette != null) {
            e.topPalette.keySet().forEach(k -> out.add(bare(k)));
        }
        if (e.stylePalette != null) {
            out.addAll(e.stylePalette.keySet());
        }
        if (e.style != null) {
            for (String b : new String[]{e.style.primary(), e.style.secondary(), e.style.accent(), e.style.roof()}) {
                if (b != null) {
                    out.add(bare(b));
                }
            }
        }
        return out;
    }

    /** The compact summary: null fields omitted, top-6 palette, optional sketch and silhouette. */
    private static JsonObject compact(LibraryIndex.Entry e, boolean sketch, @Nullable Double score) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        // Text fields pass through SafeText with fixed caps (300 path, 80 name, 40 author, 160
        // description); blank optional strings are left out entirely.
        o.addProperty("path", SafeText.cleanPath(e.path, 300));
        if (e.name != null && !e.name.isBlank()) {
            o.addProperty("name", clip(e.name, 80));
        }
        if (e.author != null && !e.author.isBlank()) {
            o.addProperty("author", clip(e.author, 40));
        }
        if (e.description != null && !e.description.isBlank()) {
            o.addProperty("description", clip(e.description, 160));
        }
        if (e.size != null && e.size.length == 3) {
            JsonArray size = new JsonArray();
            for (int v : e.size) {
                size.add(v);
            }
            o.add("size", size);
        }
        o.addProperty("blocks", e.blocks);
        // Reported only for multi-region files; a count of 1 or less is omitted.
        if (e.regions > 1) {
            o.addProperty("regions", e.regions);
        }
        if (e.topPalette != null && !e.topPalette.isEmpty()) {
            JsonObject pal = new JsonObject();
            // Keeps the six most used blocks, largest count first, ties broken by id so the output
            // order is stable.
            e.topPalette.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                            .thenComparing(Map.Entry.comparingByKey()))
                    .limit(6)
                    .forEach(en -> pal.addProperty(bare(en.getKey()), en.getValue()));
            o.add("palette", pal);
        }
        if (e.style != null) {
            JsonObject st = new JsonObject();
            st.addProperty("primary", bare(e.style.primary()));
            if (e.style.secondary() != null) {
                st.addProperty("secondary", bare(e.style.secondary()));
            }
            if (e.style.accent() != null) {
                st.addProperty("accent", bare(e.style.accent()));
            }
            if (e.style.roof() != null) {
                st.addProperty("roof", bare(e.style.roof()));
            }
            o.add("style", st);
        }
        // Sketch and silhouette fields are copied one by one into new JSON objects; only the
        // legend's block ids get the namespace stripped.
        if (sketch && e.sketch != null) {
            JsonObject sk = new JsonObject();
            sk.addProperty("step", e.sketch.step);
            sk.addProperty("height_step", e.sketch.heightStep);
            sk.addProperty("heights", e.sketch.heights);
            sk.addProperty("materials", e.sketch.materials);
            JsonObject legend = new JsonObject();
            e.sketch.legend.forEach((k, v) -> legend.addProperty(k, bare(v)));
            sk.add("legend", legend);
            o.add("sketch", sk);
        }
        if (sketch && e.silhouette != null) {
            JsonObject si = new JsonObject();
            si.addProperty("step", e.silhouette.step);
            si.addProperty("vstep", e.silhouette.vstep);
            si.addProperty("rows_top_down", e.silhouette.rowsTopDown);
            o.add("silhouette", si);
        }
        if (score != null) {
            // Rounded to one decimal, e.g. 7.666 becomes 7.7.
            o.addProperty("score", Math.round(score * 10) / 10.0);
        }
        return o;
    }

    /* ------------------------------------------------------------------- read */

    /** args: {@code id} (16 hex). Returns the file's .litematic bytes, base64. */
    public JsonObject read(JsonObject args) throws IOException {
        requireOn();
        // A missing id becomes "", which then fails the pattern check like any malformed id.
        String id = optString(args, "id").trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) {
            throw new IllegalArgumentException("id must be a schematic id from library_search (16 hex characters)");
        }
        LibraryIndex.Entry entry = null;
        // Linear scan of the snapshot; the first entry with the id wins.
        for (LibraryIndex.Entry e : index.get().entries) {
            if (id.equals(e.id)) {
                entry = e;
                break;
            }
        }
        if (entry == null) {
            throw new IllegalArgumentException("No schematic with id " + id
                    + " in the library index (it may have changed; search again).");
        }
        if (entry.skipped != null) {
            throw new IllegalArgumentException("That schematic was skipped when indexing ("
                    + entry.skipped + ") and can't be read.");
        }

        // The stored path is re-validated on every use.
        Path file = resolveIndexed(entry.path);
        // NOFOLLOW_LINKS makes the attributes describe the final path entry itself, not a link
        // target.
        BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        if (!attrs.isRegularFile()) {
            throw new IllegalArgumentException("That schematic is no longer a regular file.");
        }
        // The id is recomputed from the stored path and the file's current size and modification
        // time; a different result means the file changed after indexing and may no longer fit its
        // summary.
        if (!LibraryIndexer.stableId(entry.path, attrs.size(), attrs.lastModifiedTime().toMillis())
                .equals(entry.id)) {
            throw new IllegalArgumentException("That schematic changed since it was indexed. "
                    + "Search again after the player runs /library rescan.");
        }
        if (attrs.size() > MAX_READ_BYTES) {
            // E.g. a 9,437,184-byte file reports "9.0 MB; at most 8 MB".
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "That schematic is %.1f MB; at most %.0f MB can be read.",
                    attrs.size() / 1_048_576.0, MAX_READ_BYTES / 1_048_576.0));
        }
        byte[] data;
        try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
            // Reads at most one byte past the cap, so a file that grew after the size check still
            // cannot exhaust memory.
            data = in.readNBytes((int) MAX_READ_BYTES + 1);
        }
        // Any mismatch with the size checked above, longer or shorter, means the file changed
        // between the attribute read and the byte read.
        if (data.length != attrs.size()) {
            throw new IllegalArgumentException("That schematic changed while it was read. Try again.");
        }

        JsonObject out = new JsonObject();
        out.addProperty("id", entry.id);
        out.addProperty("path", SafeText.cleanPath(entry.path, 300));
        if (entry.name != null && !entry.name.isBlank()) {
            out.addProperty("name", clip(entry.name, 80));
        }
        out.addProperty("bytes", data.length);
        // Reuses compact's formatting so read and search describe an entry alike; only the listed
        // keys are copied, leaving out sketch, silhouette and score.
        JsonElement compacted = compact(entry, false, null);
        for (String k : new String[]{"size", "blocks", "regions", "palette", "style",
                "author", "description"}) {
            if (compacted.getAsJsonObject().has(k)) {
                out.add(k, compacted.getAsJsonObject().get(k));
            }
        }
        out.addProperty("litematic_base64", Base64.getEncoder().encodeToString(data));
        return out;
    }

    /**
     * Re-validates an indexed relative path segment by segment, refusing dot segments and
     * symbolic links, so a bad index entry cannot read a file outside the schematics folder.
     */
    Path resolveIndexed(String rel) throws IOException {
        // Rejects absolute paths, backslashes, colons and anything not ending in .litematic before
        // touching the filesystem.
        if (rel == null || rel.isEmpty() || rel.startsWith("/") || rel.contains("\\") || rel.contains(":")
                || !rel.toLowerCase(Locale.ROOT).endsWith(".litematic")) {
            throw new IllegalArgumentException("That index entry has an invalid path.");
        }
        if (!Files.isDirectory(root)) {
            throw new IllegalArgumentException("The schematics folder is missing.");
        }
        // Resolving the root to its real path makes the final startsWith check compare against the
        // actual folder.
        Path realRoot = root.toRealPath();
        Path p = realRoot;
        // Limit -1 keeps trailing empty strings, so "a//b.litematic" or a trailing slash yields an
        // empty segment and is refused; segments starting with a dot, hidden names included, are
        // refused too.
        for (String seg : rel.split("/", -1)) {
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..") || seg.startsWith(".")) {
                throw new IllegalArgumentException("That index entry has an invalid path.");
            }
            p = p.resolve(seg);
            // Checked on each partial path, so a link anywhere along the way, not only at the
            // final file, stops the read.
            if (Files.isSymbolicLink(p)) {
                throw new IllegalArgumentException("That schematic is behind a symbolic link and is not read.");
            }
        }
        if (!p.normalize().startsWith(realRoot) || !Files.exists(p, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalArgumentException("That schematic file is gone. "
                    + "Search again after the player runs /library rescan.");
        }
        return p;
    }

    /**
     * The name shown to the player: the file name, no path, no extension, control and
     * formatting characters replaced, length-capped. The model still gets the full
     * (cleaned) relative path in the tool result.
     */
    public static String shownName(String path) {
        // Without a slash lastIndexOf gives -1 and the whole string is used; e.g. "castles/Big
        // Keep.litematic" becomes "Big Keep".
        String file = path.substring(path.lastIndexOf('/') + 1);
        if (file.toLowerCase(Locale.ROOT).endsWith(".litematic")) {
            file = file.substring(0, file.length() - ".litematic".length());
        }
        String s = file.replaceAll("[\\p{Cntrl}§]", " ").strip();
        if (s.isEmpty()) {
            s = "?";
        }
        // Names over 48 characters keep 47 and gain an ellipsis, so the result is exactly 48.
        return s.length() > 48 ? s.substring(0, 47) + "…" : s;
    }

    /* --------------------------------------------------------------- helpers */

    private static String optString(JsonObject args, String key) {
        // Null args, a missing key and JSON null all read as ""; values Gson cannot turn into a
        // string are reported as bad arguments.
        if (args == null || !args.has(key) || args.get(key).isJsonNull()) {
            return "";
        }
        try {
            return args.get(key).getAsString();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(key + " must be a string");
        }
    }

    private static String nz(@Nullable String s) {
        return s == null ? "" : s;
    }

    private static String stem(String path) {
        // Only the lowercase extension is stripped; slashes, hyphens and underscores become spaces
        // so path parts read as separate name words.
        String p = path.endsWith(".litematic") ? path.substring(0, path.length() - ".litematic".length()) : path;
        return p.replace('/', ' ').replace('-', ' ').replace('_', ' ');
    }

    /** Strips the vanilla namespace ("minecraft:spruce_planks" -> "spruce_planks"). */
    private static String bare(String id) {
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    private static String clip(String s, int max) {
        return SafeText.clean(s, max);
    }
}
