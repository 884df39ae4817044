package dk.solmevia.ui;

import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/**
 * Fits the gauge row — {@code <tier>  <plan>  <context ring>} — into the width it is
 * given. Pieces that don't fit are dropped whole, in a fixed priority order, rather
 * than clipped at the edge.
 */
public final class StatusRowLayout {

    /** Space between row entries. */
    public static final int GAP = 5;

    /** The narrower space between the plan and the ring. */
    public static final int RING_GAP = 3;

    /** What to draw. {@code null} tier/plan mean the element does not appear at all. */
    public record Result(@Nullable String tier, @Nullable String plan, boolean ring) {
    }

    private StatusRowLayout() {
    }

    /**
     * Fits the row into {@code available} pixels. Candidates are tried in drop order,
     * most complete first; the first that fits is used, and when none does nothing
     * is shown.
     */
    public static Result fit(int available, @Nullable String tier, @Nullable String plan,
                             boolean planUrgent, int ringWidth, ToIntFunction<String> width) {
        // A ring width of zero or less means no ring in any candidate.
        boolean ring = ringWidth > 0;
        // Under plan urgency the plan outlasts the ring; otherwise the ring outlasts the plan.
        Result[] candidates = planUrgent && plan != null
                ? new Result[]{
                new Result(tier, plan, ring), new Result(null, plan, ring),
                new Result(null, plan, false), new Result(null, null, ring)}
                : new Result[]{
                new Result(tier, plan, ring), new Result(null, plan, ring),
                new Result(null, null, ring)};
        for (Result r : candidates) {
            if (width(r, ringWidth, width) <= available) return r;
        }
        // Reached when even the smallest candidate is wider than available, including a negative
        // width.
        return new Result(null, null, false);
    }

    /** One candidate's drawn width — entries plus the gaps between them. */
    public static int width(Result r, int ringWidth, ToIntFunction<String> width) {
        int w = 0, parts = 0;
        for (String s : new String[]{r.tier(), r.plan()}) {
            if (s != null) {
                w += width.applyAsInt(s);
                parts++;
            }
        }
        if (r.ring()) {
            w += ringWidth;
            parts++;
        }
        // Between the plan and the ring the gap is RING_GAP instead of GAP.
        int gaps = Math.max(0, parts - 1) * GAP;
        // The plain gap count uses GAP everywhere; when both plan and ring are drawn, the gap
        // between them is RING_GAP, so 5 - 3 = 2 comes off. Example: tier 30, plan 40, ring 12
        // gives 82 + 2 × 5 - 2 = 90.
        return w + (r.plan() != null && r.ring() ? gaps - 2 : gaps);
    }
}
