// Stand-in for Minecraft's RenderTarget (stubs/): only what Architect calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.TextureFormat;

import org.jspecify.annotations.Nullable;

/** A framebuffer with an RGBA color attachment of its size. */
public class RenderTarget {
    public final int width;
    public final int height;
    private final GpuTexture color;

    public RenderTarget(String label, int width, int height) {
        this.width = width;
        this.height = height;
        this.color = new GpuTexture(label + " / Color", TextureFormat.RGBA8, width, height);
    }

    public @Nullable GpuTexture getColorTexture() {
        return color;
    }
}
