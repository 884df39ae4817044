// Stand-in for Minecraft's GameRenderer (stubs/): only what Architect calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

/** Owner of the main framebuffer, sized like the window. */
public class GameRenderer {
    private final Window window;
    private RenderTarget main;

    public GameRenderer(Window window) {
        this.window = window;
        this.main = new RenderTarget("Main", window.getWidth(), window.getHeight());
    }

    /** The main framebuffer; remade when the window size changed. Its pixels are blank. */
    public RenderTarget mainRenderTarget() {
        if (main.width != window.getWidth() || main.height != window.getHeight()) {
            main = new RenderTarget("Main", window.getWidth(), window.getHeight());
        }
        return main;
    }
}
