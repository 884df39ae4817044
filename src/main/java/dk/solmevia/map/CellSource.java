package dk.solmevia.map;

/**
 * What the map needs from a build to colour it: its footprint and any cell's color. The map works
 * only through this, so it stays decoupled from how blocks are stored.
 *
 * <p>x, z is the footprint in build-local coordinates (negative when the build extends to -x or
 * -z), y counts up from a zero floor, and sizeX/Y/Z are the extents. Converting x, z to screen
 * cells is the view's job (see MapFrame).
 */
public interface CellSource {
	/**
	 * MapSlice passes colorAt indices counted from 0 to size-1 on each axis, not offsets from
	 * these minimums.
	 */
	int minX();
	int minY();
	int minZ();

	int sizeX();
	int sizeY();
	int sizeZ();

	/** Map color of the cell at (x, y, z), or 0 if that cell is empty. */
	int colorAt(int x, int y, int z);

	/** Total cells, as a long: a size is int but x*y*z can exceed Integer.MAX_VALUE. */
	default long volume() { return (long) sizeX() * sizeY() * sizeZ(); }
}
