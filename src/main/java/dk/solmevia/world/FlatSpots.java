package dk.solmevia.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

/**
 * Max-area rectangle finder for flat-spot hints: take the largest rectangle of buildable ground
 * whose heights all lie within {@code level} and {@code level + 1}, blank it, repeat a few times.
 * A rectangle needs a side of at least {@code minSide} on both axes, so a few isolated buildable
 * columns never form one. mc-free so it is tested directly.
 */
public final class FlatSpots {
    private FlatSpots() {
    }

    /** A buildable rectangle: x/z corner relative to the grid origin, width along x and length along z. */
    public record Rect(int x, int z, int w, int l) {
        public int area() {
            return w * l;
        }
    }

    /** Max top-to-floor difference a flat spot may span. */
    public static final int TOLERANCE = 1;

    /**
     * @param height   per-column surface height ({@code Integer.MIN_VALUE} where there is none)
     * @param buildable per-column buildable mask; cells of returned rectangles are cleared in it
     * @param maxSpots at most this many rectangles are returned, largest first
     * @param minSide  a spot must be at least this many blocks on BOTH axes; smaller ones are not returned
     */
    public static List<Rect> find(int[][] height, boolean[][] buildable, int maxSpots, int minSide) {
        // The array is taken as rectangular; the z size comes from the first row.
        int sx = height.length;
        int sz = sx == 0 ? 0 : height[0].length;
        List<Rect> out = new ArrayList<>();
        // Levels are gathered again each round because the previous round cleared buildable cells.
        for (int n = 0; n < maxSpots; n++) {
            // Every height present among buildable columns, low to high; each is tried as the
            // lower bound of a level..level+1 band.
            TreeSet<Integer> levels = new TreeSet<>();
            for (int x = 0; x < sx; x++)
                for (int z = 0; z < sz; z++)
                    if (buildable[x][z]) levels.add(height[x][z]);

            Rect best = null;
            for (int level : levels) {
                boolean[][] mask = new boolean[sx][sz];
                for (int x = 0; x < sx; x++) {
                    for (int z = 0; z < sz; z++) {
                        int h = height[x][z];
                        // Heights 64, 65 and 66 form two bands: level 64 takes 64–65 and level 65
                        // takes 65–66, and no band spans all three.
                        mask[x][z] = buildable[x][z] && h >= level && h <= level + 1;
                    }
                }
                Rect r = largestRect(mask, minSide);
                // Strict greater-than keeps the lowest level among rectangles of equal area.
                if (r != null && (best == null || r.area() > best.area())) best = r;
            }
            // When nothing qualifies, fewer than maxSpots rectangles are returned.
            if (best == null) break;
            out.add(best);
            // Clearing the caller's mask keeps later rectangles from overlapping earlier ones.
            for (int x = best.x(); x < best.x() + best.w(); x++) {
                for (int z = best.z(); z < best.z() + best.l(); z++) buildable[x][z] = false;
            }
        }
        return out;
    }

    /**
     * Largest-area rectangle of {@code true} cells with both sides {@code >= minSide} (histogram
     * per row, monotonic stack) — null when none qualifies.
     */
    static Rect largestRect(boolean[][] mask, int minSide) {
        int sx = mask.length;
        int sz = sx == 0 ? 0 : mask[0].length;
        int[] hist = new int[sx];
        Rect best = null;
        for (int z = 0; z < sz; z++) {
            // hist[x] counts consecutive true cells along z ending at row z.
            for (int x = 0; x < sx; x++) hist[x] = mask[x][z] ? hist[x] + 1 : 0;
            Deque<Integer> stack = new ArrayDeque<>();
            // The extra step at x == sx uses a height of 0, which pops every remaining bar.
            for (int x = 0; x <= sx; x++) {
                int h = x == sx ? 0 : hist[x];
                while (!stack.isEmpty() && hist[stack.peek()] >= h) {
                    int top = stack.pop();
                    int height = hist[top];
                    // The popped bar spans from just past the next lower bar on its left up to x -
                    // 1.
                    int left = stack.isEmpty() ? 0 : stack.peek() + 1;
                    int width = x - left;
                    // Strict greater-than keeps the first rectangle found among equal areas. Its z
                    // start lies height - 1 rows back from the current row.
                    if (height >= minSide && width >= minSide && (best == null || width * height > best.area())) {
                        best = new Rect(left, z - height + 1, width, height);
                    }
                }
                stack.push(x);
            }
        }
        return best;
    }
}
