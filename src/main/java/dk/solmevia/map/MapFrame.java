package dk.solmevia.map;

import java.util.Locale;

/**
 * The build's footprint mapped onto a cell grid: mirror and rotation applied about the origin,
 * then shifted so the transformed footprint starts at cell 0,0. Rotation and mirror are bound at
 * construction and immutable.
 */
public final class MapFrame {

	// rotation is counted in quarter-turns clockwise, unknown words count as no rotation;
	// mirror is an id: 0 none, 1 left-right, 2 front-back.
	private final int turns, mirror;
	// The transformed footprint's lower corner and its extent in cells.
	private final int wMinX, wMinZ, cols, rows;

	/** Reduces rotation and mirror names to their ids. */
	public MapFrame(final int minX, final int minZ, final int sx, final int sz,
		final String rotation, final String mirror) {
		this(minX, minZ, sx, sz, quarterTurns(rotation), mirrorId(mirror));
	}

	/** Direct form for callers that already reduced the orientation. */
	public MapFrame(final int minX, final int minZ, final int sx, final int sz,
		final int turns, final int mirror) {
		// floorMod keeps turns in 0..3, so -1 becomes 3.
		this.turns = Math.floorMod(turns, 4);
		this.mirror = mirror;
		// A zero or negative size counts as one cell, so the grid is always at least 1x1.
		final int w = Math.max(1, sx), d = Math.max(1, sz);
		// Two opposite footprint corners, transformed; their bounding box is the grid.
		final int[] co = offset(minX, minZ);
		// Quarter-turns and mirrors keep the box axis-aligned, so two opposite corners are enough
		// to bound it.
		final int[] cf = offset(minX + w - 1, minZ + d - 1);
		wMinX = Math.min(co[0], cf[0]);
		wMinZ = Math.min(co[1], cf[1]);
		// Example: a 3x2 footprint at 0,0 with one turn maps (2,1) to (-1,2), giving 2 cols and 3
		// rows.
		cols = Math.abs(co[0] - cf[0]) + 1;
		rows = Math.abs(co[1] - cf[1]) + 1;
	}

	/** Quarter-turns clockwise for a rotation name; null or unknown is 0. */
	public static int quarterTurns(final String rotation) {
		if (rotation == null) return 0;
		return switch (rotation.toLowerCase(Locale.ROOT)) {
			case "clockwise_90", "cw_90" -> 1;
			case "clockwise_180", "cw_180" -> 2;
			case "counterclockwise_90", "ccw_90" -> 3;
			default -> 0;
		};
	}

	public static int mirrorId(final String mirror) {
		if (mirror == null) return 0;
		return switch (mirror.toLowerCase(Locale.ROOT)) {
			case "left_right" -> 1;
			case "front_back" -> 2;
			default -> 0;
		};
	}

	public int cols() { return cols; }

	public int rows() { return rows; }

	/** Transformed position of one footprint cell: mirror first, then rotate about the origin. */
	public int[] offset(final int x, final int z) {
		int px = x, pz = z;
		// Mirror comes before rotation. The two do not commute, so unoffset must undo them in
		// reverse order.
		if (mirror == 1) pz = -pz;      // left-right: negate z
		else if (mirror == 2) px = -px; // front-back: negate x
		// Example: (1,0) becomes (0,1).
		for (int i = 0; i < turns; i++) { // one quarter-turn: (px,pz) -> (-pz,px)
			final int nx = -pz;
			pz = px;
			px = nx;
		}
		return new int[]{px, pz};
	}

	/** Inverse of offset(): the remaining quarter-turns to a full turn, then the same mirror. */
	public int[] unoffset(final int wx, final int wz) {
		int px = wx, pz = wz;
		// Adding 4 - turns quarter-turns completes a full turn. With turns at 0 this is
		// floorMod(4,4), which is no turns.
		for (int i = 0; i < Math.floorMod(4 - turns, 4); i++) {
			final int nx = -pz;
			pz = px;
			px = nx;
		}
		// Negating an axis is its own inverse, so the same mirror undoes it once the rotation has
		// been undone.
		if (mirror == 1) pz = -pz;
		else if (mirror == 2) px = -px;
		return new int[]{px, pz};
	}

	/** A local point in the grid (0..cols-1, 0..rows-1 for points in the footprint). */
	public int[] localToCell(final int x, final int z) {
		final int[] o = offset(x, z);
		return new int[]{o[0] - wMinX, o[1] - wMinZ};
	}

	/** Inverse of localToCell(): a cell back to local coords. */
	public int[] cellToLocal(final int cx, final int cz) {
		return unoffset(cx + wMinX, cz + wMinZ);
	}

	/** A cell-space rectangle mapped back to an axis-aligned local rect {minX, minZ, maxX, maxZ}:
	 * both corners are mapped and their bounding box taken. Inverse of localToRect(). */
	public int[] rectToLocal(final int cx0, final int cz0, final int cx1, final int cz1) {
		final int[] a = cellToLocal(cx0, cz0);
		final int[] b = cellToLocal(cx1, cz1);
		return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]),
			Math.max(a[0], b[0]), Math.max(a[1], b[1])};
	}

	/** A rectangle of binned blocks (inclusive, corners in any order) into local space: each block
	 * covers step x step cells (step at least 1), so the cell rect is [x0*s, z0*s] ..
	 * [(x1+1)*s - 1, (z1+1)*s - 1], the far corner clamped to the grid. */
	public int[] blocksToLocal(final int step, final int bx0, final int bz0, final int bx1, final int bz1) {
		final int k = Math.max(1, step);
		final int x0 = Math.min(bx0, bx1), x1 = Math.max(bx0, bx1);
		final int z0 = Math.min(bz0, bz1), z1 = Math.max(bz0, bz1);
		// Only the far corner is clamped. Example: step 4 and block 2 cover cells 8 to 11.
		return rectToLocal(x0 * k, z0 * k, Math.min(cols - 1, (x1 + 1) * k - 1), Math.min(rows - 1, (z1 + 1) * k - 1));
	}

	/** An axis-aligned local rect to its cell-space rect {minX, minZ, maxX, maxZ}: the two corner
	 * cells normalized. */
	public int[] localToRect(final int lx0, final int lz0, final int lx1, final int lz1) {
		final int[] a = localToCell(lx0, lz0);
		final int[] b = localToCell(lx1, lz1);
		return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]),
			Math.max(a[0], b[0]), Math.max(a[1], b[1])};
	}

}
