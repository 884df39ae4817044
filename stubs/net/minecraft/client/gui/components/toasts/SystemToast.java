// Stand-in for Minecraft's SystemToast (stubs/): only what Architect calls.
package net.minecraft.client.gui.components.toasts;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/** A toast with a title and an optional message wrapped to 200 px. */
public class SystemToast implements Toast {
    private static final int TEXT_WIDTH = 200;

    private final SystemToastId id;
    private final Component title;
    private final @Nullable Component message;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** A toast identity with its display time; compared by identity. */
    public static final class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }

        public SystemToastId() {
            this(5000L);
        }
    }

    /** Hides the toast shown under {@code id}, if any. */
    public static void forceHide(ToastManager manager, SystemToastId id) {
        manager.hide(SystemToast.class, id);
    }

    public Component title() {
        return title;
    }

    public @Nullable Component message() {
        return message;
    }

    @Override
    public Object getToken() {
        return id;
    }

    @Override
    public long displayTime() {
        return id.displayTime;
    }

    private List<FormattedCharSequence> lines(Font font) {
        return message == null ? List.of() : font.split(message, TEXT_WIDTH);
    }

    /**
     * This is always 200 + 20 = 220 px, where the game's toast sizes itself to its title and
     * message lines.
     */
    @Override
    public int width() {
        return TEXT_WIDTH + 20;
    }

    @Override
    public int height() {
        // A toast with only a title is 14 + 0 + 6 = 20 px here, where the game keeps room for at
        // least one message line.
        return 14 + 12 * lines(Minecraft.getInstance().font).size() + 6;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, int x, int y) {
        g.fill(x, y, x + width(), y + height(), 0xFF202020);
        g.text(font, title, x + 10, y + 7, 0xFFFFFF00, false);
        int ly = y + 19;
        for (FormattedCharSequence line : lines(font)) {
            g.text(font, line, x + 10, ly, 0xFFFFFFFF, false);
            ly += 12;
        }
    }

    @Override
    public String toString() {
        return message == null ? title.getString() : title.getString() + ": " + message.getString();
    }
}
