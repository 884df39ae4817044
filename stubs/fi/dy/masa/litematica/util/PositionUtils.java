// Stand-in replacement for Litematica's PositionUtils (stubs/): only what Architect calls.
package fi.dy.masa.litematica.util;

import com.google.common.collect.ImmutableMap;

import fi.dy.masa.litematica.selection.Box;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/** Position maths for placements: mirror and rotation about the origin, touched chunks. */
public final class PositionUtils {
    private PositionUtils() {}

    /**
     * A position relative to a placement's origin, mirrored first (LEFT_RIGHT flips z,
     * FRONT_BACK flips x), then rotated about the vertical axis (clockwise 90: x, z -> -z, x).
     */
    public static BlockPos getTransformedBlockPos(BlockPos pos, Mirror mirror, Rotation rotation) {
        int x = pos.getX(), z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, pos.getY(), x);
            case CLOCKWISE_180 -> new BlockPos(-x, pos.getY(), -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, pos.getY(), -x);
            default -> new BlockPos(x, pos.getY(), z);
        };
    }

    /** The inverse of {@link #getTransformedBlockPos}: rotation undone first, then the mirror. */
    public static BlockPos getReverseTransformedBlockPos(BlockPos pos, Mirror mirror, Rotation rotation) {
        int x = pos.getX(), z = pos.getZ();
        int rx, rz;
        switch (rotation) {
            case CLOCKWISE_90 -> { rx = z; rz = -x; }
            case CLOCKWISE_180 -> { rx = -x; rz = -z; }
            case COUNTERCLOCKWISE_90 -> { rx = -z; rz = x; }
            default -> { rx = x; rz = z; }
        }
        if (mirror == Mirror.LEFT_RIGHT) rz = -rz;
        else if (mirror == Mirror.FRONT_BACK) rx = -rx;
        return new BlockPos(rx, pos.getY(), rz);
    }

    /** Every chunk any of the boxes touches. */
    public static Set<ChunkPos> getTouchedChunks(ImmutableMap<String, Box> boxes) {
        Set<ChunkPos> out = new LinkedHashSet<>();
        for (Box b : boxes.values()) {
            BlockPos a = b.getPos1(), c = b.getPos2();
            if (a == null || c == null) continue;
            int cx0 = Math.min(a.getX(), c.getX()) >> 4, cx1 = Math.max(a.getX(), c.getX()) >> 4;
            int cz0 = Math.min(a.getZ(), c.getZ()) >> 4, cz1 = Math.max(a.getZ(), c.getZ()) >> 4;
            for (int cz = cz0; cz <= cz1; cz++) {
                for (int cx = cx0; cx <= cx1; cx++) out.add(new ChunkPos(cx, cz));
            }
        }
        return out;
    }
}
