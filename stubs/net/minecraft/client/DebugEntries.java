// Stand-in for Minecraft's debug screen entry list (stubs/): only what Architect calls.
package net.minecraft.client;

/** Whether the debug overlay is shown. */
public class DebugEntries {
    private boolean overlayVisible;

    public boolean isOverlayVisible() { return overlayVisible; }
    public void setOverlayVisible(boolean v) { overlayVisible = v; }
}
