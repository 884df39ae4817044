package dk.solmevia.state;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LiveTarget {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    private LiveTarget() {}

    /**
     * The crosshair-targeted block read live into the wire shape, or null when
     * there is no camera, no world, or the crosshair is not on a block.
     * Never throws - a reading failure drops the target rather than the message.
     */
    public static @Nullable JsonObject read(Minecraft mc) {
        try {
            Entity camera = mc.getCameraEntity();
            if (camera == null || mc.level == null) return null;
            // Null when neither the game's hit nor the re-pick lands on a block.
            BlockHitResult b = hit(mc, camera);
            if (b == null) return null;
            BlockPos p = b.getBlockPos();
            String block = BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(p).getBlock()).toString();
            // Measured from the eye to the exact hit point, not to the block's center.
            double distance = camera.getEyePosition(1.0F).distanceTo(b.getLocation());
            return new CrosshairTarget(p.getX(), p.getY(), p.getZ(), b.getDirection().getName(), block, distance).toJson();
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not read the crosshair target for the message", e);
            return null;
        }
    }

    /** The block the crosshair points at, or null when it is not pointing at a block. Never throws. */
    public static @Nullable BlockPos blockPos(Minecraft mc) {
        try {
            Entity camera = mc.getCameraEntity();
            if (camera == null || mc.level == null) return null;
            BlockHitResult b = hit(mc, camera);
            return b == null ? null : b.getBlockPos();
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not read the crosshair block", e);
            return null;
        }
    }

    /**
     * The crosshair's block hit. When the game's own hit result is not a block hit,
     * the block is re-picked from the camera up to the crosshair's reach. Returns it
     * only when that result is a block hit.
     */
    private static @Nullable BlockHitResult hit(Minecraft mc, Entity camera) {
        HitResult hit = mc.hitResult;
        // The game's own result can be an entity, a miss or a non-block hit. In that case the
        // camera re-picks up to MAX_DISTANCE and ignores fluids.
        if (!(hit instanceof BlockHitResult) || hit.getType() != HitResult.Type.BLOCK) {
            hit = camera.pick(CrosshairTarget.MAX_DISTANCE, 1.0F, false);
        }
        // The pick can return a BlockHitResult of type MISS, so the type is checked again.
        return hit instanceof BlockHitResult b && b.getType() == HitResult.Type.BLOCK ? b : null;
    }
}
