// Stand-in for Fabric API's FabricClientCommandSource (stubs/): only what Architect calls.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The source of a client-side command: the local player. Feedback goes to the player's chat. */
public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    void sendError(Component message);




    /** The source for the running client: feedback and errors are shown to its player. */
    static FabricClientCommandSource of(Minecraft mc) {
        return new FabricClientCommandSource() {
            @Override public void sendFeedback(Component m) { if (mc.player != null) mc.player.displayClientMessage(m, false); }
            @Override public void sendError(Component m) {
                if (mc.player != null) mc.player.displayClientMessage(Component.empty().append(m).withStyle(net.minecraft.ChatFormatting.RED), false);
            }
        };
    }
}
