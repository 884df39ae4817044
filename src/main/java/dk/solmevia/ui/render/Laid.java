package dk.solmevia.ui.render;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Chat layout — a flat, layout-local list of draw ops plus click targets. Every x/y here is relative
 * to the layout's own origin.
 */
public final class Laid {
    /**
     * Sealed, so append() can cast every non-Text op to Rect.
     */
    public sealed interface Op permits Text, Rect {
        int top();
        int bottom();
    }

    /**
     * @param flags {@link #CONTINUES} marks a line that continues the previous one: copying joins it
     *     with a space and a triple-click block extends over it. {@link #ARTIFACT} marks a line that
     *     is not content: it renders like any other line, but copying and highlighting skip it.
     */
    public record Text(int x, int y, int height, int baseline, List<Run> runs, int flags) implements Op {
        /**
         * Flags are bits; combine them with |.
         */
        public static final int CONTINUES = 1;
        public static final int ARTIFACT = 2;

        public Text(int x, int y, int height, int baseline, List<Run> runs) { this(x, y, height, baseline, runs, 0); }

        /**
         * True if any bit of flag is set.
         */
        public boolean has(int flag) { return (flags & flag) != 0; }

        /** The line's full rendered text (for selection). */
        public String text() {
            StringBuilder sb = new StringBuilder();
            for (Run r : runs) sb.append(r.text());
            return sb.toString();
        }

        @Override
        public int top() { return y; }

        @Override
        public int bottom() { return y + height; }
    }

    public record Rect(int x0, int y0, int x1, int y1, int color) implements Op {
        @Override
        public int top() { return y0; }

        @Override
        public int bottom() { return y1; }
    }

    /**
     * A copy button box (layout-local) with the text it copies. {@code reportId}, when set, marks a
     * report button instead of a plain copy.
     */
    public record Copy(int x0, int y0, int x1, int y1, String text, boolean code, @Nullable String reportId) {
        /** An ordinary copy button (no report id). */
        public Copy(int x0, int y0, int x1, int y1, String text, boolean code) { this(x0, y0, x1, y1, text, code, null); }

        /**
         * Half-open box: x0 and y0 are inside, x1 and y1 are not, so boxes that touch never both
         * claim the shared edge.
         */
        public boolean contains(double x, double y) { return x >= x0 && x < x1 && y >= y0 && y < y1; }
    }

    /** A clickable command row and the command it carries. */
    public record Cmd(int x0, int y0, int x1, int y1, String command) {
        public boolean contains(double x, double y) { return x >= x0 && x < x1 && y >= y0 && y < y1; }
    }

    /** A click target for {@code id}. */
    public record Hit(int x0, int y0, int x1, int y1, int id) {
        public boolean contains(double x, double y) { return x >= x0 && x < x1 && y >= y0 && y < y1; }
    }

    /**
     * The getters return these live lists, not copies.
     */
    private final List<Op> ops = new ArrayList<>();
    private final List<Hit> hits = new ArrayList<>();
    private final List<Copy> copies = new ArrayList<>();
    private final List<Cmd> cmds = new ArrayList<>();
    private int height;

    public List<Op> ops() { return ops; }

    public List<Hit> hits() { return hits; }

    public int height() { return height; }

    public void setHeight(int h) { height = h; }

    public void add(Op op) { ops.add(op); }

    public void hit(Hit h) { hits.add(h); }

    public List<Copy> copies() { return copies; }

    public List<Cmd> cmds() { return cmds; }

    public void cmd(Cmd c) { cmds.add(c); }

    public void copy(Copy c) { copies.add(c); }

    /** Embed another layout's ops and targets shifted by ({@code dx}, {@code dy}); this layout's
     *  {@link #height()} is left unchanged. */
    public void append(Laid other, int dx, int dy) {
        for (Op op : other.ops) {
            if (op instanceof Text t) {
                // The shifted Text reuses the same runs list.
                ops.add(new Text(t.x() + dx, t.y() + dy, t.height(), t.baseline(), t.runs(), t.flags()));
            } else {
                Rect r = (Rect) op;
                ops.add(new Rect(r.x0() + dx, r.y0() + dy, r.x1() + dx, r.y1() + dy, r.color()));
            }
        }
        // The other layout's targets go after this layout's own, in their original order.
        for (Hit h : other.hits) hits.add(new Hit(h.x0() + dx, h.y0() + dy, h.x1() + dx, h.y1() + dy, h.id()));
        for (Cmd c : other.cmds) cmds.add(new Cmd(c.x0() + dx, c.y0() + dy, c.x1() + dx, c.y1() + dy, c.command()));
        for (Copy c : other.copies) {
            copies.add(new Copy(c.x0() + dx, c.y0() + dy, c.x1() + dx, c.y1() + dy, c.text(), c.code(), c.reportId()));
        }
    }

    /** All text lines' text, '\n'-joined. */
    public String plainText() {
        StringBuilder sb = new StringBuilder();
        for (Op op : ops) {
            if (op instanceof Text t) {
                // No separator is added while the output is still empty, so leading lines with
                // empty text leave no blank lines. Artifact lines are included here, unlike in
                // ChatSelection.
                if (!sb.isEmpty()) sb.append('\n');
                for (Run r : t.runs()) sb.append(r.text());
            }
        }
        return sb.toString();
    }
}
