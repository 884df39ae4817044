package dk.solmevia.observe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.ask.Question;
import dk.solmevia.i18n.Tr;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.tools.ToolRegistry;
import dk.solmevia.world.AreaBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * The {@code observe_area} run, driven by the client tick while it runs.
 *
 * <p>Run rules:</p>
 * <ul>
 *   <li><b>Pause</b> freezes the running clock; only the hard time limit
 *       ({@code seconds} + {@link #HARD_EXTRA_S}) keeps counting.</li>
 *   <li><b>Away</b> (more than {@link #AWAY_DISTANCE} blocks from the nearest
 *       point of the box, or less than {@link #MIN_COVERAGE} of the box's
 *       chunks loaded) stops the running clock. {@link #AWAY_END_S} seconds
 *       away in a row end the run as {@code away}.</li>
 *   <li><b>Sampling backs off</b> when a sample takes longer than
 *       {@link #BUDGET_NS} twice in a row, up to {@link #MAX_SAMPLE_TICKS},
 *       and keeps the slower cadence to the end; the summary's {@code notes}
 *       say so.</li>
 *   <li><b>Scanning</b> of the box's initial blocks gets {@link #BUDGET_NS}
 *       per tick and resumes on later ticks until it is done.</li>
 * </ul>
 *
 * <p>{@link Sampler} keeps the Minecraft types out of the controller.</p>
 *
 * <p>Consent: {@link #gate} asks the player a choice question before the tool
 * call runs; {@link #call} then starts the run the player agreed to.</p>
 */
public final class ObserveController {

    /** The tool name — the consent gate keys off it. */
    public static final String TOOL = "observe_area";

    /** The message a cancelled run (disconnect, teardown) ends with. */
    public static final String CANCELLED = "cancelled";

    /** Refusal sent back when the backend does not offer the Engineer. */
    public static final String NOT_AVAILABLE = "observe_area is not available: "
            + "this backend doesn't offer the Engineer.";

    /** After a run ends or is declined, no new one starts for this long. */
    public static final long COOLDOWN_MS = 15_000L;

    /** Time budget for one tick's scan work and for one sample. */
    public static final long BUDGET_NS = 2_000_000L;

    /** The hard cap over {@code seconds}, in seconds. */
    public static final int HARD_EXTRA_S = 5;

    /** Seconds continuously away from the farm that ends the run (away). */
    public static final int AWAY_END_S = 30;

    /** Blocks from the box beyond which the player counts as away. */
    public static final int AWAY_DISTANCE = 32;

    /** Below this share of the box's chunks loaded, the player is away. */
    public static final double MIN_COVERAGE = 0.9;

    /** The cadence stops backing off here: one sample per 2 s at most. */
    public static final int MAX_SAMPLE_TICKS = 40;

    // ── choice indices of the consent card's options ──────────────────────
    public static final int START = 0;
    public static final int DONT = 1;

    /** Note added to the summary once sampling has backed off. */
    static final String SLOWED = "sampling slowed down (the client was busy)";

    /** A captured player pose and the world height range. */
    public record View(Object world, boolean paused, long gameTime,
                       double px, double py, double pz, int minY, int maxY) {}

    /** Loaded/total chunk counts over the box, for the away test and summary. */
    public record Coverage(int loaded, int of) {}

    /**
     * The game-facing side of a run: the reading of the box and the
     * environment facts for the summary.
     */
    public interface Sampler {
        /**
         * Scan the box's initial blocks into {@code obs} until
         * {@code deadlineNanos}. Returns true once the whole box was scanned
         * (across as many calls as needed).
         */
        boolean scan(Observation obs, long deadlineNanos);

        /** Take one sample of the box into {@code obs} and report the chunk
         *  coverage; {@code farAway} tells whether the player is beyond
         *  {@link #AWAY_DISTANCE}. */
        Coverage sample(Observation obs, View view, boolean farAway);

        /** The environment facts for the summary. */
        Context context();
    }

    /** The run's environment facts for the summary. */
    public record Context(@Nullable String dimension, boolean singleplayer,
                          @Nullable String brand, long dayTime, boolean raining,
                          int viewDistance, int simulationDistance) {}

    /** Ends a call or a run with a message for the model. */
    static final class ObserveEnded extends RuntimeException {
        /**
         * Built without a stack trace or suppression, since it only carries a message for the
         * model.
         */
        ObserveEnded(String message) { super(message, null, false, false); }
    }

    /**
     * Both clocks come through here, so the run's timing depends only on what the host reports.
     */
    public interface Host {
        boolean engineerOffered();
        boolean sessionActive();
        @Nullable View view();
        @Nullable AreaBounds selection();
        CompletableFuture<JsonElement> ask(Question q);
        void waiting(String callId);
        void outline(@Nullable AreaBounds box);
        void say(Tr line);
        Sampler sampler(ObservePlan plan);
        long nanoTime();
        long millis();
    }

    private final Host host;

    /**
     * The plan whose consent card is up. While this is set, refusal() turns away any other
     * observe_area call.
     */
    private @Nullable ObservePlan consentPending;
    /**
     * Set when the player picked start. The next call() consumes it.
     */
    private @Nullable ObservePlan consented;
    /**
     * The world the card was shown in. call() refuses to start in a different one.
     */
    private @Nullable Object consentWorld;

    private @Nullable Run run;
    /**
     * Kept in host.millis() time. Both a decline and any run end push it forward.
     */
    private long cooldownUntil;

    public ObserveController(Host host) {
        this.host = host;
    }

    // ── tool gate ─────────────────────────────────────────────────────────

    /** Wrap {@code inner} so {@code observe_area} asks for the player's
     *  consent; any other tool goes to {@code inner} (or passes when absent). */
    public ToolRegistry.Gate gate(ToolRegistry.@Nullable Gate inner) {
        // A completed null future lets the call through; a string is the refusal.
        return call -> {
            if (!TOOL.equals(call.name())) {
                return inner == null
                        ? CompletableFuture.completedFuture(null) : inner.check(call);
            }
            return consent(call);
        };
    }

    /**
     * Ask the player's consent for this call, showing the box outline and the
     * card. Completes with null when the player started the run, else with
     * the refusal for the model.
     */
    CompletableFuture<@Nullable String> consent(ServerMessage.ToolCall call) {
        String refused = refusal();
        if (refused != null) return CompletableFuture.completedFuture(refused);
        View v = host.view();
        if (v == null) return CompletableFuture.completedFuture(
                "The player is not in a world right now.");

        ObservePlan plan;
        try {
            plan = ObservePlan.of(call.args(),
                    floor(v.px()), floor(v.py()), floor(v.pz()),
                    v.minY(), v.maxY(), host::selection);
        } catch (IllegalArgumentException e) {
            return CompletableFuture.completedFuture(e.getMessage());
        }

        // Set before asking, so a second call arriving while the card is up is refused. Any unused
        // earlier consent is dropped.
        consentPending = plan;
        consented = null;
        consentWorld = v.world();
        host.outline(plan.box());
        AreaBounds b = plan.box();
        Question q = Question.of(
                Tr.of("architect.observe.ask",
                        plan.seconds(),
                        b.sizeX() + "×" + b.sizeY() + "×" + b.sizeZ(),
                        b.minX() + " " + b.minY() + " " + b.minZ(),
                        b.maxX() + " " + b.maxY() + " " + b.maxZ()).resolve(),
                List.of(
                        new Question.Option(
                                Tr.of("architect.observe.option.start").resolve(), null),
                        new Question.Option(
                                Tr.of("architect.observe.option.dont").resolve(), null)),
                false);
        CompletableFuture<JsonElement> answer = host.ask(q);
        // A failure to report waiting must not lose the card that was already asked.
        try { host.waiting(call.callId()); } catch (RuntimeException ignored) {}

        return answer.handle((a, err) -> {
            // Only the card still pending may clear it, grant consent, or touch the outline and
            // cooldown.
            boolean mine = consentPending == plan;
            if (mine) consentPending = null;
            // An error or an unreadable answer gives -1, which counts as a closed card rather than
            // a decline.
            int choice = err == null ? choice(a) : -1;
            // refusal() runs again after consentPending was cleared, so engineer, session and
            // cooldown must still allow the run at answer time.
            if (mine && choice == START && run == null && refusal() == null) {
                consented = plan;
                return null;
            }
            // A running run keeps its own outline.
            if (mine && run == null) host.outline(null);
            if (mine && choice == DONT) {
                // Only an explicit decline starts the cooldown; closing the card does not.
                cooldownUntil = host.millis() + COOLDOWN_MS;
            }
            return choice == DONT
                    ? "The player declined the observation. Don't retry it on "
                        + "your own; ask what they'd like instead."
                    : "The player didn't start the observation (the question was "
                        + "closed). Don't retry it on your own.";
        });
    }

    /** Why a gated run cannot start right now, or null when it can. Checked
     *  before the card and again when the player answers. */
    private @Nullable String refusal() {
        if (!host.engineerOffered()) {
            return NOT_AVAILABLE;
        }
        if (!host.sessionActive()) {
            return "observe_area needs an active session in a world.";
        }
        if (run != null || consentPending != null) {
            return "An observation is already running or waiting for the player. "
                    + "Wait for its result.";
        }
        long wait = cooldownUntil - host.millis();
        if (wait > 0) {
            // Rounded up to whole seconds: 1 ms left reads as 1 s, and 15 000 ms as 15 s.
            return "An observation just ended. Wait " + ((wait + 999) / 1000)
                    + " s before starting another.";
        }
        return null;
    }

    // ── run ───────────────────────────────────────────────────────────────

    /** Start the run the player consented to. Throws {@link ObserveEnded}
     *  when there is no consent or the player left the world or the box.
     *  The returned future completes with the summary JSON, or exceptionally
     *  when the run is cancelled (see {@link #stop}). */
    public CompletableFuture<JsonElement> call(JsonObject args) {
        // Consent is spent here whatever happens next, so each run needs a fresh card.
        ObservePlan plan = consented;
        consented = null;
        if (plan == null) {
            throw new ObserveEnded("observe_area needs the player's consent first "
                    + "(the card in the terminal).");
        }
        View v = host.view();
        if (v == null || !host.sessionActive()) {
            host.outline(null);
            throw new ObserveEnded("The player is not in a world right now.");
        }
        // The player may have changed world or walked off while the card was up.
        AreaBounds box = plan.box();
        // Measured from the box middle to the player's exact position, against the plan's own
        // reach limit.
        double dx = (box.minX() + box.maxX() + 1) / 2.0 - v.px();
        double dy = (box.minY() + box.maxY() + 1) / 2.0 - v.py();
        double dz = (box.minZ() + box.maxZ() + 1) / 2.0 - v.pz();
        // Worlds compare by identity, so a new level object counts as a changed world.
        if (v.world() != consentWorld
                || Math.sqrt(dx * dx + dy * dy + dz * dz) > ObservePlan.MAX_PLAYER_DISTANCE) {
            host.outline(null);
            throw new ObserveEnded("The player changed world or moved away from the "
                    + "farm before starting. Ask again.");
        }
        Run r = new Run(plan, v);
        run = r;
        host.outline(plan.box());
        return r.result;
    }

    /** Whether a run is in progress. */
    public boolean running() {
        return run != null;
    }

    /** End the run cancelled without a summary (disconnect or teardown). */
    public void stop() {
        end(null);
    }

    /**
     * One client tick. Cancels the run when the world is gone or changed,
     * ends it at the hard time limit, and otherwise (when not paused) scans
     * pending blocks, counts the running or away clock and samples on the
     * run's cadence.
     */
    public void tick() {
        Run r = run;
        if (r == null) return;
        View v = host.view();
        // A world change or a lost session cancels the run without a summary.
        if (v == null || v.world() != r.world || !host.sessionActive()) {
            end(null);
            return;
        }
        long now = host.nanoTime();
        // Wall time keeps running through pause and away spells. For example, a 120 s run is ended
        // after 125 s of real time whatever its clocks say.
        double wall = (now - r.startNs) / 1e9;
        r.lastGameTime = v.gameTime();
        if (wall >= (r.plan.seconds() + HARD_EXTRA_S)) {
            end(ObserveSummary.Ended.TIME_LIMIT);
            return;
        }
        // Pause skips scanning, both clocks and sampling; only the hard limit above keeps
        // advancing.
        if (v.paused()) {
            // Pause: freeze the running clock entirely.
            return;
        }

        if (!r.scanned) {
            // Each call gets 2 ms from now. Scanning stops for good once it reports done.
            r.scanned = r.sampler.scan(r.obs, now + BUDGET_NS);
        }
        // r.away comes from the last sample, so the clocks switch only on the sample cadence. Both
        // clocks count ticks, 20 per second.
        if (!r.away) r.runTicks++;
        else { r.awayTicks++; r.awayStreakTicks++; }
        // 30 s × 20 = 600 consecutive away ticks.
        if (r.away && r.awayStreakTicks >= AWAY_END_S * 20) {
            end(ObserveSummary.Ended.AWAY);
            return;
        }

        // Only unpaused ticks count towards the cadence, and the first sample comes after interval
        // ticks.
        if (++r.sinceSample >= r.interval) {
            r.sinceSample = 0;
            sample(r, v);
        }
        // Only running ticks count here: a 120 s run completes after 2400 ticks spent not away.
        if (r.runTicks >= r.plan.seconds() * 20) {
            end(ObserveSummary.Ended.COMPLETE);
        }
    }

    private void sample(Run r, View v) {
        double d = distanceToBox(r.plan.box(), v);
        boolean farAway = d > AWAY_DISTANCE;
        long t0 = host.nanoTime();
        Coverage c = r.sampler.sample(r.obs, v, farAway);
        // Only the sampler call is timed, against the same 2 ms budget as a scan tick.
        long dt = host.nanoTime() - t0;
        r.chunks = c.of();
        r.chunksLoadedMin = Math.min(r.chunksLoadedMin, c.loaded());
        // A box without chunks is never away by coverage. With 20 chunks, 17 loaded is below 18
        // and counts as away.
        boolean away = farAway
                || (c.of() > 0 && c.loaded() < MIN_COVERAGE * c.of());
        r.away = away;
        // The away streak is broken only by a sample that is not away.
        if (!away) r.awayStreakTicks = 0;
        double dc = distanceToCentre(r.plan.box(), v);
        r.distSum += dc; r.distSamples++; r.distMax = Math.max(r.distMax, dc);

        // Back off the cadence while the client is busy; keep the slower
        // cadence to the end of the run.
        if (dt > BUDGET_NS) {
            // Two slow samples in a row double the cadence, capped at MAX_SAMPLE_TICKS: 10 → 20 →
            // 40, or 15 → 30 → 40.
            if (++r.slowInARow >= 2 && r.interval < MAX_SAMPLE_TICKS) {
                r.interval = Math.min(MAX_SAMPLE_TICKS, r.interval * 2);
                // After a back-off, two more slow samples are needed before the next one.
                r.slowInARow = 0;
                if (!r.notes.contains(SLOWED)) r.notes.add(SLOWED);
            }
        } else {
            // A fast sample resets the streak but never speeds the cadence back up.
            r.slowInARow = 0;
        }
    }

    // ── block updates ─────────────────────────────────────────────────────

    /** A block in the box changed at {@code gameTime}. */
    public void blockChanged(Object world, int x, int y, int z,
                             String before, String after, long gameTime) {
        Run r = run;
        // Updates from another world object are ignored.
        if (r == null || r.world != world) return;
        r.obs.blockChanged(x, y, z, before, after, gameTime);
    }

    /** True when (x,y,z) lies in the running run's box and world — lets the
     *  feature skip building block ids for updates outside it. */
    public boolean watches(Object world, int x, int y, int z) {
        Run r = run;
        if (r == null || r.world != world) return false;
        AreaBounds b = r.plan.box();
        // Both ends are inclusive, matching the box's block bounds.
        return x >= b.minX() && x <= b.maxX()
                && y >= b.minY() && y <= b.maxY()
                && z >= b.minZ() && z <= b.maxZ();
    }

    // ── HUD line ──────────────────────────────────────────────────────────

    /** The small top-centre progress line, or null when no run is running. */
    public @Nullable Tr hudLine() {
        Run r = run;
        if (r == null) return null;
        if (r.away) {
            return Tr.of("architect.observe.hud_away",
                    Math.max(0, AWAY_END_S - r.awayStreakTicks / 20));
        }
        return Tr.of("architect.observe.hud",
                r.runTicks / 20, r.plan.seconds(),
                r.obs.totalItemsIn(), r.obs.totalMobsSeen());
    }

    /** The box of the running run, else of the pending consent card, or null. */
    public @Nullable AreaBounds box() {
        Run r = run;
        if (r != null) return r.plan.box();
        ObservePlan p = consentPending;
        return p == null ? null : p.box();
    }

    // ── finish ────────────────────────────────────────────────────────────

    private void end(ObserveSummary.@Nullable Ended ended) {
        Run r = run;
        if (r == null) return;
        // Cleared first, so end() runs once per run and callbacks on the future see no run.
        run = null;
        // The cooldown follows every end, cancellations included.
        cooldownUntil = host.millis() + COOLDOWN_MS;
        host.outline(null);
        if (ended == null) {
            host.say(Tr.of("architect.observe.cancelled"));
            // A cancellation completes the call exceptionally with CANCELLED, never with a
            // summary.
            r.result.completeExceptionally(new ObserveEnded(CANCELLED));
            return;
        }
        JsonObject summary;
        try {
            summary = ObserveSummary.build(r.obs, info(r, ended));
        } catch (RuntimeException e) {
            // A summary that cannot be built still completes the call.
            host.say(Tr.of("architect.observe.cancelled"));
            // The call fails with the builder's own exception.
            r.result.completeExceptionally(e);
            return;
        }
        host.say(Tr.of(
                ended == ObserveSummary.Ended.COMPLETE
                        ? "architect.observe.done" : "architect.observe.partial",
                r.runTicks / 20, r.obs.totalItemsIn(), r.obs.totalMobsSeen()));
        r.result.complete(summary);
    }

    private ObserveSummary.RunInfo info(
            Run r, ObserveSummary.Ended ended) {
        Context c;
        try {
            c = r.sampler.context();
        } catch (RuntimeException e) {
            // A failing context read yields an empty context, so the summary still builds.
            c = new Context(null, false, null, 0L, false, 0, 0);
        }
        List<String> notes = new ArrayList<>(r.notes);
        if (ended != ObserveSummary.Ended.COMPLETE) {
            notes.add("partial: ended after " + (r.runTicks / 20) + " of "
                    + r.plan.seconds() + " s ("
                    + (ended == ObserveSummary.Ended.AWAY
                    ? "the player was away from the farm" : "time limit") + ")");
        }
        if (r.awayTicks > 0) {
            notes.add("the player was away from the farm for " + (r.awayTicks / 20)
                    + " s; vanishings then were not counted");
        }
        if (!r.scanned) {
            notes.add("the box's initial blocks were not fully read "
                    + "(stuck cells may be missing)");
        }
        // MAX_VALUE means no sample was taken, so 0 loaded is reported.
        int loaded = r.chunksLoadedMin == Integer.MAX_VALUE ? 0 : r.chunksLoadedMin;
        // With no samples the average distance falls back to the start distance. The maximum
        // always includes the start distance.
        return new ObserveSummary.RunInfo(
                ended, r.plan.seconds(), r.runTicks / 20.0, r.interval,
                loaded, r.chunks,
                c.dimension(), c.singleplayer(), c.brand(), c.dayTime(),
                c.raining(), c.viewDistance(), c.simulationDistance(),
                r.distStart, r.distSamples == 0 ? r.distStart : r.distSum / r.distSamples,
                Math.max(r.distMax, r.distStart), r.awayTicks / 20,
                r.plan.source(), notes);
    }

    /** Per-run state. */
    private final class Run {
        final ObservePlan plan;
        final Object world;
        final Observation obs;
        final Sampler sampler;
        /** completes with the summary or exceptionally with a cancellation */
        final CompletableFuture<JsonElement> result = new CompletableFuture<>();
        final long startNs;
        final List<String> notes = new ArrayList<>();

        int interval;          // sample cadence in ticks (backs off)
        int sinceSample;
        int slowInARow;
        /**
         * Unpaused ticks while not away; the run completes on these.
         */
        int runTicks;
        /**
         * All unpaused away ticks over the whole run.
         */
        int awayTicks;
        /**
         * Away ticks since the last sample that was not away.
         */
        int awayStreakTicks;
        boolean away;
        boolean scanned;
        /**
         * Lowest loaded chunk count seen; MAX_VALUE until the first sample.
         */
        int chunksLoadedMin = Integer.MAX_VALUE;
        int chunks;
        double distStart;
        double distSum;
        double distMax;
        int distSamples;
        long lastGameTime;

        Run(ObservePlan plan, View v) {
            this.plan = plan;
            this.world = v.world();
            this.obs = new Observation(plan.box(), plan.seconds());
            this.sampler = host.sampler(plan);
            this.startNs = host.nanoTime();
            this.interval = plan.sampleTicks();
            notes.addAll(plan.notes());
            this.distStart = distanceToCentre(plan.box(), v);
            this.lastGameTime = v.gameTime();
            // The observation starts at the game time of the view that started the run.
            obs.start(v.gameTime());
        }
    }

    // ── geometry ──────────────────────────────────────────────────────────

    /** Distance from the player to the nearest block of the box
     *  (0 when inside). */
    static double distanceToBox(AreaBounds b, View v) {
        // Blocks run from min to max inclusive, so the far face sits at max + 1. With minX 0 and
        // maxX 10, px 10.5 is inside and px 12 is 1 away.
        double dx = Math.max(0, Math.max(b.minX() - v.px(), v.px() - (b.maxX() + 1)));
        double dy = Math.max(0, Math.max(b.minY() - v.py(), v.py() - (b.maxY() + 1)));
        double dz = Math.max(0, Math.max(b.minZ() - v.pz(), v.pz() - (b.maxZ() + 1)));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Distance from the player to the middle of the box (for the summary). */
    static double distanceToCentre(AreaBounds b, View v) {
        // The +1 puts the centre in the middle of the block span: minX 0 and maxX 9 give 5.0.
        double dx = (b.minX() + b.maxX() + 1) / 2.0 - v.px();
        double dy = (b.minY() + b.maxY() + 1) / 2.0 - v.py();
        double dz = (b.minZ() + b.maxZ() + 1) / 2.0 - v.pz();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static int floor(double d) {
        // Math.floor rather than a cast, so -0.5 becomes -1, not 0.
        return (int) Math.floor(d);
    }

    private static int choice(@Nullable JsonElement a) {
        // Anything that is not an object with a numeric choice gives -1, which matches neither
        // START nor DONT.
        if (a == null || !a.isJsonObject()) return -1;
        JsonElement c = a.getAsJsonObject().get("choice");
        return c == null || !c.isJsonPrimitive() || !c.getAsJsonPrimitive().isNumber()
                ? -1 : c.getAsInt();
    }
}
