// Stand-in for Fabric API's ClientReceiveMessageEvents (stubs/): only what Architect calls.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.Component;

/** Fired for game (system) messages the client receives; the host fires them before showing one. */
public final class ClientReceiveMessageEvents {
    private ClientReceiveMessageEvents() {}

    /** Any listener returning false hides the message. */
    public static final Event<AllowGame> ALLOW_GAME = EventFactory.createArrayBacked(AllowGame.class,
            ls -> (message, overlay) -> {
                for (AllowGame l : ls) if (!l.allowReceiveGameMessage(message, overlay)) return false;
                return true;
            });

    public static final Event<Game> GAME = EventFactory.createArrayBacked(Game.class,
            ls -> (message, overlay) -> { for (Game l : ls) l.onReceiveGameMessage(message, overlay); });

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(Component message, boolean overlay);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
