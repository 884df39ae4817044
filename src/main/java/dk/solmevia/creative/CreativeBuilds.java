/*
 * Places catalogue builds into the world and undoes them, first snapshotting every region a
 * placement will change into a store entry so that an undo can paste it back. A placement is one
 * chain of futures: synchronous gate and size checks, a container check and snapshot write, a
 * re-check and commit of the entry, a composed restore of this build's earlier placements, the
 * main paste, clearing of leftover cells, and rounds of support cleanup. Only one operation runs
 * at a time; it is held in the running field from registration until finishing() releases it on
 * the client thread. An entry is abandoned when its operation fails before commit. An undo pastes
 * an entry's snapshot back, limited by its changed-cell record when one exists, and removes the
 * entry once done.
 */
package dk.solmevia.creative;

import dk.solmevia.creative.builds.Capture;
import dk.solmevia.creative.builds.Confirmations;
import dk.solmevia.creative.builds.Containers;
import dk.solmevia.creative.builds.Environment;
import dk.solmevia.creative.builds.Feedback;
import dk.solmevia.creative.builds.Floating;
import dk.solmevia.creative.builds.Kind;
import dk.solmevia.creative.builds.Placed;
import dk.solmevia.creative.builds.Progress;
import dk.solmevia.creative.builds.Settle;
import dk.solmevia.creative.builds.Snapshotter;
import dk.solmevia.creative.builds.Supports;
import dk.solmevia.creative.builds.Undone;
import dk.solmevia.creative.builds.Versions;
import dk.solmevia.world.AreaBounds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build blocks directly in the world.
 *
 * <p>Every placement is logged as a {@link SnapshotStore.Entry}: the contents of the build's
 * bounding box are captured to a litematic before the paste, so the placement can be undone.
 * Placing a build over its own earlier placements restores their changed cells first and grows
 * one combined undo. The paste itself goes through {@link Paster}.
 *
 * <p>A placement finishes with a support scan ({@link Supports}): blocks left without support
 * inside the allowed area are emptied, re-checking after every round.
 *
 * <p>Placing refuses when the box is not fully loaded, and overwriting containers wants explicit
 * confirmation.
 */
public final class CreativeBuilds {

    static final int NEIGHBOUR_CHUNKS = 1;

    /** Unsupported blocks are only ever removed within bounds bigger than the build by this much. */
    static final int CLEAN_SIDE = 1;
    /**
     * Passed to Rows.grow after CLEAN_SIDE as the downward and upward margins, so a build spanning
     * y 64..70 gets a cleanup area of y 63..72, before it is clipped to the approved area and the
     * world height.
     */
    static final int CLEAN_DOWN = 1;
    static final int CLEAN_UP = 2;

    /** Cleanup rounds — after that anything still floating is left to the player. */
    static final int CLEAN_ROUNDS = 4;

    /**
     * One logger for placement, undo, restore and cleanup messages.
     */
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /**
     * Assigned only through setInstance and read through get.
     */
    private static @Nullable CreativeBuilds instance;

    // Everything is injected; without a paster, placing and undoing are refused.
    private final @Nullable Paster paster;
    /**
     * Supplies what the gates read (context, creative mode, permissions, player position, height
     * limits, loaded chunks) and the container and still-as-placed queries.
     */
    private final Environment env;
    /**
     * Reads regions into captures and writes the snapshot, composed-restore and air litematics
     * that the pastes use.
     */
    private final Snapshotter snapshotter;
    /**
     * Resolves a build id and version to a paste source, and tells whether a build is still in the
     * catalogue, which undoTarget and clearedPlacement depend on.
     */
    private final Versions versions;
    /**
     * Holds each context's placement entries in order; the lookups below walk them from the end
     * and skip any entry whose snapshot file is gone.
     */
    private final SnapshotStore store;

    /**
     * Gate re-checks, entry reservation and commit, paste starts and the final report in
     * finishing() are all scheduled on this executor.
     */
    private final Executor clientThread;

    /** Where the restore composition of earlier placements runs. */
    private final Executor worker;

    /** Where the still-scan of earlier placements' changed cells runs. */
    private final Executor nextTick;

    /**
     * Read for the entry's reservation time and for the elapsed time reported in Placed.
     */
    private final LongSupplier clock;
    /**
     * Called only when the paster works by commands: beforePaste through quiet(), and afterPaste
     * from finishing() when quieted is set.
     */
    private final Feedback feedback;
    /**
     * When this is Supports.NONE, placeNow reads no extra cleanup area and the cleanup may only
     * touch the snapshot box within the approved area.
     */
    private final Supports supports;

    /** The placement or undo in progress, or null when idle. */
    private volatile @Nullable Running running;

    /** Number of pastes started, read by {@link #pastesStarted()}. */
    private volatile int pastes;

    static final long STILL_BUDGET_NANOS = 5_000_000L;

    /** Cells per still-check slice. */
    static final int STILL_SLICE = 4096;

    /** One placement or undo in flight. */
    private static final class Running {
        /**
         * PLACE or UNDO; progress() shows it, and finishing() uses it to pick the failure key.
         */
        final Kind kind;
        /** Restored states of earlier placements' changed cells; null when no changed-cell record
         *  is kept for this operation. */
        volatile @Nullable Map<Long, String> restored;
        /** The states this placement writes. */
        final Map<Long, String> own = new HashMap<>();
        /** Restored cells left as they are because they hold something else now. */
        volatile int keptYours;
        /** Cells the restore paste leaves to be emptied afterwards. */
        volatile List<BlockPos> restoreClears = List.of();
        /** Cells the support cleanup emptied. */
        final Set<BlockPos> emptied = new HashSet<>();
        /**
         * Set by the constructor; start() takes it and nulls it, so finishing() discards it only
         * when the paste never began.
         */
        volatile Paster.@Nullable Prepared prepared;       // until the paste starts
        volatile Paster.@Nullable Job job;
        volatile SnapshotStore.@Nullable Entry entry;      // the placement's snapshot, once reserved
        volatile @Nullable Capture capture;                // its region read, for the cleanup's ring rewrite
        volatile boolean committed;                        // from here a failing operation must not erase its entry
        volatile boolean quieted;                          // paired with afterPaste() by finishing()

        /**
         * Built only after every synchronous check has passed, so from here the prepared paste
         * belongs to this operation.
         */
        Running(Kind kind, Paster.Prepared prepared) {
            this.kind = kind;
            this.prepared = prepared;
        }
    }

    /**
     * Chains to the next constructor with Feedback.NONE, which in turn adds Supports.NONE.
     */
    public CreativeBuilds(@Nullable Paster paster, Environment env, Snapshotter snapshotter,
                          Versions versions, SnapshotStore store, Executor clientThread,
                          LongSupplier clock) {
        this(paster, env, snapshotter, versions, store, clientThread, clock,
                Feedback.NONE);
    }

    /**
     * Chains on with Supports.NONE, so no support cleanup area is read.
     */
    public CreativeBuilds(@Nullable Paster paster, Environment env, Snapshotter snapshotter,
                          Versions versions, SnapshotStore store, Executor clientThread,
                          LongSupplier clock, Feedback feedback) {
        this(paster, env, snapshotter, versions, store, clientThread, clock, feedback, Supports.NONE);
    }

