package dk.solmevia.chat;

import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The progress block shown while the Architect works on a reply: one line per step, folded to the
 * most recent few while the reply is in flight.
 *
 * <p>A step is represented by the latest line carrying its id: a new line for a known step replaces
 * the old one in place.
 */
public final class ReplyProgress {
    /** Text key of a note: a remark rather than a step. */
    public static final String NOTE_KEY = "architect.progress.note";
    /** Text key of the line reporting a finished build. */
    static final String BUILD_DONE_KEY = "architect.progress.build_done";
    /** Reason shown on a failed build step. */
    public static final String REASON_BUILD_KEY = "architect.progress.reason.build";
    /** A question step; if the reply ends while it still runs, it turns into {@link #ASK_NONE_KEY}. */
    static final String ASK_KEY = "architect.progress.ask";
    /**
     * The key a running question step is given when the reply ends. The line is marked DONE rather
     * than FAILED.
     */
    static final String ASK_NONE_KEY = "architect.progress.ask_none";

    /** How many of the most recent steps stay visible while the block is folded. */
    public static final int OPEN_LINES = 3;

    /** The step's state as the server names it. */
    public enum State {
        RUNNING, DONE, FAILED;

        /** Unknown state → null: the caller decides what a state its version did not know means. */
        public static @Nullable State parse(String s) {
            // Only these three lowercase strings are recognized. Any other spelling or case yields
            // null.
            return switch (s) {
                case "running" -> RUNNING;
                case "done" -> DONE;
                case "failed" -> FAILED;
                default -> null;
            };
        }
    }

    /** One step's current line, as the latest frame for it reported it. */
    public record Line(String stepId, Tr text, State state, @Nullable Tr reason) {
        /** A remark from the server rather than a step. */
        public boolean note() {
            // A note is recognized only by its text key. The step id and state play no part, so a
            // note can have any state.
            return NOTE_KEY.equals(text.key());
        }
    }

    /**
     * Insertion order is display order. Each step id appears at most once, because update replaces
     * a line in place.
     */
    private final List<Line> lines = new ArrayList<>();
    private final long startMillis;
    /**
     * -1 means the reply is still running. finished() and durationMs() both read this sign, so it
     * must not become negative once set.
     */
    private long durationMs = -1;
    private boolean expanded;
    /** Bumped whenever what the view shows changes (a line, folding, or the "Show now" button). */
    private int version;
    /** Text key of the farm test step. */
    public static final String FARM_TEST_KEY = "architect.progress.farm_test";
    /** Text keys of the farm test verdict badges. */
    public static final String BADGE_VERIFIED_KEY = "architect.progress.farm_badge_verified";
    public static final String BADGE_PARTLY_KEY = "architect.progress.farm_badge_partly";
    public static final String BADGE_NOT_WORKING_KEY = "architect.progress.farm_badge_not_working";
    public static final String BADGE_UNTESTED_KEY = "architect.progress.farm_badge_untested";
    /** Whether the server currently offers "Show now". */
    private boolean showNowOffered;
    /** Set once the player asked for it; the button does not come back for this block. */
    private boolean showNowSent;

    ReplyProgress(long startMillis) {
        this.startMillis = startMillis;
    }

    /** A block that is already closed, e.g. rebuilt from history; the duration is taken as given. */
    public static ReplyProgress finished(List<Line> lines, long durationMs) {
        // With a start of 0, finish(d) computes d - 0 = d. A duration of 4200 is stored as 4200.
        var done = new ReplyProgress(0);
        done.lines.addAll(lines);
        // The clamp matters. A negative duration here would leave the block looking unfinished,
        // because finished() only tests durationMs >= 0.
        done.finish(Math.max(0, durationMs));
        return done;
    }

    /** The current line for this step, appended when the step is new. */
    void update(Line line) {
        // A known step keeps its original position. Only a new id moves to the end, so the order
        // is the order in which steps first appeared.
        for (var i = 0; i < lines.size(); i++) {
            if (lines.get(i).stepId().equals(line.stepId())) {
                lines.set(i, line);
                version++;
                return;
            }
        }
        lines.add(line);
        version++;
    }

    /**
     * The block ends when the reply does. A step still running has failed — except the question
     * step, which simply went unanswered.
     */
    void finish(long nowMillis) {
        // Later calls return early, so the first duration and the rewritten lines are kept.
        if (durationMs >= 0) {
            return; // only once
        }
        durationMs = Math.max(0, nowMillis - startMillis);
        // Only RUNNING lines change, and their reason is dropped. A step failed here therefore
        // never counts as retried() because it has no build reason.
        lines.replaceAll(l -> l.state() != State.RUNNING ? l
                : ASK_KEY.equals(l.text().key())
                    ? new Line(l.stepId(), Tr.of(ASK_NONE_KEY), State.DONE, null)
                    : new Line(l.stepId(), l.text(), State.FAILED, null));
        // A finished block always starts collapsed, whatever the player unfolded during the reply.
        expanded = false;
        version++;
    }

