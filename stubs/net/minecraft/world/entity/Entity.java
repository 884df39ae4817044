// Stand-in for Minecraft's Entity (stubs/): only what Architect calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Something in a level with a position, a facing and an id. */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level l) { this.level = l; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID u) { this.uuid = u; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { this.yRot = v; }
    public void setXRot(float v) { this.xRot = Mth.clamp(v, -90f, 90f); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public boolean isRemoved() { return removed; }
    /**
     * This only sets the flag, so the entity stays in its level's map; Minecraft also takes it out
     * of the level.
     */
    public void discard() { removed = true; }
    public boolean isSpectator() { return false; }
    public Component getName() { return Component.literal(EntityType.getKey(type).getPath()); }
    public float getEyeHeight() { return type.getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    /**
     * The partial tick is ignored, so nothing is interpolated between ticks as it is in Minecraft.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    /**
     * This is a fixed box 0.6 wide and 1.1 times the eye height tall; Minecraft sizes the box from
     * the type's dimensions.
     */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + getEyeHeight() * 1.1, z + 0.3); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    /** The unit look vector from yaw and pitch in degrees. */
    public Vec3 getViewVector(float partialTick) {
        float p = xRot * Mth.DEG_TO_RAD, yw = -yRot * Mth.DEG_TO_RAD;
        double c = Math.cos(p);
        return new Vec3(Math.sin(yw) * c, -Math.sin(p), Math.cos(yw) * c);
    }

    /**
     * Casts a ray from the eyes along the look vector, through whole-block cells, to the first
     * block that is not air (liquids only when {@code fluids}).
     */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        // The ray walks whole-block cells, so a slab or a flower stops it as a full cube would;
        // Minecraft clips against each block's shape.
        Vec3 from = getEyePosition(partialTick);
        Vec3 dir = getViewVector(partialTick);
        Vec3 to = from.add(dir.scale(distance));
        int bx = Mth.floor(from.x), by = Mth.floor(from.y), bz = Mth.floor(from.z);
        int sx = (int) Math.signum(dir.x), sy = (int) Math.signum(dir.y), sz = (int) Math.signum(dir.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dir.z);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? bx + 1 - from.x : from.x - bx) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? by + 1 - from.y : from.y - by) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? bz + 1 - from.z : from.z - bz) * tdz;
        Direction face = null;
        double t = 0;
        while (t <= distance) {
            BlockPos p = new BlockPos(bx, by, bz);
            BlockState s = level.getBlockState(p);
            if (!s.isAir() && (fluids || !s.liquid())) {
                return face == null ? new BlockHitResult(from, Direction.getNearest(-dir.x, -dir.y, -dir.z), p, true)
                        : new BlockHitResult(from.add(dir.scale(t)), face, p, false);
            }
            if (tx <= ty && tx <= tz) { t = tx; tx += tdx; bx += sx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; ty += tdy; by += sy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; tz += tdz; bz += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
        }
        return BlockHitResult.miss(to, Direction.getNearest(dir.x, dir.y, dir.z), BlockPos.containing(to));
    }
}
