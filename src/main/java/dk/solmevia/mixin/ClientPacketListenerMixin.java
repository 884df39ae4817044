package dk.solmevia.mixin;

import dk.solmevia.observe.ObserveFeature;
import dk.solmevia.world.cache.AreaCaches;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the server's block updates to the observe run and the area caches. Both handlers run at
 * the head of the game's own, so the level still holds the old state (observe records before and
 * after from it).
 */
@Mixin(ClientPacketListener.class)
public class ClientPacketListenerMixin {

    /** One block changed. */
    @Inject(method = "handleBlockUpdate", at = @At("HEAD"))
    private void architect$blockUpdate(ClientboundBlockUpdatePacket packet, CallbackInfo ci) {
        ClientLevel level = clientLevel();
        // The game first enters on the network thread only to hand the packet to the client thread.
        if (level == null) {
            return;
        }
        ObserveFeature.blockUpdate(packet.getPos(), packet.getBlockState());
        AreaCaches.blockChanged(level, packet.getPos().getX(), packet.getPos().getY(), packet.getPos().getZ());
    }

    /** Several blocks of one section changed. */
    @Inject(method = "handleChunkBlocksUpdate", at = @At("HEAD"))
    private void architect$sectionUpdate(ClientboundSectionBlocksUpdatePacket packet, CallbackInfo ci) {
        ClientLevel level = clientLevel();
        if (level == null) {
            return;
        }
        ObserveFeature.sectionUpdate(packet);
        packet.runUpdates((pos, state) -> AreaCaches.blockChanged(level, pos.getX(), pos.getY(), pos.getZ()));
    }

    /** The client's level, or null off the client thread or outside a world. */
    private static @Nullable ClientLevel clientLevel() {
        Minecraft mc = Minecraft.getInstance();
        return mc.isSameThread() ? mc.level : null;
    }
}
