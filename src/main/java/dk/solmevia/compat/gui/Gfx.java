package dk.solmevia.compat.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/** GUI drawing helpers: the 2D pose, draw layers, tooltips and textures. */
public final class Gfx {
    private Gfx() {}

    /** Saves the 2D pose; pair every push with a {@link #pop}. */
    public static void push(GuiGraphicsExtractor g) {
        g.pose().pushMatrix();
    }

    /** Restores the pose saved by the matching {@link #push}. */
    public static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    /** Moves later drawing by (x, y) GUI pixels. */
    public static void translate(GuiGraphicsExtractor g, float x, float y) {
        g.pose().translate(x, y);
    }

    /** Scales later drawing by {@code s} on both axes. */
    public static void scale(GuiGraphicsExtractor g, float s) {
        g.pose().scale(s, s);
    }

    /** Starts a new draw layer, so what follows paints over everything drawn so far. */
    public static void nextLayer(GuiGraphicsExtractor g) {
        g.nextStratum();
    }

    /** Shows {@code text} as a hover tooltip at (x, y) for this frame. */
    public static void tooltip(GuiGraphicsExtractor g, Font font, Component text, int x, int y) {
        g.setTooltipForNextFrame(font, text, x, y);
    }

    /** Shows already wrapped lines as a hover tooltip at (x, y) for this frame. */
    public static void tooltip(GuiGraphicsExtractor g, Font font, List<FormattedCharSequence> lines, int x, int y) {
        g.setTooltipForNextFrame(font, lines, x, y);
    }

    /**
     * Draws the {@code regionW}×{@code regionH} region at (u, v) of a {@code texW}×{@code texH}
     * texture into the w×h rectangle at (x, y).
     */
    public static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, float u, float v, int w, int h,
            int regionW, int regionH, int texW, int texH) {
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, w, h, regionW, regionH, texW, texH);
    }

    /** A texture holding {@code img}, uploaded once, for {@code TextureManager.register}. */
    public static AbstractTexture texture(String label, NativeImage img) {
        return new DynamicTexture(() -> label, img);
    }
}
