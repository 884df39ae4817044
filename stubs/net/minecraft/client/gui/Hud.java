// Stand-in for Minecraft's in-game HUD (stubs/): only what Architect calls.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

/** The in-game overlay; Architect reaches only its chat. */
public class Hud {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return chat;
    }
}
