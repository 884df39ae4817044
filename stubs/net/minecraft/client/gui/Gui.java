// Stand-in for Minecraft's Gui (stubs/): only what Architect calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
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

    /**
     * Collects one frame at the window's GUI-scaled size: unless the GUI is hidden (F1), the HUD
     * layers (as Fabric's HUD hook adds them) and the chat lines; then the open screen with its
     * tooltips, then the toasts. Print it with {@link GuiGraphicsExtractor#screenText()}.
     */
    public GuiGraphicsExtractor extractFrame(int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Window w = mc.getWindow();
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(w.getGuiScaledWidth(), w.getGuiScaledHeight());
        if (!mc.options.hideGui) {
            HudElementRegistry.renderAll(g, DeltaTracker.ONE);
            hud.getChat().extractRenderState(g, mc.font);
        }
        if (screen != null) {
            g.nextStratum();
            screen.extractRenderStateWithTooltipAndSubtitles(g, mouseX, mouseY, partialTick);
        }
        g.nextStratum();
        toasts.extractRenderState(g, mc.font);
        return g;
    }
}
