package dk.solmevia.library;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The player's schematic library: the current {@link LibraryIndex} of the schematics folder, its
 * on-disk copy ({@link IndexStore}) and the background scans that refresh it
 * ({@link LibraryIndexer}). One scan at a time; turning the library off cancels a running scan,
 * and a cancelled or failed scan keeps the index it started from.
 */
public final class SchematicLibrary {
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** A finished scan: its result (null when it failed), or the error text. */
    public record Outcome(LibraryIndexer.@Nullable Result result, @Nullable String error) {}

    /**
     * The state shown by {@code /library status}: progress of a running scan, the last scan's
     * error or result with its finish time (epoch ms), and the index's entry and skip counts.
     */
    public record Status(boolean enabled, boolean available, boolean scanning, int done, int total,
                         @Nullable String error, LibraryIndexer.@Nullable Result last,
                         long lastFinishedAt, int indexed, int skipped) {}

    private final Path schematicsRoot;
    private final IndexStore store;
    private final @Nullable SchematicReader reader;
    private final Executor worker;
    private final Executor callbacks;
    private final AtomicBoolean scanning = new AtomicBoolean();

    private volatile boolean enabled;
    private volatile @Nullable LibraryIndex index;
    private volatile int done;
    private volatile int total;
    private volatile @Nullable String error;
    private volatile LibraryIndexer.@Nullable Result last;
    private volatile long lastFinishedAt;

    /**
     * @param reader null when no compatible reader exists (the library is then unavailable)
     * @param worker runs the scans (loading and saving the index included)
     * @param callbacks runs each scan's {@code onDone}, e.g. the client thread
     */
    public SchematicLibrary(Path architectDir, Path schematicsRoot, @Nullable SchematicReader reader,
                            boolean enabled, Executor worker, Executor callbacks) {
        this.schematicsRoot = schematicsRoot;
        this.store = new IndexStore(architectDir, schematicsRoot);
        this.reader = reader;
        this.enabled = enabled;
        this.worker = worker;
        this.callbacks = callbacks;
    }

    /** True when a compatible schematic reader is present. */
    public boolean available() {
        return reader != null;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Turning the library off also cancels a running scan (between files). */
    public void setEnabled(boolean on) {
        enabled = on;
    }

    public boolean scanning() {
        return scanning.get();
    }

    /** The current index, read from disk on first use; never null. */
    public LibraryIndex index() {
        LibraryIndex i = index;
        if (i == null) {
            synchronized (this) {
                i = index;
                if (i == null) {
                    i = store.load(LibraryLimits.DEFAULT.maxIndexBytes());
                    index = i;
                }
            }
        }
        return i;
    }

    /**
     * Starts a background scan; {@code onDone} gets its outcome on the callback executor.
     *
     * @return false, with nothing started, when the library is off, unavailable or already scanning
     */
    public boolean scan(Consumer<Outcome> onDone) {
        SchematicReader r = reader;
        if (!enabled || r == null || !scanning.compareAndSet(false, true)) {
            return false;
        }
        done = 0;
        total = 0;
        try {
            worker.execute(() -> {
                Outcome o;
                try {
                    o = run(r);
                } finally {
                    scanning.set(false);
                }
                callbacks.execute(() -> onDone.accept(o));
            });
        } catch (RejectedExecutionException e) {
            scanning.set(false);
            return false;
        }
        return true;
    }

    private Outcome run(SchematicReader r) {
        try {
            LibraryIndexer indexer = new LibraryIndexer(schematicsRoot, r, LibraryLimits.DEFAULT);
            LibraryIndexer.Result res = indexer.scan(index(), (d, t) -> {
                done = d;
                total = t;
            }, () -> !enabled);
            LibraryIndex built = res.index();
            if (built != null) {
                index = built;
                try {
                    store.save(built);
                } catch (IOException | RuntimeException e) {
                    // The new index still serves this session; the next scan writes it again.
                    LOG.warn("Architect: could not save the schematic library index: {}", e.toString());
                }
            }
            if (!res.cancelled()) {
                error = null;
                last = res;
                lastFinishedAt = System.currentTimeMillis();
            }
            return new Outcome(res, null);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Architect: schematic library scan failed", e);
            String msg = e.getMessage();
            error = e.getClass().getSimpleName() + (msg == null ? "" : ": " + msg);
            return new Outcome(null, error);
        }
    }

    public Status status() {
        LibraryIndex i = index;
        int indexed = 0;
        int skipped = 0;
        if (i != null) {
            for (LibraryIndex.Entry e : i.entries) {
                if (e.skipped != null) {
                    skipped++;
                } else {
                    indexed++;
                }
            }
        }
        return new Status(enabled, available(), scanning(), done, total, error, last, lastFinishedAt,
                indexed, skipped);
    }
}
