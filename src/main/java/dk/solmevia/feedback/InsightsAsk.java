package dk.solmevia.feedback;

import dk.solmevia.ArchitectSession;
import dk.solmevia.ui.ArchitectScreen;
import dk.solmevia.ui.InsightsAskScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * tick watcher for the pending conversation-sharing question: once the session is idle and the
 * architect screen is open, it marks the question handled and opens [InsightsAskScreen]
 */
public final class InsightsAsk {
    private InsightsAsk() {
    }

    public static void install(ArchitectSession session) {
        // Runs every client tick and returns at once while no question is pending.
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick(session, client));
    }

    private static void tick(ArchitectSession session, Minecraft client) {
        if (!session.askShareConversationsPending()) return;
        if (session.isBusy()) return; // wait until the session is idle
        // only ask from the architect screen; otherwise leave it pending
        if (!(client.gui.screen() instanceof ArchitectScreen card)) return;
        // Marked done before the screen opens, so the next tick doesn't open it again.
        session.askShareConversationsDone();
        client.gui.setScreen(new InsightsAskScreen(session, card));
    }
}
