// Stand-in for Minecraft's KeyboardHandler (stubs/): only what Architect calls.
package net.minecraft.client;

/** Keyboard state; the stand-in's clipboard is held in memory. */
public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
