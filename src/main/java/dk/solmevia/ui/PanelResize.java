package dk.solmevia.ui;

import dk.solmevia.config.ArchitectConfig;

import java.nio.file.Path;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * The agent menu's resizable right edge. Everything here is plain number work on screen
 * coordinates, with no {@code net.minecraft.client} objects involved.
 *
 * <h3>What lives where</h3>
 * The <b>width</b> is stored as a {@code 0..1} fraction of the window, not in pixels, so the
 * panel keeps the same share of the window whatever its size.
 * <p>
 * The <b>grab position</b> persists nowhere. It belongs to one drag at one moment.
 */
public final class PanelResize {

    /** Default panel share of the window. */
    public static final double DEFAULT_FRACTION = 0.35;

    /** Upper bound on panel share of the window. */
    public static final double MAX_FRACTION = 0.65;

    /** Narrowest panel, in GUI-scaled units. */
    public static final int MIN_WIDTH = 160;

    /** Grab zone just left of the edge. */
    static final int GRAB_OUTSIDE = 2;

    /** Grab zone overlapping the panel itself, so the boundary counts as inside it. */
    static final int GRAB_INSIDE = 4;

    /** Two presses this close together, on this spot, are a double-click. */
    static final long DOUBLE_CLICK_MS = 400;

    /**
     * Shared by every menu built through saved(). It stays a session-only store until install
     * swaps it.
     */
    private static Store saved = new Memory();

    /**
     * Bind where the width is read from and written to: {@link ArchitectConfig#terminalWidth},
     * saved to {@code configFile} whenever it changes. Before this runs it stays session-only.
     */
    public static void install(ArchitectConfig config, Path configFile) {
        saved = new Store() {
            @Override
            public @Nullable Double get() {
                return config.terminalWidth;
            }

            @Override
            public void set(@Nullable Double fraction) {
                // Objects.equals treats null as a value, so clearing an already cleared width, or
                // saving the same fraction again, never rewrites the config file.
                if (!Objects.equals(config.terminalWidth, fraction)) {
                    config.terminalWidth = fraction;
                    config.save(configFile);
                }
            }
        };
    }

    /** The store currently bound, for handing to a new {@code AgentMenu}. */
    public static Store saved() {
        return saved;
    }

    /** Drop any binding, going back to a session-only store. */
    static void uninstall() {
        saved = new Memory();
    }

    /** Where the panel persists its width between sessions. */
    public interface Store {
        /** Nothing saved: the panel opens at {@link #DEFAULT_FRACTION}. */
        @Nullable Double get();

        void set(@Nullable Double fraction);
    }

    /** The fallback before {@link #install} runs. Forgets on quit. */
    public static final class Memory implements Store {
        private @Nullable Double fraction;

        @Override
        public @Nullable Double get() {
            return fraction;
        }

        @Override
        public void set(@Nullable Double f) {
            fraction = f;
        }
    }

    /**
     * Panel width, in GUI-scaled units, for a window of {@code screenW} and stored {@code fraction}.
     * {@code fraction} may be anything the save file could hold: null, out of range, NaN. A bad
     * value falls back to the default.
     */
    public static int width(int screenW, @Nullable Double fraction) {
        // NaN fails f > 0, so NaN takes the default too. For example, screenW 1000 with no stored
        // value gives round(1000 * 0.35) = 350.
        double f = valid(fraction) ? fraction : DEFAULT_FRACTION;
        return clamp(screenW, Math.round((float) screenW * (float) f));
    }

    /** Pull {@code w} into {@code [MIN_WIDTH, max]}, and never past the window itself. */
    public static int clamp(int screenW, int w) {
        // For narrow windows the cap is raised to MIN_WIDTH. At screenW 1000 the cap is 650; at
        // screenW 200 it is round(130) = 160.
        int max = Math.max(MIN_WIDTH, (int) Math.round(screenW * MAX_FRACTION));
        // The outer bounds win over MIN_WIDTH. At screenW 100 the result is 100, and a negative
        // screenW gives 0.
        return Math.max(0, Math.min(screenW, Math.max(MIN_WIDTH, Math.min(w, max))));
    }

    /** Fraction that reproduces {@code width} on a window {@code screenW} wide, rounded to 4 places. */
    public static double fraction(int screenW, int width) {
        // A non-positive screenW would divide by zero or flip the sign, so it returns the default.
        // For example, 333 on 1000 gives 0.333.
        return screenW <= 0 ? DEFAULT_FRACTION : Math.round(width * 10000.0 / screenW) / 10000.0;
    }