    public CreativeBuilds(@Nullable Paster paster, Environment env, Snapshotter snapshotter,
                          Versions versions, SnapshotStore store, Executor clientThread,
                          LongSupplier clock, Feedback feedback, Supports supports) {
        // The restore composition runs inline on whichever thread completes its reads, and the
        // still-scan is scheduled on the client thread.
        this(paster, env, snapshotter, versions, store, clientThread,
                Runnable::run, clientThread,
                clock, feedback, supports);
    }

    /**
     * The full constructor; the shorter ones fill in feedback, supports, worker and nextTick.
     */
    public CreativeBuilds(@Nullable Paster paster, Environment env, Snapshotter snapshotter,
                          Versions versions, SnapshotStore store, Executor clientThread,
                          Executor worker, Executor nextTick,
                          LongSupplier clock, Feedback feedback, Supports supports) {
        this.worker = worker;
        this.nextTick = nextTick;
        this.feedback = feedback;
        this.supports = supports;
        this.paster = paster;
        this.env = env;
        this.snapshotter = snapshotter;
        this.versions = versions;
        this.store = store;
        this.clientThread = clientThread;
        this.clock = clock;
    }

    /** The shared instance, or null when none is set. */
    public static @Nullable CreativeBuilds get() {
        return instance;
    }

    /**
     * Package-private, so the instance that get() hands out is installed from within this package.
     */
    static void setInstance(@Nullable CreativeBuilds builds) {
        instance = builds;
    }

    /**
     * Returns the store field itself.
     */
    public SnapshotStore snapshots() {
        return store;
    }

    /** Why placing is refused right now, or empty when it is allowed. */
    public Optional<Refusal> canPlace() {
        // Unlike the re-checks inside a running operation, this also refuses while another
        // operation is in flight.
        return Optional.ofNullable(refusalNow());
    }

    /** What is in flight and how far along — for the progress display; empty when idle. */
    public Optional<Progress> progress() {
        // Read once into a local, so the null check and the use below see the same operation.
        Running r = running;
        if (r == null) return Optional.empty();
        // Job stays null until the first paste starts, and is then reported as zero of zero
        // chunks; afterwards it is the latest paste begun, which may be the restore, main, clear
        // or cleanup paste.
        Paster.Job job = r.job;
        return Optional.of(job == null ? new Progress(r.kind, null, 0, 0)
                : new Progress(r.kind, job.mode(), job.remainingChunks(), job.totalChunks()));
    }

    /**
     * Paste a catalogue build within its own approved area.
     *
     * @param confirmations what the player already explicitly agreed to for this attempt
     */
    public CompletableFuture<Placed> placeNow(String buildId, int version, Confirmations confirmations) {
        // A null area makes placeNow fall back to the build's own approved area.
        return placeNow(buildId, version, null, confirmations);
    }

    /** Without explicit confirmations. */
    public CompletableFuture<Placed> placeNow(String buildId, int version, AreaBounds approvedArea) {
        // Confirmations.NONE means containers with items or of unknown content refuse the
        // placement.
        return placeNow(buildId, version, approvedArea, Confirmations.NONE);
    }

