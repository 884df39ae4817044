// Stand-in for Minecraft's GpuTexture (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.textures;

/** A texture of a given size and format; its contents are blank. */
public class GpuTexture implements AutoCloseable {
    private final String label;
    private final TextureFormat format;
    private final int width;
    private final int height;

    public GpuTexture(String label, TextureFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public TextureFormat getFormat() {
        return format;
    }

    /** Width of a mip level. */
    public int getWidth(int mipLevel) {
        return Math.max(1, width >> mipLevel);
    }

    public int getHeight(int mipLevel) {
        return Math.max(1, height >> mipLevel);
    }

    @Override
    public void close() {}
}
