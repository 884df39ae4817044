// Stand-in for Minecraft's Toast (stubs/): only what Architect calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A notice shown in the top-right corner for a while. */
public interface Toast {
    Object NO_TOKEN = new Object();

    /** Toasts under one token are found and replaced together. */
    default Object getToken() {
        return NO_TOKEN;
    }

    /** How long the toast stays, in milliseconds. */
    long displayTime();

    int width();

    int height();

    /** Draws the toast with its top-left corner at {@code x, y}. */
    void extractRenderState(GuiGraphicsExtractor g, Font font, int x, int y);
}