    /**
     * A click on the block: folds or unfolds it.
     *
     * @return false if there was nothing to unfold: the reply still runs and no step is held back
     */
    boolean toggle() {
        // Nothing changes and version is not bumped. The view has nothing to repaint.
        if (!finished() && !expanded && folded() == 0) {
            return false;
        }
        expanded = !expanded;
        version++;
        return true;
    }

    /** How many steps are held back while this is folded: all of them but the most recent few. */
    public int folded() {
        var start = foldStart();
        // Notes in the hidden part are not counted. For lines [S1, N, S2, S3, S4] this gives 1.
        return (int) lines.subList(0, start).stream().filter(l -> !l.note()).count();
    }

    /** The index of the first line shown while folded: the last {@link #OPEN_LINES} steps, notes among them included. */
    private int foldStart() {
        // A finished block hides everything while folded, so every step counts as held back.
        if (finished()) {
            return lines.size();
        }
        // If only notes come before the last steps, nothing is held back.
        var steps = 0;
        // Walks back to the OPEN_LINES-th step from the end. It folds there only if a step lies
        // before it. For [N, N, S1, S2, S3] nothing is held back; for [S1, N, S2, S3, S4] the fold
        // starts at index 2.
        for (var i = lines.size() - 1; i >= 0; i--) {
            if (!lines.get(i).note() && ++steps == OPEN_LINES) {
                if (lines.subList(0, i).stream().anyMatch(l -> !l.note())) {
                    return i;
                }
                return 0;
            }
        }
        return 0;
    }

    public List<Line> shownLines() {
        if (finished()) {
            // A finished block shows its lines only when unfolded
            return expanded ? lines() : List.of();
        }
        // A running folded block shows the tail from foldStart. Notes after that point stay
        // visible.
        return expanded ? lines() : lines().subList(foldStart(), lines.size());
    }

    public List<Line> lines() {
        return Collections.unmodifiableList(lines);
    }

    public boolean finished() {
        return durationMs >= 0;
    }

    public boolean expanded() {
        return expanded;
    }

    /** Whether the server offers "Show now". */
    void offerShowNow(boolean offered) {
        showNowOffered = offered;
        version++;
    }

    /** Whether the "Show now" button belongs on this line: the running farm test step. */
    public boolean showNowOn(Line l) {
        return showNowAvailable()
                && l.state() == State.RUNNING && FARM_TEST_KEY.equals(l.text().key());
    }

    /** Offered, not yet sent, the block still open, and a farm test still running. */
    public boolean showNowAvailable() {
        // All four conditions must hold. Once markShowNowSent has run, a new offer from the server
        // no longer brings the button back.
        return showNowOffered && !showNowSent && !finished() && lines.stream()
                .anyMatch(l -> l.state() == State.RUNNING
                        && FARM_TEST_KEY.equals(l.text().key()));
    }

    void markShowNowSent() {
        showNowSent = true;
        version++;
    }

    /** Bumped on every change the view has to repaint for — the view compares it to the last repaint. */
    public int version() {
        return version;
    }

    /**
     * Whether a failed build step was tried again: always assumed while the reply runs, and once it
     * has ended only if a finished build line follows the failure.
     */
    public boolean retried(Line l) {
        // Only failures whose reason is the build key qualify. Failures with other reasons, or
        // with no reason, never count.
        if (l.state() != State.FAILED || l.reason() == null || !REASON_BUILD_KEY.equals(l.reason().key())) {
            return false;
        }
        if (!finished()) {
            return true;
        }
        // indexOf finds the first equal record. If l is not in the list, it returns -1, i starts
        // at 0, and the i > 0 test ends the loop at once.
        for (var i = lines.indexOf(l) + 1; i > 0 && i < lines.size(); i++) {
            var next = lines.get(i);
            if (next.state() == State.DONE && BUILD_DONE_KEY.equals(next.text().key())) {
                return true;
            }
        }
        return false;
    }

    /** Notes are not steps. */
    public int steps() {
        return (int) lines.stream().filter(l -> !l.note()).count();
    }

    /** How long the reply took; negative while it still runs. */
    public long durationMs() {
        return durationMs;
    }

    /** Closing-line summary: step count and duration. */
    public String summary() {
        var parts = new ArrayList<String>();
        var steps = steps();
        // The singular key is used for exactly one step. Zero steps take the plural key.
        parts.add(steps == 1 ? Tr.of("architect.progress.step_one").resolve()
                : Tr.of("architect.progress.steps", steps).resolve());
        // Rounds to whole seconds. 89,600 ms → 90 s → 1 min 30 s. 59,500 ms rounds up to 60 and is
        // shown in minutes. A running block (-1) counts as 0.
        var seconds = Math.round(Math.max(0, durationMs) / 1000.0);
        parts.add(seconds < 60
                ? Tr.of("architect.progress.seconds", seconds).resolve()
                : Tr.of("architect.progress.minutes", seconds / 60, seconds % 60).resolve());
        return String.join(" · ", parts);
    }
}
