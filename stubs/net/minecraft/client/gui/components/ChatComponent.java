// Stand-in for Minecraft's ChatComponent (stubs/): only what Architect calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat lines of the HUD: each is kept in a list the launcher drains to print it. */
public class ChatComponent {
    private final List<Component> unread = new ArrayList<>();

    /** A line from the client itself (not signed, not from a server). */
    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }

    public synchronized void addMessage(Component message) {
        message = standin.host.Mixins.modify(this, "addMessage", message); // the mods' mixin handlers
        unread.add(message);
    }

    /** The lines added since the last call, oldest first; the list is emptied. */
    public synchronized List<Component> drainMessages() {
        List<Component> out = List.copyOf(unread);
        unread.clear();
        return out;
    }
}
