// Stand-in for Minecraft's NativeImage (stubs/): only what Architect calls.
package com.mojang.blaze3d.platform;

/** An ARGB pixel buffer held on the heap. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    /** {@code useCalloc} is accepted and ignored: pixels always start transparent black. */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Writes an ARGB pixel. */
    public void setPixel(int x, int y, int argb) {
        check(x, y);
        pixels[y * width + x] = argb;
    }

    private void check(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
    }

    @Override
    public void close() {}
}
