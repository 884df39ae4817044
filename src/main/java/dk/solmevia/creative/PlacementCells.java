package dk.solmevia.creative;

import dk.solmevia.world.AreaBounds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Small, pure helpers for {@link CreativeBuilds}: bounds arithmetic, cell
 * unions and snapshot naming.
 */
final class PlacementCells {
	private PlacementCells() {}

	/** Tight enclosing box over a set of packed world cells. */
	static AreaBounds enclosingCells(long[] cells) {
		// Empty input gives an inverted box, with minimums at Integer.MAX_VALUE and maximums at
		// Integer.MIN_VALUE.
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (long c : cells) {
			int x = BlockPos.getX(c), y = BlockPos.getY(c), z = BlockPos.getZ(c);
			minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
			maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
		}
		return new AreaBounds(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * {@code a} plus every cleared cell in {@code own}, deduplicated and sorted
	 * by packed position; {@code a} itself when {@code own} clears nothing.
	 */
	static List<BlockPos> union(List<BlockPos> a, @Nullable Written own) {
		// The caller's list is returned as-is, not copied. Otherwise duplicates are removed and
		// the result is sorted by packed position.
		if (own == null || own.clearCount() == 0) return a;
		TreeSet<Long> all = new TreeSet<>();
		for (BlockPos p : a) all.add(p.asLong());
		for (BlockPos p : own.clearCells()) all.add(p.asLong());
		List<BlockPos> out = new ArrayList<>(all.size());
		for (long p : all) out.add(BlockPos.of(p));
		return out;
	}

	static String snapshotName(SnapshotStore.Entry e) {
		// For example, build "abc" entry 2 gives "Architect undo abc #2".
		return "Architect undo " + e.buildId() + " #" + e.number();
	}

	/**
	 * The parts of the previous entries' rings that lie outside {@code box},
	 * merged into rows.
	 */
	static List<AreaBounds> ringOutside(List<SnapshotStore.Entry> previous, AreaBounds box) {
		// The set merges cells where earlier rings overlap. Each row is expanded along x only, at
		// its minY and minZ.
		Set<BlockPos> cells = new HashSet<>();
		for (SnapshotStore.Entry e : previous) {
			for (AreaBounds r : Rows.outside(e.ring(), box)) {
				for (int x = r.minX(); x <= r.maxX(); x++)
					cells.add(new BlockPos(x, r.minY(), r.minZ()));
			}
		}
		return Rows.of(cells);
	}
}