    /**
     * Paste a catalogue build, restricted to the {@code approvedArea} the player confirmed (the
     * build's own approved area when null).
     */
    public CompletableFuture<Placed> placeNow(String buildId, int version, @Nullable AreaBounds approvedArea,
                                              Confirmations confirmations) {
        // Declared outside the try so the catch can hand an already prepared paste back to the
        // paster.
        Paster.Prepared prepared = null;
        Paster p;
        String ctx;
        PasteSource source;
        AreaBounds box;
        @Nullable Written written;
        AreaBounds snapBox;
        List<SnapshotStore.Entry> previous;
        List<AreaBounds> prevRing;
        AreaBounds captureBox;
        Cleanup cleanup;
        Running run;
        try {
            // Throws while busy, outside a world or without a paster, so the p.prepare call below
            // always has a paster.
            requireCanPlace();
            p = paster;
            ctx = env.context();
            PasteSource src = versions.resolve(buildId, version);
            if (src == null) throw new CreativeException(
                    Refusal.of("architect.creative.refused.unknown_version", buildId, version));
            source = src;
            // The approved area bounds both the placement box check and the area the support
            // cleanup may touch.
            AreaBounds area = approvedArea != null ? approvedArea : src.approvedArea();
            if (area == null) throw new CreativeException(Refusal.of("architect.creative.refused.no_area"));
            // Preparing yields the paste's box and, when known, the set of cells it writes; both
            // drive every later step.
            prepared = p.prepare(src);
            box = prepared.box();
            written = prepared.written();
            // Fails early on a box outside the approved area, outside the world height, too large
            // or too far from the player.
            checkPlacementBox(box, area);
            // Placing into this build's own placements grows one combined undo, up to the point
            // where the combined area would reach another build's placement.
            List<SnapshotStore.Entry> earlier = previousPlacements(ctx, buildId);
            // Starts as the build's own box and only grows while the loop below accepts earlier
            // placements.
            snapBox = box;
            List<AreaBounds> theirs = otherPlacements(ctx, buildId);
            int kept = 0;
            // Example: build box x 0..9, an earlier placement at x 20..29, another build at x
            // 12..15, all sharing y and z; the union x 0..29 reaches the other build while neither
            // part did, so the loop breaks with kept 0.
            for (; kept < earlier.size(); kept++) {
                AreaBounds grown = union(snapBox, earlier.get(kept).box());
                if (reachesAnother(grown, snapBox, earlier.get(kept).box(), theirs)) break;
                snapBox = grown;
            }
            // Only these first kept entries are composed into the restore and covered by this
            // placement's snapshot; entries after the break stay as separate placements.
            previous = List.copyOf(earlier.subList(0, kept));
            // The combined box can exceed the limit even when the new build alone passed
            // checkPlacementBox.
            if (snapBox.volume() > PasteLimits.maxVolume()) throw new CreativeException(Refusal.of(
                    "architect.creative.refused.too_large", snapBox.volume(), PasteLimits.maxVolume()));
            // One region is read for the snapshot: the combined box, the earlier placements' ring
            // outside it and, with supports active, the area the cleanup may touch.
            prevRing = PlacementCells.ringOutside(previous, snapBox);
            // Restored is the smallest box covering the combined snapshot box and the earlier
            // placements' ring outside it.
            AreaBounds restored = Rows.enclosing(snapBox, prevRing);
            AreaBounds cleanArea = null;
            if (supports != Supports.NONE) {
                AreaBounds grown = Rows.intersect(Rows.grow(snapBox, CLEAN_SIDE, CLEAN_DOWN, CLEAN_UP), area);
                // The grown box can miss the approved area entirely, in which case intersect gives
                // null and no cleanup area is read.
                cleanArea = grown == null ? null : Rows.intersect(grown, worldColumn(grown));
            }
            captureBox = cleanArea == null ? restored : Rows.union(restored, cleanArea);
            // When reading the cleanup area too would exceed the limit, the cleanup area is
            // dropped rather than refusing the placement.
            if (captureBox.volume() > PasteLimits.maxVolume()) {
                cleanArea = null;
                captureBox = restored;
            }
            // Without the cleanup area the read may still be too large.
            if (captureBox.volume() > PasteLimits.maxVolume()) throw new CreativeException(Refusal.of(
                    "architect.creative.refused.too_large", captureBox.volume(), PasteLimits.maxVolume()));
            // The cleanup removes blocks only inside the captured area, and scans around the build.
            AreaBounds allowed = cleanArea != null ? cleanArea
                    : Objects.requireNonNull(Rows.intersect(snapBox, area));
            AreaBounds scan = Rows.grow(snapBox, CLEAN_SIDE, CLEAN_DOWN, CLEAN_UP);
            // Allowed is where blocks may be emptied; scan is the grown box clipped to the world
            // height, falling back to the snapshot box when that clip is empty.
            cleanup = new Cleanup(allowed,
                    Objects.requireNonNullElse(Rows.intersect(scan, worldColumn(scan)), snapBox), written);
            // Everything that can refuse happens before the operation is registered.
            checkReach(captureBox);
            // Chunks must be loaded over everything read, while the foreign-placement check covers
            // only the restored area.
            checkLoadedAndClear(captureBox, restored);
            run = new Running(Kind.PLACE, prepared);
            // Nulling the local hands the prepared paste to run, so from here only finishing()
            // discards it.
            prepared = null;
        } catch (RuntimeException e) {
            // Paster is non-null here whenever prepared is, since prepared is only set after
            // requireCanPlace passed.
            if (prepared != null) paster.discard(prepared);
            return CompletableFuture.failedFuture(asCreative(e, "architect.creative.failed"));
        }
        // Registered only after every synchronous refusal, so a refused attempt never makes later
        // ones fail as busy.
        running = run;
        long started = clock.getAsLong();
        // Compared with pastes at the end: a restore, a main and one clear paste log as 3
        // paste(s).
        int pastesBefore = pastes;
        // Effectively final copies of locals assigned inside the try, for the lambdas below.
        AreaBounds snapshotBox = snapBox;
        AreaBounds readBox = captureBox;
        List<AreaBounds> ring0 = prevRing;
        CompletableFuture<Placed> out;
        try {
            PasteSource src = source;
            @Nullable Written own = written;
            // Boxes the restore may change: the ring outside the combined box, plus each kept
            // entry's box and ring.
            List<AreaBounds> restoring = new ArrayList<>(ring0);
            for (SnapshotStore.Entry e : previous) { restoring.add(e.box()); restoring.addAll(e.ring()); }
            AreaBounds box0 = box;
            // Every cell the new version writes — or, when that is unknown, its whole bounding box.
            java.util.function.Predicate<BlockPos> versionWrites =
                    own == null ? q -> Rows.contains(box0, q) : own::touches;
            // Only cells that may change matter for the container check: those the new version
            // touches or any restored box or ring; with no written set every queried cell counts.
            java.util.function.Predicate<BlockPos> touched =
                    own == null ? q -> true
                            : q -> own.touches(q) || Rows.contains(restoring, q);
            // The changed-cell record is kept only when every earlier placement has one.
            if (own != null && previous.stream().allMatch(e -> Files.isRegularFile(ChangedCells.fileFor(e.file())))) {
                // With no earlier placements allMatch is true, so a first placement with a known
                // written set always keeps a record.
                run.restored = new HashMap<>();
                // The new version's own states are recorded before anything is pasted, so
                // writeChanged can lay them over the restored ones.
                own.putInto(run.own);
            }
            // Every step below runs on the client thread or hands back to it; any throw skips the
            // remaining steps and lands in finishing().
            out = env.containers(Rows.enclosing(snapshotBox, ring0), touched).thenComposeAsync(found -> {
                // Throws with a refusal unless the player confirmed emptying containers.
                checkContainers(found, confirmations);
                // Reserved, not committed: until the commit below succeeds, finishing() abandons
                // this entry on failure.
                SnapshotStore.Entry entry = store.reserve(ctx, buildId, version, snapshotBox,
                        clock.getAsLong()).withRing(ring0).withLabel(src.label());
                run.entry = entry;
                LOG.info("Architect: creative placement of {} v{} into {} (snapshot {} of {} + {} ring cells, replacing {} earlier placement(s))",
                        buildId, version, box.toJson(), entry.file(), snapshotBox.toJson(),
                        Rows.cells(ring0), previous.size());
                // The whole combined area and the ring are snapshotted before anything is pasted.
                return snapshotter.capture(readBox).thenCompose(c -> {
                    // Kept so emptyCells can rewrite the snapshot with a larger ring later without
                    // reading the world again.
                    run.capture = c;
                    // Only the combined box and the ring are written, although readBox may also
                    // hold the cleanup area.
                    return c.write(snapshotBox, ring0, entry.file(), PlacementCells.snapshotName(entry));
                }).thenRun(() -> writeChanged(run, entry));
            }, clientThread).thenComposeAsync(ok -> {    // back on the client thread, gates re-checked
                Refusal again = refusalIgnoringBusy();   // the running operation is this one
                // Comparing contexts catches a world switch during the asynchronous snapshot
                // write.
                if (again == null && !java.util.Objects.equals(ctx, env.context())) {
                    again = Refusal.of("architect.creative.refused.world_changed");
                }
                if (again != null) throw new CreativeException(again);
                // Reach is checked again because the player may have moved while the snapshot was
                // written.
                checkReach(readBox);
                try {
                    // A failing commit is reported as a snapshot failure and leaves committed
                    // false, so the entry is abandoned.
                    store.commit(run.entry);
                } catch (RuntimeException e) {
                    throw asCreative(e, "architect.creative.refused.snapshot_failed");
                }
                run.committed = true;                    // from here the entry is undoable: never erase it
                // Completes at once unless the paster uses commands, in which case it waits for
                // feedback.beforePaste().
                return quiet(run, p);
            }, clientThread).thenComposeAsync(v -> restoreComposed(run, p, ctx, previous, versionWrites),
                    clientThread).thenComposeAsync(restoredChunks -> start(run, p).result()
                    .thenApply(res -> new Paster.Result(res.mode(), res.chunks() + restoredChunks,
                            res.millis())), clientThread)
                    .thenComposeAsync(res -> clearCells(run, p, PlacementCells.union(run.restoreClears, own),
                            Objects.requireNonNull(run.entry), "clear")
                            .thenApply(n -> new Paster.Result(res.mode(), res.chunks() + n, res.millis())),
                            clientThread)
                    .thenComposeAsync(res -> clean(run, p, cleanup, new Settle(own, List.of()), 1, 0)
                            .thenApply(c -> {
                                // The paste count includes the restore, main, clear and every
                                // cleanup paste this placement began.
                                LOG.info("Architect: placed {} v{} ({} chunks, {} ms, {}, {} paste(s); {} unsupported block(s) removed, {} left)",
                                        buildId, version, res.chunks(), res.millis(), res.mode(),
                                        pastes - pastesBefore, c.removed(), c.floating().size());
                                if (!c.floating().isEmpty()) LOG.warn(
                                        "Architect: blocks without support after placing {} v{}: {}",
                                        buildId, version, describe(c.floating()));
                                // The elapsed time spans the whole chain, while res.millis() still
                                // carries only the main paste's duration.
                                return new Placed(buildId, version, box, res.mode(), res.chunks(),
                                        clock.getAsLong() - started, run.entry, c.removed(), c.floating(),
                                        run.keptYours);
                            }), clientThread);
        } catch (RuntimeException e) {
            // A synchronous throw while building the chain still goes through finishing(), so run
            // is released.
            out = CompletableFuture.failedFuture(e);
        }
        // The caller always gets the result through finishing(), completed on the client thread
        // after the cleanup of run.
        return finishing(out, run);
    }

