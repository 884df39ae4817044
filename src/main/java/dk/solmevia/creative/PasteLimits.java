package dk.solmevia.creative;

import dk.solmevia.limits.ModLimits;
import dk.solmevia.world.AreaBounds;

/**
 * Size and distance checks for a paste's bounding box. The live limits come
 * from {@link ModLimits}.
 */
public final class PasteLimits {
	/** Bounding-box volume ceiling (128³). */
	public static final long MAX_VOLUME = 2_097_152L;
	/** Per-axis horizontal reach from the player. */
	public static final int MAX_DISTANCE = 96;

	private PasteLimits() {}

	/** Chebyshev distance from {@code (px, pz)} to the box's farthest horizontal corner. */
	public static int farthest(AreaBounds box, int px, int pz) {
		// Long arithmetic keeps extreme coordinates from overflowing. For example, px=0 with
		// minX=-10 and maxX=5 gives dx=10.
		long dx = Math.max(Math.abs((long) px - box.minX()), Math.abs((long) px - box.maxX()));
		long dz = Math.max(Math.abs((long) pz - box.minZ()), Math.abs((long) pz - box.maxZ()));
		// Clamped so huge distances still fit an int.
		return (int) Math.min(Integer.MAX_VALUE, Math.max(dx, dz));
	}

	/** The current volume ceiling. */
	public static long maxVolume() { return ModLimits.current().pasteVolume(); }

	/** The current reach ceiling. */
	public static int maxDistance() { return ModLimits.current().pasteDistance(); }

	public static boolean tooLarge(AreaBounds box) {
		// A box exactly at the ceiling is allowed.
		return box.volume() > maxVolume();
	}

	public static boolean tooFar(AreaBounds box, int px, int pz) {
		// A box exactly at the reach limit is allowed.
		return farthest(box, px, pz) > maxDistance();
	}
}
