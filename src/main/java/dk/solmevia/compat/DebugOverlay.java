/*
 * Reads and sets whether the debug overlay is visible, handing both directions straight to the
 * client's debugEntries state.
 */
package dk.solmevia.compat;

import net.minecraft.client.Minecraft;

/** Bridges the F3 overlay state across versions. */
public final class DebugOverlay {
    private DebugOverlay() {}

    public static boolean visible(Minecraft mc) {
        return mc.debugEntries.isOverlayVisible();
    }

    public static void setVisible(Minecraft mc, boolean visible) {
        mc.debugEntries.setOverlayVisible(visible);
    }
}
