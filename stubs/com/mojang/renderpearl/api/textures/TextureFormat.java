// Stand-in for Minecraft's TextureFormat (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.textures;

/** Pixel formats with their bytes per pixel. */
public enum TextureFormat {
    RGBA8(4), RED8(1), DEPTH32(4);

    private final int blockSize;

    TextureFormat(int blockSize) {
        this.blockSize = blockSize;
    }

    public int blockSize() {
        return blockSize;
    }
}
