// Stand-in for Minecraft's Direction (stubs/): only what Architect calls.
package net.minecraft.core;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** The six block faces. Horizontal order (2D data value): south, west, north, east. */
public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0, Axis.Y, -1), UP(0, 1, 0, Axis.Y, -1),
    NORTH(0, 0, -1, Axis.Z, 2), SOUTH(0, 0, 1, Axis.Z, 0),
    WEST(-1, 0, 0, Axis.X, 1), EAST(1, 0, 0, Axis.X, 3);

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};
    private final int dx, dy, dz, data2d;
    private final Axis axis;

    Direction(int dx, int dy, int dz, Axis axis, int data2d) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.axis = axis;
        this.data2d = data2d;
    }

    public int getStepX() { return dx; }
    public int getStepY() { return dy; }
    public int getStepZ() { return dz; }
    public Axis getAxis() { return axis; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    public Direction rotate(Rotation r) { return r.rotate(this); }
    public Direction mirror(Mirror m) { return m.mirror(this); }

    /**
     * This uses floorMod, unlike Minecraft, which takes the absolute value of the remainder: -1
     * gives EAST here and WEST there.
     */
    public static Direction from2DDataValue(int v) { return BY_2D[Math.floorMod(v, 4)]; }
    public static Direction fromYRot(double yRot) { return from2DDataValue((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    public static @Nullable Direction byName(@Nullable String name) {
        if (name == null) return null;
        for (Direction d : values()) if (d.getName().equals(name)) return d;
        return null;
    }

    /** The direction closest to a vector. */
    public static Direction getNearest(double x, double y, double z) {
        // Because the search starts below every dot product, a zero vector gives DOWN here.
        // Minecraft starts at Float.MIN_VALUE and gives NORTH for it.
        Direction best = NORTH;
        double bd = -Double.MAX_VALUE;
        for (Direction d : values()) {
            double v = x * d.dx + y * d.dy + z * d.dz;
            if (v > bd) { bd = v; best = d; }
        }
        return best;
    }

    /** The axis a direction lies on. */
    public enum Axis implements StringRepresentable {
        X, Y, Z;

        public String getName() { return name().toLowerCase(Locale.ROOT); }
        @Override public String getSerializedName() { return getName(); }
        public int choose(int x, int y, int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(double x, double y, double z) { return this == X ? x : this == Y ? y : z; }

        public static @Nullable Axis byName(String n) {
            for (Axis a : values()) if (a.getName().equals(n)) return a;
            return null;
        }
    }
}
