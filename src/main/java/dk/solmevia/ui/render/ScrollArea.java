package dk.solmevia.ui.render;

import org.jspecify.annotations.Nullable;

/**
 * Vertical scroll state: an offset kept within the part of the content that
 * overflows the viewport.
 */
public final class ScrollArea {

    /** Shortest scrollbar thumb. */
    static final int MIN_THUMB = 10;

    private double offset;
    private int total, visible;

    public double offset() {
        return offset;
    }

    public int maxOffset() {
        return Math.max(0, total - visible);
    }

    /** Content or viewport extent changed - re-clamp, keeping the place. */
    public void resize(int total, int visible) {
        this.total = Math.max(0, total);
        this.visible = Math.max(0, visible);
        // The offset is kept where it was unless the new extent makes it out of range.
        offset = clamp(offset);
    }

    /** The wheel: positive scrolls toward the top, {@code step} pixels per unit. */
    public void wheel(double wheel, int step) {
        // A positive wheel lowers the offset, moving the view toward the top.
        offset = clamp(offset - wheel * step);
    }

    public void scrollTo(double y) {
        offset = clamp(y);
    }

    private double clamp(double y) {
        return Math.max(0, Math.min(y, maxOffset()));
    }

    /**
     * Scrollbar geometry for a viewport whose top sits at {@code top}, or null
     * when the content fits. The thumb travels the track in proportion to
     * {@code offset / maxOffset}.
     */
    public @Nullable Bar bar(int top) {
        // Returning null here also ensures maxOffset is positive below, so the division is safe.
        if (total <= visible || visible <= 0) {
            return null;
        }
        // The thumb height is visible²/total, computed as a long to avoid overflow. A 200 view
        // over 800 gives 50; the result is at least 10 and at most the view.
        int h = Math.min(visible, Math.max(MIN_THUMB, (int) ((long) visible * visible / total)));
        // An offset of 300 out of a maximum of 600 with a 50-pixel thumb places it at top + 75.
        int y = top + (int) Math.round((visible - h) * (offset / maxOffset()));
        return new Bar(top, top + visible, y, h);
    }

    /** The track's extent and the thumb's y and height. */
    public record Bar(int trackTop, int trackBottom, int y, int h) {
    }
}
