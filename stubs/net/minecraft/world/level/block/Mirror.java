// Stand-in for Minecraft's Mirror (stubs/): only what Architect calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** A mirror: LEFT_RIGHT flips along z (north/south swap), FRONT_BACK along x (east/west swap). */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction d) {
        if (this == FRONT_BACK && d.getAxis() == Direction.Axis.X) return d.getOpposite();
        if (this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z) return d.getOpposite();
        return d;
    }

    /** Mirrors a 0..n-1 step value (e.g. a sign's 16 rotations, 0 = south). */
    public int mirror(int value, int steps) {
        int half = steps / 2;
        int v = value > half ? value - steps : value;
        return switch (this) {
            case LEFT_RIGHT -> (half - v + steps) % steps;
            case FRONT_BACK -> (steps - v) % steps;
            default -> value;
        };
    }

    public Rotation getRotation(Direction d) {
        Direction m = mirror(d);
        return m == d ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }
}
