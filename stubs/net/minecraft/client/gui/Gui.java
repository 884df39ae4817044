// Stand-in for Minecraft's Gui (stubs/): only what Architect calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/** The client's open screen, its toasts and its HUD (the chat lines). */
public class Gui {
    public final Hud hud = new Hud();
    private final ToastManager toasts = new ToastManager();
    private @Nullable Screen screen;

    public @Nullable Screen screen() {
        return screen;
    }

    /**
     * Opens a screen (null closes the open one): the old screen gets {@link Screen#removed()} first,
     * the new one is sized to the window's GUI-scaled size and builds its widgets.
     */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null) {
            Window w = Minecraft.getInstance().getWindow();
            next.added();
            next.init(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        }
    }

    public ToastManager toastManager() {
        return toasts;
    }

    /** Advances the open screen by one game tick. */
    public void tick() {
        if (screen != null) screen.tick();
    }

}
