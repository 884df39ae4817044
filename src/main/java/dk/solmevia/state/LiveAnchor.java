package dk.solmevia.state;

import com.google.gson.JsonObject;

import dk.solmevia.compat.Keys;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the player's live position for a message anchor.
 */
public final class LiveAnchor {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    private LiveAnchor() {}

    /**
     * The player's position and facing, read live into the wire shape, or null
     * when there is no player/level. Never throws - a reading failure drops the
     * anchor rather than the whole message.
     */
    public static @Nullable JsonObject read(Minecraft mc) {
        try {
            LocalPlayer p = mc.player;
            // No player or no level means the client is not in a world.
            if (p == null || mc.level == null) return null;
            BlockPos b = p.blockPosition();
            return new SendAnchor(
                    b.getX(), b.getY(), b.getZ(),
                    p.getX(), p.getY(), p.getZ(),
                    Mth.wrapDegrees(p.getYRot()), p.getXRot(),
                    p.getDirection().getSerializedName(),
                    Keys.id(mc.level.dimension()).toString()
            ).toJson();
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not read the player's position for the message", e);
            return null;
        }
    }
}