    /** This build's placements whose snapshot file exists, stopping at the first one that overlaps
     *  another build's placement met before it. */
    private List<SnapshotStore.Entry> previousPlacements(@Nullable String ctx, String buildId) {
        // Without a context there are no entries to look at.
        if (ctx == null) return List.of();
        List<SnapshotStore.Entry> all = store.entries(ctx);
        List<SnapshotStore.Entry> out = new ArrayList<>();
        List<AreaBounds> others = new ArrayList<>();
        // Example: entries A1, B1, A2 for build A: A2 is kept, B1 joins others, and A1 is kept
        // only if its area misses B1's, giving A2 then A1.
        for (int i = all.size() - 1; i >= 0; i--) {
            SnapshotStore.Entry e = all.get(i);
            // An entry whose snapshot file is missing is skipped as though absent.
            if (!Files.isRegularFile(e.file())) continue;
            if (!e.buildId().equals(buildId)) {
                others.add(e.enclosing());
            } else {
                // Stops at the first own placement lying under another build's placement met
                // before it; nothing earlier is returned either.
                if (overlapsAny(e.enclosing(), others)) break;
                out.add(e);
            }
        }
        return out;
    }

    /** The areas of every other build's placements whose snapshot file exists. */
    private List<AreaBounds> otherPlacements(@Nullable String ctx, String buildId) {
        // Returns a fresh mutable list; an empty one when there is no context.
        List<AreaBounds> out = new ArrayList<>();
        if (ctx == null) return out;
        for (SnapshotStore.Entry e : store.entries(ctx)) {
            if (!e.buildId().equals(buildId) && Files.isRegularFile(e.file())) out.add(e.enclosing());
        }
        return out;
    }

    /** Whether {@code grown} reaches another build that neither {@code before} nor {@code added}
     *  already reached. */
    private static boolean reachesAnother(AreaBounds grown, AreaBounds before, AreaBounds added,
                                          List<AreaBounds> others) {
        // Example: grown x 0..29, before x 0..9, added x 20..29 and another build at x 12..15:
        // only grown meets it, so true; an overlap already present in before or added does not
        // stop the growth.
        for (AreaBounds o : others) {
            if (Rows.intersect(grown, o) != null && Rows.intersect(before, o) == null
                    && Rows.intersect(added, o) == null) return true;
        }
        return false;
    }

    /**
     * False for an empty list; true as soon as one box shares a cell with box.
     */
    private static boolean overlapsAny(AreaBounds box, List<AreaBounds> others) {
        for (AreaBounds o : others) {
            if (Rows.intersect(box, o) != null) return true;
        }
        return false;
    }

    /** The first of {@code buildId}'s undoable placements, if any. */
    private Optional<SnapshotStore.Entry> undoable(@Nullable String ctx, String buildId) {
        // Empty also when the build's newest placement lies under another build's later placement,
        // since previousPlacements stops there.
        List<SnapshotStore.Entry> top = previousPlacements(ctx, buildId);
        return top.isEmpty() ? Optional.empty() : Optional.of(top.get(0));
    }

    /** The entry an undo of {@code buildId} acts on: its own undoable placement, else an undoable
     *  placement of a build no longer in the catalogue that overlaps the build's newest one. */
    private Optional<SnapshotStore.Entry> undoTarget(@Nullable String ctx, String buildId) {
        // Own is empty exactly when previousPlacements finds nothing for this build.
        Optional<SnapshotStore.Entry> own = undoable(ctx, buildId);
        Optional<SnapshotStore.Entry> newest = newestOf(ctx, buildId);
        // Only a covered placement makes the search look for removed builds placed on top of it.
        if (own.isEmpty() && !newest.isEmpty()) {
            SnapshotStore.Entry mine = newest.get();
            List<SnapshotStore.Entry> all = store.entries(ctx);
            for (int i = all.size() - 1; i >= 0; i--) {
                SnapshotStore.Entry e = all.get(i);
                // Reaching the build's newest placement ends the search, so only entries after it
                // in the store are considered.
                if (e.buildId().equals(buildId) && e.number() == mine.number()) break;
                // Skips this build's own entries, builds still in the catalogue and entries
                // without a snapshot file.
                if (e.buildId().equals(buildId) || versions.exists(e.buildId())
                        || !Files.isRegularFile(e.file())) continue;
                if (Rows.intersect(e.enclosing(), mine.enclosing()) == null) continue;
                // The covering build must itself be undoable, which also requires it to lie under
                // no other build.
                Optional<SnapshotStore.Entry> cleared = undoable(ctx, e.buildId());
                if (cleared.isPresent()) return cleared;
            }
            return Optional.empty();
        }
        return own;
    }

    /** A build no longer in the catalogue whose placement can still be undone, or null. */
    public @Nullable String clearedPlacement() {
        String ctx = env.context();
        if (ctx == null) return null;
        List<SnapshotStore.Entry> all = store.entries(ctx);
        // Walks from the end so the first removed build found with an undoable placement is the
        // one returned.
        for (int i = all.size() - 1; i >= 0; i--) {
            SnapshotStore.Entry e = all.get(i);
            if (!versions.exists(e.buildId()) && undoable(ctx, e.buildId()).isPresent()) return e.buildId();
        }
        return null;
    }

    /** The build's placement found first from the end of the store whose snapshot file exists. */
    private Optional<SnapshotStore.Entry> newestOf(@Nullable String ctx, String buildId) {
        // Entries whose snapshot file is gone are passed over.
        if (ctx == null) return Optional.empty();
        List<SnapshotStore.Entry> all = store.entries(ctx);
        for (int i = all.size() - 1; i >= 0; i--) {
            SnapshotStore.Entry e = all.get(i);
            if (e.buildId().equals(buildId) && Files.isRegularFile(e.file())) return Optional.of(e);
        }
        return Optional.empty();
    }

