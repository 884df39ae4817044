package dk.solmevia.ui;

import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/**
 * Pure fitting for the status dot in the header row. The widths arrive through
 * {@link #fit}'s {@code width} function, so the decision needs no rendering.
 */
public final class HeaderLayout {
    public static final int GAP = 5;
    public static final int ICON_GAP = 5;
    public static final int DOT_GAP = 5;
    public static final int DOT = 4;
    public static final int AFTER_DOT = 3;
    public static final int ARROW_GAP = 3;
    public static final int ARROW_W = 5;

    /** The dot label actually drawn; {@code null} = the bare dot. {@code marker}: whether the marker is drawn. */
    public record Result(@Nullable String label, boolean marker) {
    }

    private HeaderLayout() {
    }

    /**
     * x where the segments start after a title {@code titleW} wide.
     */
    public static int segmentsX(int titleW) {
        // The title width plus the icon gap, the dot and the gap after it. For example, titleW 40
        // gives 40 + 5 + 4 + 3 = 52.
        return titleW + ICON_GAP + DOT + AFTER_DOT;
    }

    /** Left edge of a segment {@code w} wide when laid left of {@code x} with {@link #GAP} between. */
    public static int leftOf(int x, int w) {
        return x - GAP - w;
    }

    /**
     * Title box width for a title text {@code textW} wide.
     */
    public static int titleWidth(int textW) {
        return textW + ARROW_GAP + ARROW_W;
    }

    /** Width left in {@code innerW} after the title segments and the icons with their gaps. */
    public static int space(int innerW, int titleW, int... iconWidths) {
        int icons = 0;
        for (int w : iconWidths) {
            icons += w;
        }
        // n icons have n - 1 gaps between them, and line 582 subtracts one more gap separating
        // them from the segments. For example, icons 10 and 12 take 10 + 12 + 5 + 5 = 32.
        icons += Math.max(0, iconWidths.length - 1) * ICON_GAP;
        return innerW - segmentsX(titleW) - icons - (iconWidths.length > 0 ? ICON_GAP : 0);
    }

    /**
     * The richest form that fits {@code available}: the label with its marker, then the label
     * alone, otherwise the bare dot.
     */
    public static Result fit(int available, String label, boolean connected, int markerWidth,
                             ToIntFunction<String> width) {
        // Tried richest first. The bare-dot fallback never draws the marker.
        Result[] candidates = {new Result(label, true), new Result(label, false)};
        for (Result r : candidates) {
            if (width(r, markerWidth, width) <= available) {
                return r;
            }
        }
        return new Result(null, false);
    }

    /**
     * The full status text as tooltip when no label is shown, otherwise {@code null}.
     */
    public static @Nullable String dotTooltip(Result r, String statusText) {
        return r.label() == null ? statusText : null;
    }

    static int width(Result r, int markerWidth, ToIntFunction<String> width) {
        int w = r.label() == null ? 0 : width.applyAsInt(r.label());
        if (r.marker()) {
            // GAP separates the marker only from a label. For example, label 30 with marker 6
            // gives 41, and a marker alone gives 6.
            w += (r.label() == null ? 0 : HeaderLayout.GAP) + markerWidth;
        }
        return w;
    }
}
