package dk.solmevia.ghost.progress;

/**
 * Where a schematic cell lands in the world for a placement at an origin with a rotation and a
 * mirror. As a schematic is placed, the mirror applies first (LEFT_RIGHT flips z, FRONT_BACK flips
 * x), then the rotation about the origin (CLOCKWISE_90 turns x,z into -z,x); y never changes.
 */
public final class PlacementTransform {

    private final int originX;
    private final int originY;
    private final int originZ;
    private final boolean flipX;
    private final boolean flipZ;
    /** Quarter turns clockwise, 0..3. */
    private final int turns;

    /**
     * @param rotationName a rotation constant: NONE, CLOCKWISE_90, CLOCKWISE_180 or COUNTERCLOCKWISE_90
     * @param mirrorName   a mirror constant: NONE, LEFT_RIGHT or FRONT_BACK
     */
    public PlacementTransform(int originX, int originY, int originZ, String rotationName, String mirrorName) {
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.turns = switch (rotationName) {
            case "NONE" -> 0;
            case "CLOCKWISE_90" -> 1;
            case "CLOCKWISE_180" -> 2;
            case "COUNTERCLOCKWISE_90" -> 3;
            default -> throw new IllegalArgumentException("unknown rotation " + rotationName);
        };
        switch (mirrorName) {
            case "NONE" -> { flipX = false; flipZ = false; }
            case "LEFT_RIGHT" -> { flipX = false; flipZ = true; }
            case "FRONT_BACK" -> { flipX = true; flipZ = false; }
            default -> throw new IllegalArgumentException("unknown mirror " + mirrorName);
        }
    }

    /** The world cell {x, y, z} of the schematic-relative cell (lx, ly, lz). */
    public int[] world(int lx, int ly, int lz) {
        int x = flipX ? -lx : lx;
        int z = flipZ ? -lz : lz;
        int rx, rz;
        switch (turns) {
            case 1 -> { rx = -z; rz = x; }
            case 2 -> { rx = -x; rz = -z; }
            case 3 -> { rx = z; rz = -x; }
            default -> { rx = x; rz = z; }
        }
        return new int[]{originX + rx, originY + ly, originZ + rz};
    }

    /**
     * The world box {minX, minY, minZ, maxX, maxY, maxZ} (inclusive) of the schematic-relative box
     * at (ox, oy, oz) of size (sx, sy, sz).
     */
    public int[] worldBox(int ox, int oy, int oz, int sx, int sy, int sz) {
        int[] a = world(ox, oy, oz);
        int[] b = world(ox + sx - 1, oy + sy - 1, oz + sz - 1);
        return new int[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])};
    }
}