    /** Restores the changed cells of the earlier placements in one paste, leaving out the cells
     *  the new version writes; completes with the chunks pasted. */
    private CompletableFuture<Integer> restoreComposed(Running run, Paster p, @Nullable String ctx,
                                                       List<SnapshotStore.Entry> previous,
                                                       Predicate<BlockPos> versionWrites) {
        // With nothing to restore the chain moves straight to the main paste, counting zero
        // restored chunks.
        if (previous.isEmpty()) return CompletableFuture.completedFuture(0);
        SnapshotStore.Entry entry = Objects.requireNonNull(run.entry);
        // A null record means the earlier placement has no changed-cell file; the layer then
        // carries no cell list.
        List<ChangedCells.@Nullable Record> records = new ArrayList<>();
        List<Path> files = new ArrayList<>();
        List<BlockPos> origins = new ArrayList<>();
        for (SnapshotStore.Entry e : previous) {
            try {
                // The entry's volume is passed along with the file to the record reader.
                records.add(ChangedCells.read(ChangedCells.fileFor(e.file()), e.enclosing().volume()));
            } catch (IOException ex) {
                throw new CreativeException(Refusal.of("architect.creative.failed",
                        "unreadable changed cells of " + e.buildId() + " #" + e.number()), ex);
            }
            files.add(e.file());
            AreaBounds b = e.enclosing();
            // Each snapshot is read at the minimum corner of its entry's enclosing box.
            origins.add(new BlockPos(b.minX(), b.minY(), b.minZ()));
        }
        String name = "restore " + entry.buildId() + " #" + entry.number();
        // Temporary litematic beside the entry's snapshot; deleted when the restore paste
        // completes or fails.
        Path file = entry.file().resolveSibling(entry.number() + "-restore.litematic");
        CompletableFuture<List<RestoreChain.Cells>> read = snapshotter.read(files, origins);
        // The still-scan runs on nextTick while the snapshot files are read, and the composition
        // waits for both.
        CompletableFuture<List<long @Nullable []>> still = new StillScan(env, nextTick, records).start();
        return still.thenCombine(read, Loaded::new).thenComposeAsync(loaded -> {
            List<long @Nullable []> stillCells = loaded.still();
            List<RestoreChain.Cells> cells = loaded.cells();
            List<RestoreChain.Layer> layers = new ArrayList<>();
            for (int i = 0; i < previous.size(); i++) {
                SnapshotStore.Entry e1 = previous.get(i);
                RestoreChain.Cells c = cells.get(i);
                // A snapshot covering a box other than the recorded enclosing box stops the
                // placement rather than pasting misplaced cells.
                if (!c.bounds().equals(e1.enclosing())) {
                    throw new CreativeException(Refusal.of("architect.creative.failed",
                            "snapshot " + e1.file().getFileName() + " covers " + c.bounds() + ", expected "
                                    + e1.enclosing()));
                }
                ChangedCells.Record r = records.get(i);
                // A layer combines the recorded changed cells and states, the still-scan result
                // and the snapshot cells.
                layers.add(new RestoreChain.Layer(r == null ? null : r.cells(), r == null ? null : r.states(),
                        stillCells.get(i), c));
            }
            RestoreChain.Result composed = RestoreChain.compose(layers);
            // Kept cells are added to the total returned as keptYours in Placed.
            run.keptYours += composed.kept();
            if (composed.kept() > 0) {
                LOG.info("Architect: {}: {} changed cell(s) of the earlier placement(s) hold something else now; left as they are",
                        name, composed.kept());
            }
            // Filled only when the changed-cell record is kept, so the new entry's record includes
            // the restored states too.
            Map<Long, String> restored = run.restored;
            if (restored != null) {
                for (int i = 0; i < composed.size(); i++) {
                    String st = Objects.requireNonNull(composed.state(layers, i));
                    // Air states are normalised to minecraft:air before recording.
                    restored.put(composed.cells()[i], RestoreChain.isAir(st) ? "minecraft:air" : st);
                }
                // Written again now that restored is filled; the earlier write after the snapshot
                // held only the new version's cells.
                writeChanged(run, entry);
            }
            // Cells the new version writes are left out, since the main paste sets them anyway;
            // with no written set its whole box counts.
            long[] only = Arrays.stream(composed.cells()).filter(q -> !versionWrites.test(BlockPos.of(q))).toArray();
            // When the new version covers every restored cell, no restore paste is started and
            // zero chunks count.
            if (only.length == 0) return CompletableFuture.completedFuture(0);
            AreaBounds box = PlacementCells.enclosingCells(only);
            LOG.info("Architect: {}: {} cell(s) of {} earlier placement(s) in one paste ({} left to the new version)",
                    name, only.length, previous.size(), composed.size() - only.length);
            // The composed layers go into one litematic spanning only the enclosing box of the
            // remaining cells.
            return snapshotter.writeComposed(box, composed, layers, file, "Architect " + name).thenComposeAsync(v -> {
                Refusal again = refusalIgnoringBusy();
                if (again == null && !Objects.equals(ctx, env.context())) {
                    again = Refusal.of("architect.creative.refused.world_changed");
                }
                if (again != null) throw new CreativeException(again);
                // The restore box is checked again on the client thread because the world may have
                // changed while the file was written.
                if (!env.chunksLoaded(box, 1)) {
                    throw new CreativeException(Refusal.of("architect.creative.refused.unloaded"));
                }
                // A restore-only source pastes just the listed cells, anchored at the box's
                // minimum corner.
                Paster.Prepared prep = p.prepare(PasteSource.restoreOnly(file,
                        new BlockPos(box.minX(), box.minY(), box.minZ()), name, only));
                // A prepared box other than the expected one is discarded and fails the placement.
                if (!prep.box().equals(box)) {
                    p.discard(prep);
                    throw new CreativeException(Refusal.of("architect.creative.failed",
                            name + " covers " + prep.box() + ", expected " + box));
                }
                Written w = prep.written();
                // The cells the restore leaves to empty are cleared after the main paste, together
                // with the new version's clear cells.
                run.restoreClears = w == null ? List.of() : w.clearCells();
                Paster.Job job = begin(p, prep);
                run.job = job;
                return job.result().thenApply(Paster.Result::chunks);
            }, clientThread).whenComplete((res, err) -> {
                try {
                    // Runs on success and on failure alike, so no restore file is left behind.
                    Files.deleteIfExists(file);
                } catch (IOException ex) {
                    LOG.warn("Architect: could not delete {}", file, ex);
                }
            });
        }, worker);
    }

    /**
     * Pairs the still-scan result with the read snapshot cells, one element per earlier placement
     * in the same order.
     */
    private record Loaded(List<long @Nullable []> still, List<RestoreChain.Cells> cells) {}

    /**
     * The prepared undo paste and how many changed cells it leaves because they hold something
     * else now.
     */
    private record SnapshotPrep(Paster.Prepared prepared, int keptYours) {}

    /** Prepares the paste of a snapshot, limited to its changed cells that still hold what was
     *  placed when a changed-cell record exists. */
    private SnapshotPrep prepareSnapshot(Paster p, SnapshotStore.Entry e, String label) {
        // The snapshot is pasted at the minimum corner of the entry's enclosing box.
        AreaBounds b = e.enclosing();
        BlockPos o = new BlockPos(b.minX(), b.minY(), b.minZ());
        String name = label + e.buildId() + " #" + e.number();
        ChangedCells.Record changed;
        try {
            changed = ChangedCells.read(ChangedCells.fileFor(e.file()), e.enclosing().volume());
        } catch (IOException ex) {
            throw new CreativeException(Refusal.of("architect.creative.failed", "unreadable changed cells of " + name),
                    ex);
        }
        // With a record, only changed cells still holding what was placed are restored; without
        // one, the whole snapshot is pasted.
        long[] only = changed == null ? null : env.stillAsPlaced(changed.cells(), changed.states());
        // Example: 10 changed cells, 7 still as placed: 3 are kept and reported back as keptYours.
        int kept = changed == null ? 0 : changed.cells().length - only.length;
        if (kept > 0) {
            LOG.info("Architect: {}: {} of {} changed cell(s) hold something else now; left as they are",
                    name, kept, changed.cells().length);
        }
        Paster.Prepared prep = p.prepare(only != null ? PasteSource.restoreOnly(e.file(), o, name, only)
                : new PasteSource(e.file(), o, name));
        // A mismatch between the prepared box and the entry's enclosing box is discarded and fails
        // the undo.
        if (!prep.box().equals(e.enclosing())) {
            p.discard(prep);
            throw new CreativeException(Refusal.of("architect.creative.failed",
                    "snapshot " + e.file().getFileName() + " covers " + prep.box() + ", expected " + e.enclosing()));
        }
        return new SnapshotPrep(prep, kept);
    }

    /** {@code b} stretched over the world's full height. */
    private AreaBounds worldColumn(AreaBounds b) {
        // Keeps x and z and takes y from the world's limits, so intersecting with it clips a box
        // to the world height.
        return new AreaBounds(b.minX(), env.minY(), b.minZ(), b.maxX(), env.maxY(), b.maxZ());
    }

