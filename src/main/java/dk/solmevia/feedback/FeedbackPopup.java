package dk.solmevia.feedback;

import dk.solmevia.chat.InputBuffer;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * the feedback popup: a pure state machine, no MC types. visibility is derived from state.
 * every hide (auto-hide, close, cancel) counts as a dismissal and is reported to the dismiss log.
 */
public final class FeedbackPopup {

    // ---- timings (tests drive the clock through tick) ---------------------------------------------
    /**
     * collapsed lingers this long, [hovered] freezes the timer instead of hiding
     */
    public static final long AUTO_HIDE_MS = 10_000;
    /**
     * the sent confirmation shows this long, then the popup is hidden
     */
    public static final long SENT_MS = 2_000;

    // ---- auto-show policy --------------------------------------------------------------------------
    /**
     * minimum time between two auto offers
     */
    public static final long MIN_GAP_MS = 30 * 60_000;
    /**
     * auto offers per session
     */
    public static final int MAX_AUTO_PER_SESSION = 3;
    /**
     * the text field length cap
     */
    public static final int MAX_TEXT = 1000;
    /**
     * the slide-up animation length
     */
    public static final long SLIDE_MS = 220;

    private final BooleanSupplier autoEnabled;

    public enum Focus {RATING, TEXT, SEND}

    private final Consumer<String> dismissLog;

    /**
     * the build the feedback is about; null fields mean it isn't known
     */
    public record Build(@Nullable String name, @Nullable Integer version) {
        public static final Build NONE = new Build(null, null);
    }

    /**
     * one flat submission: rating always, text optional
     */
    public record Submission(int rating, @Nullable String text, boolean auto, Build build) {
    }

    private final InputBuffer text = new InputBuffer(MAX_TEXT);

    private State state = State.HIDDEN;
    private Focus focus = Focus.RATING;
    private int rating; // 0 = not yet rated
    private Build build = Build.NONE;
    private boolean auto;
    private long hideLeftMs;
    private long visibleMs; // accumulates while the hosting surface is open → slide progress

    /**
     * -1 means no tick since begin, so the first tick adds no elapsed time.
     */
    private long lastTick = -1;

    private int autoShown;
    /**
     * MIN_VALUE means no auto offer yet; the gap check skips it, which also avoids overflow in now
     * - lastAutoAt.
     */
    private long lastAutoAt = Long.MIN_VALUE;

    private int dismissed;

    public FeedbackPopup(BooleanSupplier autoEnabled, Consumer<String> dismissLog) {
        this.autoEnabled = autoEnabled;
        this.dismissLog = dismissLog;
    }

    /**
     * offer the popup after a build changed; false when auto offers are off, busy, already showing or rate-limited
     */
    public boolean offerAfterBuild(long now, boolean replyRunning, boolean questionOpen, Build shown) {
        // never offer mid reply or mid question, and never over a popup that is already showing
        if (!autoEnabled.getAsBoolean() || state != State.HIDDEN || replyRunning || questionOpen) return false;
        // The cap counts offers, not views; only resetForTest clears it.
        if (autoShown >= MAX_AUTO_PER_SESSION) return false;
        // With MIN_GAP_MS at 1_800_000, an offer at t=0 blocks any further auto offer until
        // t=1_800_000.
        if (lastAutoAt != Long.MIN_VALUE && now - lastAutoAt < MIN_GAP_MS) return false;
        autoShown++;
        lastAutoAt = now;
        begin(State.COLLAPSED, true, shown);
        // Set after begin, because begin does not reset hideLeftMs.
        hideLeftMs = AUTO_HIDE_MS;
        return true;
    }

    /**
     * [/feedback]: opens expanded, not counted as auto
     */
    public void openManually(Build shown) {
        // Already expanded: the current rating and text are kept.
        if (state == State.EXPANDED) return;
        // From SENT the form starts fresh; a standing auto offer keeps its auto flag and build
        // when expanded.
        if (state == State.HIDDEN || state == State.SENT) begin(State.EXPANDED, false, shown);
        else expand(); // an auto offer standing → expand it
        visibleMs = SLIDE_MS; // manual open lands in place without sliding
    }

    private void begin(State s, boolean byItself, Build shown) {
        state = s;
        auto = byItself;
        build = shown;
        rating = 0;
        text.clear();
        focus = Focus.RATING;
        visibleMs = 0;
        // Restarts dt tracking so time spent hidden adds nothing to slide or hide timers.
        lastTick = -1;
        sentLeftMs = 0;
    }

    private long sentLeftMs;

