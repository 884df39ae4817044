// Stand-in for Minecraft's ChatScreen (stubs/): only what Architect calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input screen, opened with some initial text. */
public class ChatScreen extends Screen {
    protected final String initial;

    public ChatScreen(String initial) {
        super(Component.translatableWithFallback("chat_screen.title", "Chat screen"));
        this.initial = initial;
    }
}
