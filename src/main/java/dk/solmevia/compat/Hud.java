package dk.solmevia.compat;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** HUD hooks: extra elements, the crosshair and the hide-GUI (F1) state. */
public final class Hud {
    private Hud() {}

    /** Adds an element drawn after every other HUD element, each frame. */
    public static void addLast(Identifier id, Consumer<GuiGraphicsExtractor> layer) {
        HudElementRegistry.addLast(id, (g, tick) -> layer.accept(g));
    }

    /** Draws the vanilla crosshair only while {@code show} is true; it is asked every frame. */
    public static void crosshairWhen(BooleanSupplier show) {
        HudElementRegistry.replaceElement(VanillaHudElements.CROSSHAIR, vanilla -> (g, tick) -> {
            if (show.getAsBoolean()) {
                vanilla.render(g, tick);
            }
        });
    }

    /** Whether the GUI is hidden (F1). */
    public static boolean hidden(Minecraft mc) {
        return mc.options.hideGui;
    }

    /** Hides or shows the GUI, as F1 does. */
    public static void setHidden(Minecraft mc, boolean hidden) {
        mc.options.hideGui = hidden;
    }
}