    /**
     * advance timers and the animation; nothing advances while the hosting surface is off-screen
     */
    public void tick(long now, boolean onScreen, boolean hovered) {
        // A clock that steps backwards gives dt 0, never a negative step.
        long dt = lastTick < 0 ? 0 : Math.max(0, now - lastTick);
        // lastTick moves on even off-screen, so off-screen time is dropped rather than added
        // later.
        lastTick = now;
        // off-screen freezes everything: no auto-hide while out of view
        if (!onScreen) return;
        visibleMs += dt;
        switch (state) {
            case COLLAPSED -> {
                if (hovered) return; // hovering freezes the auto-hide timer
                hideLeftMs -= dt;
                // hideLeftMs can overshoot below zero; hide fires once because the state leaves
                // COLLAPSED.
                if (hideLeftMs <= 0) hide("auto_hide");
            }
            case SENT -> {
                sentLeftMs -= dt;
                // Leaving SENT is not a dismissal: no count and no log entry.
                if (sentLeftMs <= 0) state = State.HIDDEN;
            }
            default -> {
            }
        }
    }

    /**
     * explicit close from collapsed or expanded
     */
    public void close() {
        if (state == State.COLLAPSED || state == State.EXPANDED) hide("close");
    }

    /**
     * collapsed → expanded; no-op from anything else
     */
    public void expand() {
        if (state == State.COLLAPSED) {
            state = State.EXPANDED;
            focus = Focus.RATING;
        }
    }

    /**
     * expanded → hidden
     */
    public void cancel() {
        if (state == State.EXPANDED) hide("cancel");
    }

    public void setRating(int r) {
        // Values outside 1..5 are ignored, so a rating can't be cleared back to 0.
        if (state == State.EXPANDED && r >= 1 && r <= 5) rating = r;
    }

    /**
     * clamped keyboard step through the rating
     */
    public void stepRating(int delta) {
        if (state != State.EXPANDED) return;
        int base = rating == 0 ? (delta > 0 ? 0 : 6) : rating; // first step lands on 1 (or 5)
        // Clamped to 1..5; for example, rating 3 with delta -5 gives 1.
        rating = Math.max(1, Math.min(5, base + delta));
    }

    public void setFocus(Focus f) {
        if (state == State.EXPANDED) focus = f;
    }

    /**
     * tab order rating→text→send ([back] goes the other way)
     */
    public void tab(boolean back) {
        if (state != State.EXPANDED) return;
        Focus[] all = Focus.values();
        // Going back adds length-1 to avoid a negative modulo: from RATING, (0+2)%3 gives SEND.
        focus = all[(focus.ordinal() + (back ? all.length - 1 : 1)) % all.length];
    }

    public boolean canSend() {
        return state == State.EXPANDED && rating >= 1;
    }

    /**
     * null unless [canSend]; otherwise yields the submission, flips to [SENT] and starts the confirmation timer
     */
    public @Nullable Submission send() {
        if (!canSend()) return null;
        String t = text.text().strip();
        // Text that is empty after stripping is sent as null.
        Submission s = new Submission(rating, t.isEmpty() ? null : t, auto, build);
        // Form fields stay as they are until the next begin.
        state = State.SENT;
        sentLeftMs = SENT_MS;
        return s;
    }

    /**
     * type into the text field; line breaks and tabs become spaces, other control characters are dropped
     */
    public void typeText(String s) {
        if (state == State.EXPANDED)
            text.type(s.replaceAll("[\\r\\n\\t]+", " ").replaceAll("\\p{Cntrl}", ""));
    }

    /**
     * debug reset between tests
     */
    public void resetForTest() {
        // Only state and the policy counters reset; form fields and timers stay until the next
        // begin.
        state = State.HIDDEN;
        autoShown = 0;
        lastAutoAt = Long.MIN_VALUE;
        dismissed = 0;
    }

    private void hide(String reason) {
        state = State.HIDDEN;
        // Every hide counts, including auto-hide, and goes to the dismiss log.
        dismissed++;
        dismissLog.accept(reason);
    }

    // ---- derived state ----------------------------------------------------------------------------
    public State state() {
        return state;
    }

    public boolean visible() {
        return state != State.HIDDEN;
    }

    public Focus focus() {
        return focus;
    }

    public int rating() {
        return rating;
    }

    public InputBuffer text() {
        return text;
    }

    public Build build() {
        return build;
    }

    public boolean byItself() {
        return auto;
    }

    public int dismissedCount() {
        return dismissed;
    }

    public int autoShownCount() {
        return autoShown;
    }

    /**
     * slide-up progress 0..1 (ease-out)
     */
    public double slide() {
        double t = Math.min(1.0, visibleMs / (double) SLIDE_MS);
        // Ease-out: halfway through SLIDE_MS (110 ms), t is 0.5 and the progress is 0.75.
        return 1 - (1 - t) * (1 - t);
    }

    public long hideLeftMs() {
        return hideLeftMs;
    }

    public enum State {HIDDEN, COLLAPSED, EXPANDED, SENT}
}