    /**
     * Where blocks may be emptied, where the support scan looks, and the cells this placement
     * writes, null when unknown.
     */
    private record Cleanup(AreaBounds allowed, AreaBounds scan, @Nullable Written own) {}

    /**
     * Blocks emptied in all rounds, and what the last scan still found.
     */
    private record Cleaned(int removed, List<Floating> floating) {}

    /** Empties unsupported blocks round by round; a failing round ends the cleanup, never the
     *  placement. */
    private CompletableFuture<Cleaned> clean(Running run, Paster p, Cleanup c, Settle settle, int round, int removed) {
        CompletableFuture<Cleaned> out;
        try {
            // The first round settles on the placement's own written cells; later rounds settle on
            // the rows just emptied.
            out = supports.scan(settle, c.scan()).thenComposeAsync(found -> {
                List<BlockPos> remove = new ArrayList<>();
                for (Floating f : found) {
                    // A floating block is emptied only inside the allowed area, when removable()
                    // agrees, and in command mode only when no foreign placement covers its single
                    // cell.
                    if (Rows.contains(c.allowed(), f.pos()) && removable(c.own(), f, run.emptied)
                            && (p.mode() != Paster.Mode.COMMANDS
                            || p.foreignPlacementOverlapping(new AreaBounds(f.pos().getX(), f.pos().getY(),
                                    f.pos().getZ(), f.pos().getX(), f.pos().getY(), f.pos().getZ())) == null)) {
                        remove.add(f.pos());
                    }
                }
                // Rounds 1 to 4 may empty blocks; round 5 only scans, and its findings are
                // reported as floating.
                if (!remove.isEmpty() && round <= CLEAN_ROUNDS) {
                    return emptyCells(run, p, remove, round)
                            .thenComposeAsync(rows -> clean(run, p, c, new Settle(null, rows), round + 1,
                                    removed + remove.size()), clientThread);
                }
                // Reports every block the last scan found, including those not chosen for removal.
                return CompletableFuture.completedFuture(new Cleaned(removed, found));
            }, clientThread);
        } catch (RuntimeException e) {
            out = CompletableFuture.failedFuture(e);
        }
        // A failure anywhere in the cleanup keeps the count so far and reports no floating blocks,
        // so the placement still succeeds.
        return out.exceptionally(err -> {
            LOG.warn("Architect: support cleanup stopped after {} removed block(s)", removed, unwrap(err));
            return new Cleaned(removed, List.of());
        });
    }

    private CompletableFuture<List<AreaBounds>> emptyCells(Running run, Paster p, List<BlockPos> cells, int round) {
        // Both are set in placeNow before any cleanup round can run.
        SnapshotStore.Entry e = Objects.requireNonNull(run.entry);
        Capture capture = Objects.requireNonNull(run.capture);
        List<BlockPos> ringCells = new ArrayList<>();
        for (AreaBounds r : e.ring()) {
            // Each ring box is expanded along x at its own y and z, so ring boxes are taken as
            // rows one cell thick along x.
            for (int x = r.minX(); x <= r.maxX(); x++) ringCells.add(new BlockPos(x, r.minY(), r.minZ()));
        }
        int before = ringCells.size();
        // Cells outside the snapshot join its ring, so an undo puts them back.
        for (BlockPos q : cells) {
            // Emptied cells outside the snapshot box and ring are added to the ring, so an undo
            // puts them back.
            if (!Rows.contains(e.box(), q) && !Rows.contains(e.ring(), q)) ringCells.add(q);
        }
        CompletableFuture<Void> ringDone;
        // No new ring cells means the snapshot file and entry stay as they are.
        if (ringCells.size() == before) {
            ringDone = CompletableFuture.completedFuture(null);
        } else {
            List<AreaBounds> ring = Rows.of(ringCells);
            // The snapshot is rewritten from the earlier capture with the larger ring, then the
            // store entry is updated on the client thread.
            ringDone = capture.write(e.box(), ring, e.file(), PlacementCells.snapshotName(e))
                    .thenRunAsync(() -> run.entry = store.updateRing(e, ring), clientThread);
        }
        // Recorded before the paste so writeChanged marks these cells as air and later rounds'
        // plant checks see them.
        run.emptied.addAll(cells);
        CompletableFuture<Void> recorded = ringDone;
        // The changed-cell record is rewritten after the ring update so it refers to the updated
        // entry.
        if (run.restored != null) {
            recorded = ringDone.thenRunAsync(() -> writeChanged(run, Objects.requireNonNull(run.entry)), clientThread);
        }
        List<AreaBounds> rows = Rows.of(cells);
        LOG.info("Architect: removing {} unsupported block(s) in {} row(s) around {} #{} (round {})",
                cells.size(), rows.size(), e.buildId(), e.number(), round);
        // Each round uses its own temporary file named after the round number.
        return recorded.thenComposeAsync(v -> pasteAir(run, p, rows,
                e.file().resolveSibling(e.number() + "-cleanup-" + round + ".litematic"),
                "cleanup " + e.buildId() + " #" + e.number()), clientThread).thenApply(r -> rows);
    }

    /**
     * The undo clears whatever cells its restoring paste leaves to empty; none when that is
     * unknown.
     */
    private CompletableFuture<Integer> clearWritten(Running run, Paster p, @Nullable Written own, SnapshotStore.Entry e,
                                                    String what) {
        return clearCells(run, p, own == null ? List.of() : own.clearCells(), e, what);
    }

    private CompletableFuture<Integer> clearCells(Running run, Paster p, List<BlockPos> cells, SnapshotStore.Entry e,
                                                  String what) {
        // Nothing is pasted for an empty list, which also keeps pasteAir from seeing an empty box
        // list.
        if (cells.isEmpty()) return CompletableFuture.completedFuture(0);
        // Cells are grouped into boxes so one air litematic covers them all.
        List<AreaBounds> boxes = Rows.boxes(cells);
        LOG.info("Architect: {}: emptying {} cell(s) of {} #{} in {} box(es)",
                what, cells.size(), e.buildId(), e.number(), boxes.size());
        // Completes with the chunks the air paste touched, which callers add to the reported
        // total.
        return pasteAir(run, p, boxes, e.file().resolveSibling(e.number() + "-" + what + ".litematic"),
                what + " " + e.buildId() + " #" + e.number()).thenApply(Paster.Result::chunks);
    }

    /** A block the placement did not write is removed only when it is a plant whose support the
     *  placement touched or the cleanup emptied. */
    static boolean removable(@Nullable Written own, Floating f, Set<BlockPos> emptied) {
        // With a known written set, a block the placement does not place is removed only if it is
        // a plant whose support the placement touched or the cleanup emptied.
        if (own != null && !own.placesBlockAt(f.pos())) {
            return f.plant() && (own.touches(f.support()) || emptied.contains(f.support()));
        }
        // Without a written set, or where the placement itself puts a block, every floating block
        // found is removable.
        return true;
    }

