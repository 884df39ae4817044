package dk.solmevia.compat;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/** Click and hover events for chat lines. */
public final class ChatEvents {
    private ChatEvents() {}

    /** Clicking runs {@code command} (with its leading slash) as if the player typed it. */
    public static ClickEvent runCommand(String command) {
        return new ClickEvent.RunCommand(command);
    }

    /** Hovering shows {@code text}. */
    public static HoverEvent showText(Component text) {
        return new HoverEvent.ShowText(text);
    }
}
