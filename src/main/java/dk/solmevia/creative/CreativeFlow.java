package dk.solmevia.creative;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.ask.Question;
import dk.solmevia.chat.ChatEntry;
import dk.solmevia.commands.CommandContext;
import dk.solmevia.creative.builds.Confirmations;
import dk.solmevia.creative.builds.Placed;
import dk.solmevia.creative.builds.Undone;
import dk.solmevia.ghost.GhostCommands;
import dk.solmevia.ghost.GhostException;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.i18n.Tr;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The creative builder path. Every branch talks to the world and the player
 * only through narrow handles, so the decisions live in plain code.
 *
 * It decides three things:
 *
 * - where a new version goes (ghost for survival / proposal mode / hand
 *   build mode, placed only in instant-build creative),
 * - how the world is (un)done: ghost-only entries unwind through the ghost
 *   undo, placement entries through the placer's stored snapshot, cleared
 *   builds by restoring them; the newest step decides, and
 * - placement question prompts, including the container question.
 */
public final class CreativeFlow implements GhostCommands.NewVersionHook {
    /** How many steps the undo history keeps per placement context. */
    static final int MAX_ACTIONS = 200;

    /** The world-side operations. */
    public interface Placer {
        /** Present if a new placement is forbidden. */
        Optional<Refusal> canPlace();

        CompletableFuture<Placed> place(String buildId, int version, Confirmations confirmations);

        CompletableFuture<Undone> undo(String buildId, Confirmations confirmations);

        /** The version currently placed as real blocks for a build, if any. */
        OptionalInt placedVersion(@Nullable String buildId);

        /** Is there a stored placed-undo for a build? */
        boolean hasUndo(String buildId);

        /** The build whose placement was most recently cleared, if any. */
        @Nullable String clearedPlacement();

        /** The conversation the current placements belong to, if known. */
        @Nullable String context();
    }

    /** The player-facing side, wired to the chat UI and the creative check. */
    public interface Player {
        /** True when the player is in creative. */
        boolean creative();

        /** True with /instabuild on. */
        boolean instantBuild();

        /** Writes one line to the player's chat. */
        void show(Tr text);

        /**
         * Opens an in-progress marker; the matching {@link #showResult}
         * resolves it. Default shows the line plainly and returns null.
         */
        default @Nullable ChatEntry showPending(Tr text) {
            // The default has no marker, so it returns null, and the default showResult ignores
            // both the marker and ok.
            show(text);
            return null;
        }

        /** Resolves a pending marker opened by {@link #showPending} (or posts plain when null). */
        default void showResult(@Nullable ChatEntry pending, boolean ok, Tr text) {
            show(text);
        }

        /** Sets the transient action-bar confirmation; no-op where it cannot be shown. */
        default void actionBar(Tr text) {
        }

        /** Asks the player a question and resolves with the answer payload. */
        CompletableFuture<JsonElement> ask(Question question);

        /**
         * Reports something that happened in the world that the model does
         * not otherwise see. Default drops it.
         */
        default void report(String event, String detail) {
        }

        /** True while restoring a cleared build has to wait. */
        boolean busy();
    }

    /** What the flow needs to know about the ghost side. */
    public interface Ghost {
        @Nullable String buildId();

        OptionalInt shownVersion();

        /** Which version of a build is shown as a ghost; by default only the active build's. */
        default OptionalInt shownVersion(String buildId) {
            return buildId.equals(buildId()) ? shownVersion() : OptionalInt.empty();
        }

        /** A short build name for chat lines; by default a short id prefix. */
        default String name(String buildId) {
            return shortId(buildId);
        }

        boolean canUndo();

        /** True while a build's container is still open (not cleared away). */
        boolean exists(String buildId);

        /** True if a cleared build's container can still be restored. */
        boolean restorable(String buildId);

        /** Restores a cleared container; null when it could not be restored. */
        GhostManager.@Nullable Restored restore(String buildId);
    }

    /** What a history entry did. */
    enum Action {
        /** A ghost-version add: undone by showing the previous version again. */
        GHOST,
        /** A placement: undone by restoring its snapshot. */
        PLACE,
        /** A build clear: undone by restoring the whole container. */
        CLEAR
    }

