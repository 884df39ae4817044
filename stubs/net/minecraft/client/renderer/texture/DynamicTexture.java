// Stand-in for Minecraft's DynamicTexture (stubs/): only what Architect calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture uploaded from an image in memory. */
public class DynamicTexture extends AbstractTexture {
    private final String label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label.get();
        this.pixels = pixels;
    }

    public String label() {
        return label;
    }

    @Override
    public void close() {
        pixels.close();
        super.close();
    }
}
