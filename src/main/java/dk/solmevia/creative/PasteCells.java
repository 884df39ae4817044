package dk.solmevia.creative;

import dk.solmevia.ghost.progress.PlacementTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Turns decoded schematic regions into a {@link Written} list of world-frame
 * block writes and clears, and records per region which cells were skipped.
 */
public final class PasteCells {
	private PasteCells() {}

	/**
	 * A palette entry's kind: VOID is never written, AIR only when explicit air
	 * is requested, BLOCK always.
	 */
	public enum Kind { VOID, AIR, BLOCK }

	/**
	 * A region at local position {@code (x, y, z)} with size {@code (sx, sy, sz)};
	 * {@code cells} holds palette indices into {@code kinds} and {@code states}.
	 */
	public record Region(int x, int y, int z, int sx, int sy, int sz, int[] cells, Kind[] kinds, String[] states) {}

	/**
	 * @param written the world-frame writes and clears
	 * @param voided  per region, the region-local indices of cells that would
	 *                have been written but were skipped as kept or outside
	 *                {@code only}
	 */
	public record Result(Written written, List<int[]> voided) {}

	/** {@link #collect(List, int[], boolean, PlacementTransform, long[])} without a restore filter. */
	public static Result collect(List<Region> regions, int[] keep, boolean explicitAir, PlacementTransform t) {
		// A null filter lets every non-kept cell be written.
		return collect(regions, keep, explicitAir, t, null);
	}

	/**
	 * {@code keep} holds interleaved local coordinates of cells that are never
	 * written. AIR cells are cleared only when {@code explicitAir} is set.
	 *
	 * @param only sorted packed world cells that may be written; null writes
	 *             every cell that is not kept
	 */
	public static Result collect(List<Region> regions, int[] keep, boolean explicitAir, PlacementTransform t, long @Nullable [] only) {
		// Packed positions of the kept cells, sorted once for binary search.
		long[] kept = new long[keep.length / 3];
		// A trailing partial triple in keep is ignored.
		for (int i = 0; i + 2 < keep.length; i += 3) kept[i / 3] = BlockPos.asLong(keep[i], keep[i + 1], keep[i + 2]);
		Arrays.sort(kept);
		Written.Builder out = new Written.Builder();
		List<int[]> voided = new ArrayList<>();
		for (Region r : regions) {
			// The per-region voided list starts with room for 16 and doubles when full.
			int[] v = new int[16];
			int nv = 0;
			// Cells run x fastest, then z, then y. For example, with sx=4 and sz=3, index 17 is
			// x=1, z=1, y=1.
			int n = r.sx() * r.sy() * r.sz();
			for (int i = 0; i < n; i++) {
				int p = r.cells()[i];
				// Palette indices outside the table are treated as air.
				Kind kind = p >= 0 && p < r.kinds().length ? r.kinds()[p] : Kind.AIR;
				if (kind == Kind.VOID) continue;
				if (kind == Kind.AIR && !explicitAir) continue;
				int x = i % r.sx();
				int z = i / r.sx() % r.sz();
				int y = i / (r.sx() * r.sz());
				int lx = r.x() + x, ly = r.y() + y, lz = r.z() + z;
				// The kept test runs on the local cell.
				if (kept.length > 0 && Arrays.binarySearch(kept, BlockPos.asLong(lx, ly, lz)) >= 0) {
					if (nv == v.length) v = Arrays.copyOf(v, nv * 2);
					v[nv++] = i;
					continue;
				}
				int[] w = t.world(lx, ly, lz);
				// only must be sorted ascending for binarySearch.
				if (only != null && Arrays.binarySearch(only, BlockPos.asLong(w[0], w[1], w[2])) < 0) {
					// Outside the restore set: skipped and recorded as voided.
					if (nv == v.length) v = Arrays.copyOf(v, nv * 2);
					v[nv++] = i;
					continue;
				}
				// p is inside the kinds table here, since out-of-range indices become AIR.
				if (kind == Kind.AIR) out.clear(w[0], w[1], w[2]);
				else out.block(w[0], w[1], w[2], r.states()[p]);
			}
			// There is one voided array per region, in region order, trimmed to its size.
			voided.add(Arrays.copyOf(v, nv));
		}
		return new Result(out.build(), voided);
	}
}
