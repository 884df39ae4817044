// Stand-in for Minecraft's Window (stubs/): only what Architect calls.
package com.mojang.blaze3d.platform;

/** The game window: a framebuffer size in pixels and an integer GUI scale. */
public class Window {
    private int width = 1280;
    private int height = 720;
    private final int guiScale = 2;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Resizes the framebuffer (the launcher's terminal size, say). */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return Math.max(1, (int) Math.ceil(width / (double) guiScale));
    }

    public int getGuiScaledHeight() {
        return Math.max(1, (int) Math.ceil(height / (double) guiScale));
    }

    /** Line width in pixels for world lines, growing with the window height. */
    public float getAppropriateLineWidth() {
        return Math.max(2.5F, height / 1080.0F * 2.5F);
    }
}