    /**
     * Does nothing when no changed-cell record is kept for this operation.
     */
    private void writeChanged(Running run, SnapshotStore.Entry entry) {
        Map<Long, String> restored = run.restored;
        if (restored == null) return;
        // Layer order sets precedence: restored states, then the new version's states on top, then
        // emptied cells as air on top of both.
        Map<Long, String> all = new HashMap<>(restored);
        all.putAll(run.own);
        for (BlockPos q : run.emptied) all.put(q.asLong(), "minecraft:air");
        try {
            ChangedCells.write(ChangedCells.fileFor(entry.file()), all);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Pastes air over {@code boxes} through a temporary litematic, deleted afterwards. */
    private CompletableFuture<Paster.Result> pasteAir(Running run, Paster p, List<AreaBounds> boxes, Path file,
                                                      String label) {
        // Boxes must be non-empty; the file is anchored at the minimum corner of their enclosing
        // box.
        AreaBounds enc = Rows.enclosing(boxes.get(0), boxes);
        return snapshotter.writeAir(boxes, file, "Architect " + label).thenComposeAsync(v -> {
            Paster.Prepared prep = p.prepare(new PasteSource(file, new BlockPos(enc.minX(), enc.minY(), enc.minZ()),
                    label));
            // A prepared box differing from the enclosing box is discarded and fails the
            // operation.
            if (!prep.box().equals(enc)) {
                p.discard(prep);
                throw new CreativeException(Refusal.of("architect.creative.failed",
                        label + " covers " + prep.box() + ", expected " + enc));
            }
            Paster.Job job = begin(p, prep);
            run.job = job;
            return job.result();
        }, clientThread).whenComplete((r, err) -> {
            try {
                // Deleted whether the paste succeeded or failed.
                Files.deleteIfExists(file);
            } catch (IOException ex) {
                LOG.warn("Architect: could not delete {}", file, ex);
            }
        });
    }

    static String describe(List<Floating> floating) {
        StringBuilder sb = new StringBuilder();
        // At most 8 blocks are named; with 10 the text ends with ", … (10 in all)".
        for (int i = 0; i < floating.size() && i < 8; i++) {
            Floating f = floating.get(i);
            sb.append(i == 0 ? "" : ", ").append(f.block()).append(" at ").append(f.pos().toShortString());
        }
        if (floating.size() > 8) sb.append(", \u2026 (").append(floating.size()).append(" in all)");
        return sb.toString();
    }

    /** The version of the build's newest placement, if any. */
    public OptionalInt placedVersion(@Nullable String buildId) {
        String ctx = env.context();
        if (buildId == null || ctx == null) return OptionalInt.empty();
        Optional<SnapshotStore.Entry> top = newestOf(ctx, buildId);
        // A version of zero or below is reported as none.
        if (!top.isEmpty() && top.get().version() > 0) return OptionalInt.of(top.get().version());
        return OptionalInt.empty();
    }

    /**
     * Any entry in the current context counts, whatever build it belongs to.
     */
    public boolean hasUndo() {
        String ctx = env.context();
        return ctx != null && store.latest(ctx).isPresent();
    }

    /**
     * True also when the build's placement is covered by a removed build that can be undone first.
     */
    public boolean hasUndo(@Nullable String buildId) {
        return buildId != null && undoTarget(env.context(), buildId).isPresent();
    }

    /**
     * Component-wise min and max: x 0..9 and x 20..29 give x 0..29, including the cells between
     * them.
     */
    static AreaBounds union(AreaBounds a, AreaBounds b) {
        return new AreaBounds(Math.min(a.minX(), b.minX()), Math.min(a.minY(), b.minY()), Math.min(a.minZ(), b.minZ()),
                Math.max(a.maxX(), b.maxX()), Math.max(a.maxY(), b.maxY()), Math.max(a.maxZ(), b.maxZ()));
    }

    /**
     * Undoes the latest entry with no confirmations, so containers with items refuse it.
     */
    public CompletableFuture<Undone> undoLast() {
        return undoLast(Confirmations.NONE);
    }

    public CompletableFuture<Undone> undoLast(Confirmations confirmations) {
        return undoEntry(null, confirmations);
    }

    /**
     * A null build id acts like undoLast.
     */
    public CompletableFuture<Undone> undo(@Nullable String buildId, Confirmations confirmations) {
        return undoEntry(buildId, confirmations);
    }

    /** Pastes a snapshot back; the latest one when {@code buildId} is null. */
    private CompletableFuture<Undone> undoEntry(@Nullable String buildId, Confirmations confirmations) {
        Paster.Prepared prepared = null;
        Paster p;
        SnapshotStore.Entry entry;
        int keptYours;
        @Nullable Written restoring;
        Running run;
        try {
            requireCanPlace();
            p = paster;
            String ctx = env.context();
            // Without a build id the store's latest entry is undone, whichever build it belongs
            // to.
            if (buildId == null) {
                entry = store.latest(ctx).orElseThrow(
                        () -> new CreativeException(Refusal.of("architect.creative.refused.nothing_to_undo")));
            } else {
                Optional<SnapshotStore.Entry> own = undoTarget(ctx, buildId);
                if (own.isEmpty()) {
                    // The build has placements but none can be undone now, so the refusal says it
                    // is covered.
                    throw new CreativeException(Refusal.of(newestOf(ctx, buildId).isPresent()
                            ? "architect.creative.refused.covered" : "architect.creative.refused.nothing_to_undo"));
                }
                entry = own.get();
            }
            // Reads the changed-cell record and prepares the snapshot paste, limited to cells
            // still as placed.
            SnapshotPrep sp = prepareSnapshot(p, entry, "undo ");
            prepared = sp.prepared();
            keptYours = sp.keptYours();
            restoring = prepared.written();
            // Chunks must be loaded over the entry's enclosing box, and in command mode no foreign
            // placement may overlap it.
            checkLoadedAndClear(entry.enclosing());
            run = new Running(Kind.UNDO, prepared);
            prepared = null;
        } catch (RuntimeException e) {
            if (prepared != null) paster.discard(prepared);
            return CompletableFuture.failedFuture(asCreative(e, "architect.creative.failed"));
        }
        running = run;
        LOG.info("Architect: undoing creative placement {} #{} in {} (+ {} ring cells)",
                entry.buildId(), entry.number(), entry.box().toJson(), Rows.cells(entry.ring()));
        CompletableFuture<Undone> out;
        try {
            // All containers in the enclosing box are checked, with no filter on which cells
            // change.
            out = env.containers(entry.enclosing()).thenComposeAsync(found -> {
                checkContainers(found, confirmations);
                return quiet(run, p);
            }, clientThread).thenApplyAsync(v -> start(run, p), clientThread).thenCompose(Paster.Job::result)
                    .thenComposeAsync(res -> clearWritten(run, p, restoring, entry, "undo-clear")
                            .thenApply(n -> new Paster.Result(res.mode(), res.chunks() + n, res.millis())),
                            clientThread)
                    .thenComposeAsync(res -> (restoring == null ? CompletableFuture.completedFuture(null)
                            : supports.awaitShown(new Settle(restoring, List.of())).exceptionally(err -> null))
                            .thenApply(v -> res), clientThread)
                    .thenApply(res -> {
                        // The entry is removed only after the paste, the clearing and the wait for
                        // supports have all succeeded.
                        store.remove(entry);
                        LOG.info("Architect: undo done ({} chunks, {} ms, {})",
                                res.chunks(), res.millis(), res.mode());
                        return new Undone(entry, res.mode(), res.chunks(), res.millis(), keptYours);
                    });
        } catch (RuntimeException e) {
            out = CompletableFuture.failedFuture(e);
        }
        return finishing(out, run);
    }

    /** Silences paste feedback while commands are sent. */
    private CompletableFuture<Void> quiet(Running run, Paster p) {
        // Only command pastes are quieted; quieted marks that finishing() must call afterPaste.
        if (p.mode() != Paster.Mode.COMMANDS) return CompletableFuture.completedFuture(null);
        run.quieted = true;
        return feedback.beforePaste();
    }

    private Paster.Job start(Running run, Paster p) {
        // Taking prepared exactly once makes a second start fail instead of pasting twice.
        Paster.Prepared toPaste = run.prepared;
        if (toPaste == null) throw new IllegalStateException("paste already started");
        run.prepared = null;
        Paster.Job job = begin(p, toPaste);
        run.job = job;
        return job;
    }

    private Paster.Job begin(Paster p, Paster.Prepared prepared) {
        Paster.Job job = p.start(prepared);
        // Counts every paste begun, including restore, clear and cleanup pastes.
        pastes++;
        return job;
    }

    /**
     * Total since construction, across all operations.
     */
    public int pastesStarted() {
        return pastes;
    }

    private static void checkContainers(Containers found, Confirmations confirmations) {
        // An explicit confirmation to empty containers skips both checks.
        if (confirmations.emptyContainers()) return;
        // Example: 2 containers with items and 1 unknown refuse with a count of 3.
        if (found.unknown() > 0) {
            throw new CreativeException(Refusal.of("architect.creative.refused.containers_unknown",
                    found.withItems() + found.unknown()));
        }
        if (found.withItems() > 0) {
            throw new CreativeException(Refusal.of("architect.creative.refused.containers_with_items",
                    found.withItems()));
        }
    }

    private @Nullable Refusal refusalNow() {
        Refusal r = refusalIgnoringBusy();
        // A running operation refuses only when every other gate passes, so the more specific
        // refusal wins.
        if (r == null && running != null) r = Refusal.of("architect.creative.refused.busy");
        return r;
    }

    private @Nullable Refusal refusalIgnoringBusy() {
        // Gates are checked in this order and the first failing one is returned.
        if (paster == null) return Refusal.of("architect.creative.refused.no_litematica");
        if (!env.inWorld() || env.context() == null) return Refusal.of("architect.creative.refused.no_world");
        if (!env.creative()) return Refusal.of("architect.creative.refused.not_creative");
        // Outside singleplayer the player must be an operator.
        if (!env.singleplayer() && !env.operator()) return Refusal.of("architect.creative.refused.no_permission");
        // Outside singleplayer the paster must also support strict command pasting.
        if (!env.singleplayer() && !paster.strictCommands()) {
            return Refusal.of("architect.creative.refused.no_strict_paste");
        }
        return null;
    }

    /**
     * Turns the refusal into a CreativeException, which the callers' catch blocks turn into a
     * failed future.
     */
    private void requireCanPlace() {
        Refusal r = refusalNow();
        if (r != null) throw new CreativeException(r);
    }

    private void checkPlacementBox(AreaBounds box, AreaBounds approved) {
        // The whole box must lie inside the approved area; the refusal names both boxes.
        if (!contains(approved, box)) {
            throw new CreativeException(Refusal.of("architect.creative.refused.outside_area", describe(box),
                    describe(approved)));
        }
        // Only the vertical extent is checked against the world limits.
        if (box.minY() < env.minY() || box.maxY() > env.maxY()) {
            throw new CreativeException(Refusal.of("architect.creative.refused.outside_world", env.minY(),
                    env.maxY()));
        }
        if (PasteLimits.tooLarge(box)) {
            throw new CreativeException(Refusal.of("architect.creative.refused.too_large",
                    box.volume(), PasteLimits.maxVolume()));
        }
        // Distance is measured from the player's x and z to the farthest part of the box.
        checkReach(box);
    }

    private void checkReach(AreaBounds box) {
        BlockPos pl = env.playerPos();
        if (pl == null) throw new CreativeException(Refusal.of("architect.creative.refused.no_world"));
        // Fails with no_world when there is no player position.
        int far = PasteLimits.farthest(box, pl.getX(), pl.getZ());
        if (far > PasteLimits.maxDistance()) {
            throw new CreativeException(Refusal.of("architect.creative.refused.too_far", far,
                    PasteLimits.maxDistance()));
        }
    }

    /**
     * Uses the same box for the loaded-chunks check and the foreign-overlap check.
     */
    private void checkLoadedAndClear(AreaBounds box) {
        checkLoadedAndClear(box, box);
    }

    private void checkLoadedAndClear(AreaBounds loaded, AreaBounds pasted) {
        // The 1 is passed as the chunk margin for the loaded check.
        if (!env.chunksLoaded(loaded, 1)) throw new CreativeException(Refusal.of("architect.creative.refused.unloaded"));
        // Foreign placements only matter when the paster works by commands.
        if (paster.mode() == Paster.Mode.COMMANDS) {
            String foreign = paster.foreignPlacementOverlapping(pasted);
            if (foreign != null) {
                throw new CreativeException(Refusal.of("architect.creative.refused.foreign_overlap", foreign));
            }
        }
    }

    /**
     * Delegates to AreaBounds.contains.
     */
    static boolean contains(AreaBounds outer, AreaBounds inner) {
        return outer.contains(inner);
    }

    /**
     * Example: x 0..9, y 64..70, z 5..8 gives "0 64 5 .. 9 70 8 (10×7×4)".
     */
    static String describe(AreaBounds b) {
        return b.minX() + " " + b.minY() + " " + b.minZ() + " .. " + b.maxX() + " " + b.maxY() + " " + b.maxZ() + " ("
                + b.sizeX() + "\u00d7" + b.sizeY() + "\u00d7" + b.sizeZ() + ")";
    }

    /** Releases what the operation still holds and reports its outcome on the client thread. */
    private <T> CompletableFuture<T> finishing(CompletableFuture<T> f, Running run) {
        // A separate future so callers see the outcome only after run's cleanup has finished.
        CompletableFuture<T> out = new CompletableFuture<>();
        // Always runs on the client thread, whether the chain succeeded, failed or failed before
        // it started.
        f.whenCompleteAsync((v, err) -> {
            try {
                // A prepared paste that never started is handed back to the paster.
                if (run.prepared != null) {
                    paster.discard(run.prepared);
                    run.prepared = null;
                }
                // An entry reserved but never committed is dropped; a committed one is kept even
                // on failure, so it can still be undone.
                if (run.entry != null && !run.committed) store.abandon(run.entry);
                // Pairs the beforePaste that quiet() issued.
                if (run.quieted) feedback.afterPaste();
            } catch (RuntimeException e) {
                LOG.warn("Architect: cleanup after creative {} failed", run.kind, e);
            } finally {
                // Only clears running if it still holds this operation.
                if (running == run) running = null;
            }
            if (err != null) {
                // A placement failing before its commit reports snapshot_failed unless the error
                // already carries a refusal.
                String fallback = run.kind == Kind.PLACE && !run.committed
                        ? "architect.creative.refused.snapshot_failed" : "architect.creative.failed";
                CreativeException ce = asCreative(unwrap(err), fallback);
                LOG.warn("Architect: creative {} failed: {}", run.kind, ce.refusal());
                out.completeExceptionally(ce);
            } else {
                out.complete(v);
            }
        }, clientThread);
        return out;
    }

    private static Throwable unwrap(Throwable t) {
        // Strips nested CompletionException and ExecutionException layers down to the first cause
        // that is neither.
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static CreativeException asCreative(Throwable t, String fallbackKey) {
        // An existing refusal passes through unchanged; anything else is wrapped with the fallback
        // key and a message, using the class name when there is none.
        if (t instanceof CreativeException ce) return ce;
        String msg = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
        return new CreativeException(Refusal.of(fallbackKey, msg), t);
    }
}
