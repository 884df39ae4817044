package dk.solmevia.map;

import java.util.Arrays;

/**
 * Readings of a build's cells as column images (index x + z * sizeX). Top is the first non-empty
 * cell from above per column, shaded by height. Layer is the cells at one height, with open cells
 * showing what lies below, dimmed.
 */
public final class MapSlice {

	private MapSlice() {}

	public static final long TOP_MAX_CELLS = 16000000L;

	/** Top projection: the first non-empty cell from above per column, shaded from 80% at the
	 * bottom to 100% at the top. Empty columns are 0. */
	public static int[] top(final CellSource s) {
		final int sx = s.sizeX(), sy = s.sizeY(), sz = s.sizeZ();
		final int[] out = new int[sx * sz];
		for (int z = 0; z < sz; z++) {
			for (int x = 0; x < sx; x++) {
				for (int y = sy - 1; y >= 0; y--) { // descend until a non-empty cell
					final int c = s.colorAt(x, y, z);
					if (c != 0) {
						// a single-layer build has no height range, so the divide is skipped
						out[x + z * sx] = sy <= 1 ? c : MapColors.shade(c, 80 + (20 * y / (sy - 1)));
						break;
					}
				}
			}
		}
		return out;
	}

	/**
	 * Level at y (clamped to the build): a non-empty cell shows its own color; an empty one shows
	 * the first non-empty cell below it, dimmed toward bg, or 0 if there is none.
	 */
	public static int[] layer(final CellSource s, final int y, final int bg) {
		final int sx = s.sizeX(), sz = s.sizeZ();
		// An out-of-range y is clamped to the floor or the top layer.
		final int top = Math.min(Math.max(y, 0), s.sizeY() - 1);
		final int[] out = new int[sx * sz];
		for (int z = 0; z < sz; z++) {
			for (int x = 0; x < sx; x++) {
				int c = s.colorAt(x, top, z);
				if (c == 0) {
					for (int yy = top - 1; yy >= 0; yy--) {
						c = s.colorAt(x, yy, z);
						if (c != 0) {
							out[x + z * sx] = MapColors.dim(c, bg);
							break;
						}
					}
				} else {
					out[x + z * sx] = c;
				}
			}
		}
		return out;
	}

	/**
	 * The column image laid onto the frame's cell grid, binned by step: each k x k tile takes the
	 * most frequent non-empty color among its sampled cells, or 0 if none.
	 */
	public static int[] image(final MapFrame frame, final int minX, final int minZ, final int sx, final int sz,
			final int[] columns, final int step) {
		final int k = Math.max(1, step);
		final int cols = (frame.cols() + k - 1) / k, rows = (frame.rows() + k - 1) / k;
		final int[] out = new int[cols * rows];
		// Large tiles are sampled at a stride rather than every cell.
		final int stride = Math.max(1, k / 8);
		// candidate table: one slot per sampled cell of a tile
		final int perAxis = (k + stride - 1) / stride;
		// Example: k 16 with stride 2 gives 8 samples per axis, so 64 slots, enough even if every
		// sample differs.
		final int[] seen = new int[perAxis * perAxis], count = new int[perAxis * perAxis];
		for (int bz = 0; bz < rows; bz++) {
			for (int bx = 0; bx < cols; bx++) {
				if (k == 1) {
					out[bx + bz * cols] = at(frame, minX, minZ, sx, sz, columns, bx, bz);
					continue;
				}
				int n = 0;
				for (int dz = 0; dz < k; dz += stride) {
					for (int dx = 0; dx < k; dx += stride) {
						final int cx = bx * k + dx, cz = bz * k + dz;
						final int c = (cx < frame.cols() && cz < frame.rows())
							? at(frame, minX, minZ, sx, sz, columns, cx, cz) : 0; // past the grid edge = empty
						if (c == 0) continue;
						int i = 0;
						while (i < n && seen[i] != c) i++;
						if (i == n) { seen[n] = c; count[n] = 0; n++; }
						count[i]++;
					}
				}
				int best = 0;
				// Ties keep the color seen first, since only a strictly higher count wins.
				for (int i = 1; i < n; i++) if (count[i] > count[best]) best = i;
				out[bx + bz * cols] = n == 0 ? 0 : seen[best];
			}
		}
		return out;
	}

	/** Color of one grid cell; outside the build's footprint is empty (0). */
	private static int at(final MapFrame frame, final int minX, final int minZ, final int sx, final int sz,
			final int[] columns, final int cx, final int cz) {
		final int[] l = frame.cellToLocal(cx, cz); // grid cell back to the footprint
		final int x = l[0] - minX, z = l[1] - minZ;
		// Columns are indexed x + z * sx, matching top() and layer().
		return (x < 0 || z < 0 || x >= sx || z >= sz) ? 0 : columns[x + z * sx];
	}

	/**
	 * Run-length encoding of an image, cols wide: four ints per run (row, x0, x1 exclusive, argb).
	 * Empty (0) cells produce no run.
	 */
	public static int[] runs(final int[] mapImage, final int cols, final int rows) {
		// The array starts at 256 ints and doubles when a run would not fit.
		int[] out = new int[256];
		int n = 0;
		for (int z = 0; z < rows; z++) {
			int x = 0;
			while (x < cols) {
				final int c = mapImage[x + z * cols];
				int x1 = x + 1;
				while (x1 < cols && mapImage[x1 + z * cols] == c) x1++;
				if (c != 0) {
					if (n + 4 > out.length) out = java.util.Arrays.copyOf(out, out.length * 2);
					out[n++] = z;
					out[n++] = x;
					out[n++] = x1;
					out[n++] = c;
				}
				x = x1;
			}
		}
		// Trimmed to the ints written, so the length is always four times the run count.
		return java.util.Arrays.copyOf(out, n);
	}
}