    /**
     * chained marks a PLACE that continues the previous placement as one change; undo removes both
     * together.
     */
    private record Step(String buildId, Action action, boolean chained) {
        Step(String buildId, Action action) {
            this(buildId, action, false);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** The live flow; set as current by whatever wires it into the world. */
    private static @Nullable CreativeFlow instance;

    private final Placer placer;
    private final Player player;
    private final Ghost ghost;
    /** Undo history per placement context. */
    private final Map<String, Deque<Step>> steps = new HashMap<>();
    /** Builds whose world still shows this reply's earlier draft (replace refused). */
    private final Set<String> stalePlaced = new HashSet<>();
    /** The reply whose builds are tracked, so /approve-all knows what to place. */
    private @Nullable String latestReply;
    private final Set<String> replyBuilds = new LinkedHashSet<>();

    public CreativeFlow(Placer placer, Player player, Ghost ghost) {
        this.placer = placer;
        this.player = player;
        this.ghost = ghost;
    }

    /** The flow for the current world, or null when none is set. */
    public static @Nullable CreativeFlow get() {
        return instance;
    }

    static void setInstance(@Nullable CreativeFlow flow) {
        instance = flow;
    }

    @Override
    public CompletableFuture<JsonObject> afterNewVersion(GhostManager manager, GhostManager.Version version) {
        String buildId = manager.buildId();
        if (buildId == null) {
            return CompletableFuture.completedFuture(
                    result(false, "ghost_only", "No build id; shown as a ghost only."));
        }
        noteReply(manager.currentReply(), buildId);
        // first is true only when the manager holds exactly one version.
        return onNewVersion(buildId, version.number(), manager.versions().size() == 1,
                manager.replacedDraft());
    }

    /** Tracks which builds belong to the latest reply (for /approve-all). */
    void noteReply(@Nullable String reply, String buildId) {
        // A null reply leaves the tracked set and the latest reply unchanged.
        if (reply == null) {
            return;
        }
        // A new reply starts a fresh set. LinkedHashSet keeps first-seen order and ignores
        // repeats, and placeAll follows that order.
        if (!reply.equals(latestReply)) {
            latestReply = reply;
            replyBuilds.clear();
        }
        replyBuilds.add(buildId);
    }

    public CompletableFuture<JsonObject> onNewVersion(String buildId, int version, boolean first) {
        return onNewVersion(buildId, version, first, false);
    }

    /**
     * Handles a new version, returning the turn result for the model —
     * the model only sees what actually happened.
     *
     * The first version of a build goes straight into the world in
     * instant-build creative. Every later version is a proposal as a ghost
     * and only lands through /approve.
     *
     * A replace of the version this reply already placed swaps the world to
     * the new version (one version per reply).
     */
    public CompletableFuture<JsonObject> onNewVersion(String buildId, int version, boolean first,
            boolean replaced) {
        // A replace pushes no GHOST step. The world is swapped only when the replaced version is
        // the one placed right now.
        if (replaced) {
            OptionalInt placed = placer.placedVersion(buildId);
            if (placed.isPresent() && placed.getAsInt() == version) {
                return replacePlaced(buildId, version);
            }
        } else {
            push(buildId, Action.GHOST);
        }
        // These checks come after the GHOST step is pushed, so a version shown only as a ghost is
        // still undoable.
        if (!player.creative()) {
            return done(result(false, "ghost_only", "The player is not in creative: the build "
                    + "is a ghost (schematic) to build by hand; nothing was placed."));
        }
        if (!player.instantBuild()) {
            return done(result(false, "ghost_only", "Instant build is off (/instabuild off): shown "
                    + "as a ghost only. The player can place the shown version with /approve."));
        }
        // A first version that replaced a draft is not auto-placed; it falls through to the
        // proposal result.
        if (first && !replaced) {
            // Not by the player: no pending marker and no report.
            return place(buildId, version, false).thenApply(o -> {
                if (o.value() != null) {
                    return result(true, "placed",
                            "Placed as real blocks in the world (creative, instant build). " +
                                    "/undo restores the area; later changes are ghost proposals the " +
                            "player places with /approve." + supportNote(o.value()));
                }
                if (o.cancelled()) {
                    return result(false, "cancelled", "The player chose not to place it " +
                            "(containers in the area). It stays a ghost; /approve places it later.");
                }
                return result(false, "refused", "Not placed: " + o.refusal().tr().english()
                        + " It stays a ghost.");
            });
        }
        OptionalInt placed = placer.placedVersion(buildId);
        return done(result(false, "proposal", placed.isPresent()
                ? "Proposal: shown as a ghost over the placed v" + placed.getAsInt() + ", which " +
                        "stays until the player types /approve (then v" + version + " replaces it)."
                : "Proposal: shown as a ghost; nothing of this build is placed. The player can " +
                        "place it with /approve."));
    }

    /** Swaps the world to the new version when this reply already placed the version being replaced. */
    private CompletableFuture<JsonObject> replacePlaced(String buildId, int version) {
        // Outside creative the swap is refused with a refusal made here, without asking the
        // placer.
        Optional<Refusal> no = player.creative() ? placer.canPlace()
                : Optional.of(Refusal.of("architect.creative.refused.not_creative"));
        if (no.isPresent()) {
            // Marks the build as stale. Its placed version number matches the ghost, yet the world
            // holds the earlier draft, so /approve must still place it.
            stalePlaced.add(buildId);
            return done(result(false, "refused", "Not placed: " + no.get().tr().english()
                    + " The world still shows this reply's earlier draft of v" + version + "; the " +
                    "player can place the ghost with /approve."));
        }
        // chained=true makes this swap one undo step together with the earlier placement and keeps
        // it out of chat. byPlayer=false keeps it out of the reports, because the turn result
        // already tells the model.
        return place(buildId, version, false, true, null).thenApply(o -> {
            if (o.value() != null) {
                return result(true, "placed", "Placed as real blocks, replacing this reply's " +
                        "earlier draft of v" + version + " (one version per reply). /undo " +
                        "restores the area as it was before this reply." + supportNote(o.value()));
            }
            // Any failure of the swap leaves the earlier draft in the world.
            stalePlaced.add(buildId);
            if (o.cancelled()) {
                return result(false, "cancelled", "The player chose not to place it (containers " +
                        "in the area). The world still shows this reply's earlier draft; /approve " +
                        "places the ghost.");
            }
            return result(false, "refused", "Not placed: " + o.refusal().tr().english() + " The " +
                    "world still shows this reply's earlier draft; /approve places the ghost.");
        });
    }

    /**
     * Places the shown version (/approve). When the latest reply left two
     * or more builds unplaced, asks whether to place all of them.
     */
    public void approve(CommandContext ctx) {
        String buildId = ghost.buildId();
        OptionalInt shown = ghost.shownVersion();
        if (buildId != null && !shown.isEmpty()) {
            // Permission is checked before the batch question, so a forbidden placement never
            // asks.
            Optional<Refusal> no = placer.canPlace();
            if (no.isPresent()) {
                player.showResult(null, false, no.get().tr());
                return;
            }
            // The list is taken now; the answer acts on this list, not on builds added while the
            // question is open.
            List<String> more = unplacedOfLatestReply();
            // With fewer than two unplaced builds there is nothing to batch, so only the active
            // build is placed.
            if (more.size() >= 2) {
                Question q = Question.of(Tr.of("architect.approve.all.question", more.size()).resolve(),
                        List.of(new Question.Option(
                                Tr.of("architect.approve.all.yes", more.size()).resolve(), null),
                                new Question.Option(Tr.of("architect.approve.all.no").resolve(), null)),
                        false);
                CompletableFuture<JsonElement> answer;
                try {
                    answer = player.ask(q);
                } catch (RuntimeException e) {
                    answer = CompletableFuture.failedFuture(e);
                }
                answer.whenComplete((a, err) -> {
                    // A failed question, like a cancel, changes nothing. Option 1 places only the
                    // active build.
                    if (err != null) {
                        return;
                    }
                    if (chosen(a, 0)) {
                        placeAll(more, 0, new ArrayList<>());
                    } else if (chosen(a, 1)) {
                        approveActive(ctx);
                    }
                    // Cancel: nothing happens.
                });
                return;
            }
            approveActive(ctx);
            return;
        }
        ctx.showSystemMessage(Tr.of("architect.approve.no_build"));
    }

    /** Builds of the latest reply with a shown version not in the world yet. */
    private List<String> unplacedOfLatestReply() {
        List<String> out = new ArrayList<>();
        for (String id : replyBuilds) {
            OptionalInt v = ghost.shownVersion(id);
            // A build counts as unplaced when its container is open and its shown version differs
            // from the placed one, or it is stale. A build with nothing placed reads as -1, so it
            // always differs.
            if (ghost.exists(id) && v.isPresent()
                    && (placer.placedVersion(id).orElse(-1) != v.getAsInt()
                            || stalePlaced.contains(id))) {
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Places one build at a time and starts the next only when the previous placement completes,
     * so at most one container question is open. Builds already placed and not stale are counted
     * without placing them again. Closed builds, and builds with no shown version, are skipped and
     * not counted. The first refusal, cancel or failure ends the batch with a summary. For
     * example, if the second of three is cancelled, the summary reads 1 of 3.
     */
    private void placeAll(List<String> ids, int index, List<String> placed) {
        if (index >= ids.size()) {
            summary(ids.size(), placed);
            return;
        }
        String id = ids.get(index);
        OptionalInt v = ghost.shownVersion(id);
        if (v.isEmpty() || !ghost.exists(id)) {
            placeAll(ids, index + 1, placed);
            return;
        }
        int version = v.getAsInt();
        String name = ghost.name(id);
        if (placer.placedVersion(id).orElse(-1) == version && !stalePlaced.contains(id)) {
            placed.add(name);
            placeAll(ids, index + 1, placed);
            return;
        }
        Optional<Refusal> no = placer.canPlace();
        if (no.isPresent()) {
            // The list is "builds placed", not an attempted-batch report: a
            // batch stopped at one leaves the rest for /approve, so say that
            // rather than presenting the truncated list as the whole answer.
            player.showResult(null, false, named(name, no.get().tr()));
            summary(ids.size(), placed);
            return;
        }
        // The reply's draft is about to replace the world: name which build,
        // because a batch can place several without anyone asking for each.
        place(id, version, true, false,
                player.showPending(named(name, Tr.of("architect.approve.placing", version))), name)
                .whenComplete((o, err) -> {
                    // Cancelled and refused outcomes were already shown by place; here the batch
                    // only stops.
                    if (err != null || o == null || o.value() == null) {
                        summary(ids.size(), placed);
                        return;
                    }
                    placed.add(name);
                    placeAll(ids, index + 1, placed);
                });
    }

    /**
     * total counts every build in the batch, skipped ones included. For example, 2 placed of 3
     * lists "a, b".
     */
    private void summary(int total, List<String> placed) {
        player.show(placed.isEmpty()
                ? Tr.of("architect.approve.all.summary.none", total)
                : Tr.of("architect.approve.all.summary", placed.size(), total,
                        Tr.literal(String.join(", ", placed))));
    }

    /** Prefixes a single-build line with its name; unchanged when there is none. */
    private static Tr named(@Nullable String name, Tr text) {
        return name == null ? text : Tr.of("architect.approve.all.build", Tr.literal(name), text);
    }

    /** A short label for a build id: its first eight characters. */
    static String shortId(String buildId) {
        // For example, "3f9c2a71b0d4" becomes "3f9c2a71". Ids of eight characters or fewer are
        // returned whole.
        return buildId.length() <= 8 ? buildId : buildId.substring(0, 8);
    }

    private void approveActive(CommandContext ctx) {
        String buildId = ghost.buildId();
        OptionalInt shown = ghost.shownVersion();
        if (buildId != null && !shown.isEmpty()) {
            int version = shown.getAsInt();
            // A stale build is placed again even though its version number matches.
            if (placer.placedVersion(buildId).orElse(-1) == version && !stalePlaced.contains(buildId)) {
                ctx.showSystemMessage(Tr.of("architect.approve.already", version));
                return;
            }
            // byPlayer=true, so the outcome reaches the model. The future is not awaited here.
            place(buildId, version, true, false,
                    player.showPending(Tr.of("architect.approve.placing", version)));
            return;
        }
        ctx.showSystemMessage(Tr.of("architect.approve.no_build"));
    }

    /**
     * Undoes the most recent action: the single how-to-undo decision.
     *
     * A ghost-add is undone by showing the previous version again; a
     * placement is undone via its snapshot, a cleared build by restoring
     * its container. The newest step is the one that undoes first.
     */
    public void undo(CommandContext ctx, Runnable ghostUndo) {
        // Placement permission is read once and used both for the step search and for the fallback
        // below.
        String buildId = ghost.buildId();
        boolean canPlace = placer.canPlace().isEmpty();
        Deque<Step> line = line();
        Step step = next(line, buildId, canPlace);
        // A restorable clear wins over everything beneath it, whichever build it belongs to.
        if (step != null && step.action() == Action.CLEAR) {
            restore(line, step.buildId());
            return;
        }
        // Another build's placement is on top: undoing it must not touch the
        // active ghost at all.
        if (step != null && !step.buildId().equals(buildId)) {
            undoPlacement(line, step.buildId());
            return;
        }
        Action top = step == null ? null : step.action();
        if (top == Action.PLACE) {
            undoPlacement(line, step.buildId());
            return;
        }
        // Nothing in line touches the active build: a clear may have
        // emptied it while older placements (OTHER builds') lie below.
        if (top == null && !ghost.canUndo() && canPlace) {
            // The active container first (a placement can outlive its
            // ghost), else the build whose clear left the newest
            // placement.
            String other = buildId != null && placer.hasUndo(buildId)
                    ? buildId : placer.clearedPlacement();
            if (other != null) {
                undoPlacement(line, other);
                return;
            }
        }
        // This is reached with a GHOST step of the active build, or with no step at all. With no
        // step, the ghost undo runs and nothing is removed from the line.
        ghostUndo.run();
        if (top == Action.GHOST) {
            // The revert is final: drop its entry.
            line.remove(step);
        }
    }

    /**
     * The newest undoable step: a restorable CLEAR, any step of the active
     * build, or (when placing is allowed) a PLACE of another build whose
     * ghost is gone but whose undo is still stored.
     */
    private @Nullable Step next(Deque<Step> line, @Nullable String buildId, boolean canPlace) {
        // A CLEAR whose container can no longer be restored is skipped, but it stays in the line.
        for (Step s : line) {
            if (s.action() == Action.CLEAR) {
                if (ghost.restorable(s.buildId())) {
                    return s;
                }
                continue;
            }
            if (s.buildId().equals(buildId)) {
                return s;
            }
            if (canPlace && s.action() == Action.PLACE && !ghost.exists(s.buildId())
                    && placer.hasUndo(s.buildId())) {
                return s;
            }
        }
        return null;
    }

    /** Records a build clear as an undoable step. */
    public void afterClear(String buildId) {
        push(buildId, Action.CLEAR);
    }

    private void restore(Deque<Step> line, String buildId) {
        // While busy, the CLEAR step stays in the line, so a later /undo can try again.
        if (player.busy()) {
            player.show(Tr.of("architect.clear_build.busy"));
            return;
        }
        GhostManager.Restored r;
        try {
            r = ghost.restore(buildId);
        } catch (GhostException e) {
            // A GhostException also leaves the step in place.
            player.show(e.text());
            return;
        }
        // Once the restore has run without throwing, every CLEAR of this build is dropped, even
        // when it returned null and the failure line is shown.
        line.removeIf(s -> s.action() == Action.CLEAR && s.buildId().equals(buildId));
        player.show(r == null ? Tr.of("architect.undo.restore_failed") : restoredLine(r));
    }

    static Tr restoredLine(GhostManager.Restored r) {
        return Tr.of("architect.undo.restored", r.build().name(), r.number());
    }

    private void undoPlacement(Deque<Step> line, String buildId) {
        undoPlacement(line, c -> placer.undo(buildId, c));
    }

    /** The single undo path (one home for the refusal/question behaviour). */
    private CompletableFuture<Boolean> undoPlacement(Deque<Step> line,
            Function<Confirmations, CompletableFuture<Undone>> undo) {
        return confirmed(undo,
                r -> Tr.of(undoQuestionKey(r), r.containerCount()),
                "architect.creative.ask.option.undo").thenCompose(o -> {
                    if (o.value() != null) {
                        // The snapshot names the build that was undone.
                        SnapshotStore.Entry snapshot = o.value().snapshot();
                        String undone = snapshot.buildId();
                        // Drop the build's newest PLACE step; a chained one
                        // belongs to the same change, so undo again.
                        Step newest = newest(line, undone);
                        // Only a PLACE step is dropped; if the build's newest non-CLEAR step is a
                        // GHOST, the line stays as it is. Chained steps come from replacePlaced,
                        // so undoing one also undoes this reply's earlier placement beneath it.
                        // Each round reuses the same undo function. Only the last round shows a
                        // line and reports to the model. The rounds stop at the first step that is
                        // not chained, or at the first undo that is cancelled or refused.
                        if (newest != null && newest.action() == Action.PLACE) {
                            line.remove(newest);
                            if (newest.chained()) {
                                return undoPlacement(line, undo);
                            }
                        }
                        // After a successful undo the world no longer shows a stale draft of this
                        // build.
                        stalePlaced.remove(undone);
                        player.showResult(null, true,
                                undoneLine(snapshot, o.value().keptYours()));
                        // Tell the model the world is back as it was before
                        // the placement, and what the player kept.
                        player.report("placement_undone", "The player undid the placement of "
                                + (snapshot.label().isEmpty()
                                        ? "v" + snapshot.version() : "'" + snapshot.label() + "'")
                                + ": the world there is back as it was before it"
                                + (o.value().keptYours() > 0
                                        ? ", except " + o.value().keptYours()
                                                + " cell(s) the player changed since (kept)" : "")
                                + ".");
                        return CompletableFuture.completedFuture(true);
                    }
                    player.showResult(null, false, o.cancelled()
                            ? Tr.of("architect.creative.undo_cancelled") : o.refusal().tr());
                    return CompletableFuture.completedFuture(false);
                });
    }

    /** The done-line of an undo; says so when the build no longer exists. */
    Tr undoneLine(SnapshotStore.Entry undone, int keptYours) {
        // Once the build's container is gone, the line names the snapshot's label, or uses the
        // unnamed key when the label is empty.
        if (ghost.exists(undone.buildId())) {
            return keptYours <= 0 ? Tr.of("architect.creative.undone")
                    : keptYours == 1 ? Tr.of("architect.creative.undone_kept_yours.one")
                    : Tr.of("architect.creative.undone_kept_yours", keptYours);
        }
        return undone.label().isEmpty() ? Tr.of("architect.creative.undone_deleted_unnamed")
                : Tr.of("architect.creative.undone_deleted", undone.label());
    }

    /** The ghost changed: one undoable step. */
    public void afterGhostChange() {
        // A ghost change with no active build records nothing.
        String buildId = ghost.buildId();
        if (buildId != null) {
            push(buildId, Action.GHOST);
        }
    }

    private CompletableFuture<Outcome<Placed>> place(String buildId, int version, boolean byPlayer) {
        return place(buildId, version, byPlayer, false, null);
    }

    /**
     * @param chained a continuation of the same change: real blocks, but no
     *                chat line and no action bar.
     * @param pending the "Placing v<n>…" marker the caller opened, resolved
     *                with success or the refusal; or null.
     */
    private CompletableFuture<Outcome<Placed>> place(String buildId, int version, boolean byPlayer,
            boolean chained, @Nullable ChatEntry pending) {
        return place(buildId, version, byPlayer, chained, pending, null);
    }

    /**
     * @param buildName the build's player-facing name, prefixed onto the
     *        chat and model-facing lines; null for none.
     */
    private CompletableFuture<Outcome<Placed>> place(String buildId, int version, boolean byPlayer,
            boolean chained, @Nullable ChatEntry pending, @Nullable String buildName) {
        // The prefix on model lines, for example "Build 'Tower': v3 is now placed...".
        String who = buildName == null ? "" : "Build '" + buildName + "': ";
        return confirmed(c -> placer.place(buildId, version, c),
                Refusal::tr, "architect.creative.ask.option.place")
                .thenApply(o -> {
            if (o.value() != null) {
                // Success clears the stale mark and records a PLACE step carrying the chained
                // flag, so undo can unwind a chained swap together with the placement beneath it.
                stalePlaced.remove(buildId);
                push(new Step(buildId, Action.PLACE, chained));
                if (!chained) {
                    player.showResult(pending, true, named(buildName, placedLine(version,
                            o.value().removed(), o.value().keptYours())));
                    // The confirmation rides the action bar too; not for
                    // chained fills.
                    player.actionBar(Tr.of("architect.creative.placed.bar", version));
                }
                report(byPlayer, "placed", who + "v" + version + " is now placed in the world as real blocks."
                        + supportNote(o.value()));
            } else if (o.cancelled()) {
                player.showResult(pending, false, named(buildName, Tr.of("architect.creative.cancelled")));
                report(byPlayer, "place_cancelled", who + "v" + version + " was not placed: the player declined "
                        + "the container question (items in the area would be lost). It stays a ghost.");
            } else {
                player.showResult(pending, false, named(buildName, o.refusal().tr()));
                report(byPlayer, "place_refused", who + "v" + version + " was not placed: "
                        + o.refusal().tr().english());
            }
            return o;
        });
    }

    /** Only what the player did reaches the model. */
    private void report(boolean byPlayer, String event, String detail) {
        if (byPlayer) {
            player.report(event, detail);
        }
    }

    static Tr placedLine(int version, int removed) {
        return placedLine(version, removed, 0);
    }

    static Tr placedLine(int version, int removed, int keptYours) {
        // The kept count takes precedence over the removed count. For example, keptYours 2 with
        // removed 5 shows only the kept line; the removed count then reaches only the model,
        // through supportNote.
        if (keptYours > 0) {
            return keptYours == 1 ? Tr.of("architect.creative.placed_kept_yours.one", version)
                    : Tr.of("architect.creative.placed_kept_yours", version, keptYours);
        }
        if (removed <= 0) {
            return Tr.of("architect.creative.placed", version);
        }
        return removed == 1 ? Tr.of("architect.creative.placed_removed.one", version)
                : Tr.of("architect.creative.placed_removed", version, removed);
    }

    /** A confirmation-wrapped result: value, refusal, or cancelled. */
    record Outcome<T>(@Nullable T value, @Nullable Refusal refusal, boolean cancelled) { }

    /**
     * Runs the operation once with no confirmations. A refusal that is confirmable asks the
     * player: option 0 runs it again with EMPTY_CONTAINERS, and any other answer, including a
     * failed question, ends as cancelled. The second run never asks again, so if it fails that is
     * a plain refusal.
     */
    private <T> CompletableFuture<Outcome<T>> confirmed(
            Function<Confirmations, CompletableFuture<T>> op,
            Function<Refusal, Tr> question, String optionKey) {
        CompletableFuture<Outcome<T>> out = new CompletableFuture<>();
        run(op, Confirmations.NONE).whenComplete((v, err) -> {
            if (err == null) {
                out.complete(new Outcome<>(v, null, false));
                return;
            }
            Refusal r = refusalOf(err);
            if (!r.confirmable()) {
                out.complete(new Outcome<>(null, r, false));
                return;
            }
            Question q = Question.of(question.apply(r).resolve(),
                    List.of(new Question.Option(Tr.of(optionKey).resolve(), null),
                            new Question.Option(Tr.of("architect.creative.ask.option.cancel")
                                    .resolve(), null)),
                    false);
            CompletableFuture<JsonElement> answer;
            try {
                answer = player.ask(q);
            } catch (RuntimeException e) {
                answer = CompletableFuture.failedFuture(e);
            }
            answer.whenComplete((a, aerr) -> {
                if (aerr == null && chosen(a, 0)) {
                    run(op, Confirmations.EMPTY_CONTAINERS)
                            .whenComplete((v2, err2) -> out.complete(err2 == null
                                    ? new Outcome<>(v2, null, false)
                                    : new Outcome<>(null, refusalOf(err2), false)));
                } else {
                    out.complete(new Outcome<>(null, null, true));
                }
            });
        });
        return out;
    }

    /**
     * Turns a synchronous throw from the operation into a failed future, so that both kinds of
     * failure reach the same whenComplete path in confirmed.
     */
    private static <T> CompletableFuture<T> run(
            Function<Confirmations, CompletableFuture<T>> op, Confirmations c) {
        try {
            return op.apply(c);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * The answer must be a JSON object whose "choice" is a number equal to index. For example,
     * {"choice":0} picks the first option. A null answer, a missing choice, or a choice that is
     * not a number all count as not chosen.
     */
    private static boolean chosen(@Nullable JsonElement answer, int index) {
        if (answer == null || !answer.isJsonObject()) {
            return false;
        }
        JsonElement c = answer.getAsJsonObject().get("choice");
        return c != null && c.isJsonPrimitive()
                && c.getAsJsonPrimitive().isNumber() && c.getAsInt() == index;
    }

    /** The undo question's key: unknown or item containers, singular or plural. */
    static String undoQuestionKey(Refusal r) {
        // For example, containers_unknown with one container gives
        // "architect.creative.ask.undo.unknown.one". Every other refusal key uses the items key.
        String base = "architect.creative.refused.containers_unknown".equals(r.key())
                ? "architect.creative.ask.undo.unknown" : "architect.creative.ask.undo.items";
        return r.containerCount() == 1 ? base + ".one" : base;
    }

    /**
     * Unwraps nested CompletionException layers to reach the real cause. A wrapper with no cause
     * is left as it is. Only a CreativeException carries its own refusal. Anything else is logged
     * and reported under architect.creative.failed, with its message or, when that is null, its
     * simple class name.
     */
    private static Refusal refusalOf(Throwable err) {
        Throwable t = err;
        while (t instanceof CompletionException && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof CreativeException ce) {
            return ce.refusal();
        }
        // An unexpected failure: keep the trace in the log and say what it was.
        LOG.warn("Architect: unexpected creative failure", t);
        return Refusal.of("architect.creative.failed",
                t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
    }

    /**
     * History is kept per placer context, so a different conversation gets a different undo line.
     * Every null context shares one fixed key.
     */
    private Deque<Step> line() {
        String ctx = placer.context();
        return steps.computeIfAbsent(ctx == null ? "" : ctx, k -> new ArrayDeque<>());
    }

    /** The newest non-CLEAR step of a build, regardless of what sits above it. */
    private static @Nullable Step newest(Deque<Step> line, @Nullable String buildId) {
        for (Step s : line) {
            if (s.action() != Action.CLEAR && s.buildId().equals(buildId)) {
                return s;
            }
        }
        return null;
    }

    private void push(String buildId, Action a) {
        push(new Step(buildId, a));
    }

    /**
     * ArrayDeque.push adds at the head, so next() and newest() iterate from newest to oldest. Past
     * MAX_ACTIONS the oldest entries drop off the tail: the 201st push drops the first step.
     */
    private void push(Step step) {
        Deque<Step> line = line();
        line.push(step);
        // Bound it: undo is a "what I just did" tool.
        while (line.size() > MAX_ACTIONS) {
            line.removeLast();
        }
    }

    /** The newest non-CLEAR action of the active build. */
    @Nullable Action lastAction() {
        Step s = newest(line(), ghost.buildId());
        return s == null ? null : s.action();
    }

    private static CompletableFuture<JsonObject> done(JsonObject o) {
        return CompletableFuture.completedFuture(o);
    }

    static String supportNote(Placed p) {
        // Each part starts with a space so the note can follow a sentence directly. The note is
        // empty when nothing applies.
        String out = "";
        if (p.keptYours() > 0) {
            out += " " + p.keptYours() + " cell(s) of the replaced version that the player " +
                    "changed since were left as they are.";
        }
        if (p.removed() > 0) {
            out += " " + p.removed() + " block(s) left without support by the placement " +
                    "(plants, torches, carpets…) were removed.";
        }
        if (!p.floating().isEmpty()) {
            out += " " + p.floating().size() + " block(s) around the build have no support " +
                    "and were left as they are (they were there before and don't stand on a cell " +
                    "the placement changed, or stand outside the approved area): "
                    + CreativeBuilds.describe(p.floating()) + ".";
        }
        return out;
    }

    /**
     * The turn result the model sees has three fields. placed is a flag. placement is one of
     * "placed", "proposal", "ghost_only", "cancelled" or "refused". placement_note is free text.
     */
    static JsonObject result(boolean placed, String placement, String note) {
        JsonObject o = new JsonObject();
        o.addProperty("placed", placed);
        o.addProperty("placement", placement);
        o.addProperty("placement_note", note);
        return o;
    }
}
