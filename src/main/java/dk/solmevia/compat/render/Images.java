/*
 * Writes one pixel of a NativeImage, passing the colour value unchanged to setPixel.
 */
package dk.solmevia.compat.render;

import com.mojang.blaze3d.platform.NativeImage;

/** NativeImage pixel writes. */
public final class Images {
    private Images() {}

    public static void setArgb(NativeImage img, int x, int y, int argb) {
        img.setPixel(x, y, argb);
    }
}