    static boolean valid(@Nullable Double f) {
        // Zero is excluded, so a stored 0 opens at the default rather than the minimum.
        return f != null && f > 0 && f <= 1;
    }

    /** Is X inside the grab zone for a panel whose left edge is at {@code panelX}? */
    public static boolean onEdge(double x, int panelX) {
        // The zone is half-open. With panelX 650, x from 648 up to but not including 654 counts.
        return x >= panelX - GRAB_OUTSIDE && x < panelX + GRAB_INSIDE;
    }

    /** Can this window show more than the minimum width? */
    public static boolean resizable(int screenW) {
        // False once the narrowest and widest clamp to the same value. That holds up to screenW
        // 246, where the cap rounds to 160; at 247 the cap becomes 161.
        return clamp(screenW, 0) < clamp(screenW, screenW);
    }

    /** Whether a panel starting at {@code leftX} reaches past the middle of the screen. */
    public static boolean coversCrosshair(int screenW, int leftX) {
        // screenW / 2 is integer division, and the 8 gives a margin past the exact middle.
        return leftX < screenW / 2 + 8;
    }

    private int screenW;
    private int width;
    private boolean dragging;
    private double grabOffset;
    private int widthAtPress;
    private boolean pressedBefore;
    private long lastPress;
    private double lastPressX, lastPressY;
    // Set when a press lands off the edge; the edge stays inactive until the button is released.
    private boolean otherDrag;

    public PanelResize(Store store) {
        this.store = store;
    }

    private final Store store;

    /** Re-read the stored width for a window of this size. */
    public void layout(int screenW) {
        this.screenW = screenW;
        // A window resize drops any drag in progress and recomputes the width from the stored
        // fraction.
        width = width(screenW, store.get());
        dragging = false;
    }

    public int width() {
        return width;
    }

    public int panelX() {
        return screenW - width;
    }

    public boolean dragging() {
        return dragging;
    }

    /**
     * Press at this point. Returns {@code true} when it owns the press: the caller must then not
     * pass it to any widget.
     */
    public boolean press(double x, double y, long nowMs) {
        // A press off the edge keeps the edge inactive until release and breaks any double-click
        // chain.
        if (!resizable(screenW) || !onEdge(x, panelX())) {
            otherDrag = true;
            pressedBefore = false;
            return false;
        }
        // The second press must come within 400 ms and under 4 units from the first on both axes.
        // Only presses on the edge count.
        boolean twice = pressedBefore && nowMs - lastPress < DOUBLE_CLICK_MS
                && Math.abs(x - lastPressX) < 4 && Math.abs(y - lastPressY) < 4;
        if (twice) {
            pressedBefore = false;
            dragging = false;
            store.set(null);                 // double-click forgets the saved width
            width = width(screenW, null);
            return true;
        }
        pressedBefore = true;
        lastPress = nowMs;
        lastPressX = x;
        lastPressY = y;
        dragging = true;
        grabOffset = x - panelX();          // the 4px inside zone must not jump the edge to the cursor
        // release compares against this, so a click with no movement saves nothing.
        widthAtPress = width;
        return true;
    }

    /** A press handled elsewhere: it can never start a drag. */
    public void otherPress() {
        otherDrag = true;
        pressedBefore = false;
    }

    /** Cursor moved to X with the button held. Returns true if this owned the drag. */
    public boolean drag(double x) {
        if (!dragging) {
            return false;
        }
        // The left edge follows x - grabOffset. With screenW 1000, grabOffset 2 and x 602, the
        // width is 1000 - 600 = 400.
        width = clamp(screenW, (int) Math.round(screenW - (x - grabOffset)));
        return true;
    }

    /** Button released. Saves only when the width actually changed. */
    public boolean release() {
        // Cleared on every release, even when this never owned the press.
        otherDrag = false;
        if (!dragging) {
            return false;
        }
        dragging = false;
        if (width != widthAtPress) {
            store.set(fraction(screenW, width));
        }
        return true;
    }

    /**
     * True while a drag is in progress, or while the mouse is over the edge with no other press
     * held.
     */
    public boolean active(double mouseX) {
        return dragging || (!otherDrag && resizable(screenW) && onEdge(mouseX, panelX()));
    }
}
