// Stand-in for Minecraft's ChatComponent (stubs/): only what Architect calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The chat lines of the HUD. Lines show bottom-left for 10 seconds after arriving; each is also
 * kept in a list the launcher drains to print it.
 */
public class ChatComponent {
    private static final long SHOW_MS = 10_000L;
    private static final int WIDTH = 320;

    private record Line(Component text, long at) {}

    private final List<Line> lines = new ArrayList<>();
    private final List<Component> unread = new ArrayList<>();

    /** A line from the client itself (not signed, not from a server). */
    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }

    public synchronized void addMessage(Component message) {
        message = standin.host.Mixins.modify(this, "addMessage", message); // the mods' mixin handlers
        lines.add(new Line(message, System.currentTimeMillis()));
        if (lines.size() > 100) lines.remove(0);
        unread.add(message);
    }

    /** The lines added since the last call, oldest first; the list is emptied. */
    public synchronized List<Component> drainMessages() {
        List<Component> out = List.copyOf(unread);
        unread.clear();
        return out;
    }

    public synchronized void clearMessages() {
        lines.clear();
    }

    /** Draws the recent lines, newest at the bottom. */
    public void extractRenderState(GuiGraphicsExtractor g, Font font) {
        long now = System.currentTimeMillis();
        List<FormattedCharSequence> shown = new ArrayList<>();
        synchronized (this) {
            for (Line l : lines) if (now - l.at() < SHOW_MS) shown.addAll(font.split(l.text(), WIDTH));
        }
        int y = g.guiHeight() - 40 - shown.size() * font.lineHeight;
        for (FormattedCharSequence s : shown) {
            g.text(font, s, 4, y, 0xFFFFFFFF, true);
            y += font.lineHeight;
        }
    }
}
