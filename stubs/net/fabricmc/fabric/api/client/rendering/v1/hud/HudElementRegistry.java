// Stand-in for Fabric API's HudElementRegistry (stubs/): only what Architect calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The ordered HUD layers; the host draws them with {@link #renderAll}. Vanilla layers draw nothing in the stand-in. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        // Only four vanilla layers are seeded here, while Fabric API's registry holds many more
        // vanilla layers, such as the health and food bars, the boss bar and the scoreboard.
        for (Identifier id : List.of(VanillaHudElements.HOTBAR, VanillaHudElements.CROSSHAIR, VanillaHudElements.CHAT, VanillaHudElements.DEBUG)) {
            ELEMENTS.put(id, (g, t) -> {});
        }
    }

    private HudElementRegistry() {}

    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element already registered: " + id);
        ELEMENTS.put(id, element);
    }

    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement old = ELEMENTS.get(id);
        if (old == null) throw new IllegalArgumentException("No HUD element " + id);
        ELEMENTS.put(id, replacer.apply(old));
    }

    public static synchronized List<Identifier> ids() { return new ArrayList<>(ELEMENTS.keySet()); }

    /** Draws every layer in order. */
    public static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker tick) {
        List<HudElement> list;
        synchronized (HudElementRegistry.class) {
            list = new ArrayList<>(ELEMENTS.values());
        }
        for (HudElement e : list) e.render(graphics, tick);
    }
}
