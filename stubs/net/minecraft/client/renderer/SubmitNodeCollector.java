// Stand-in for Minecraft's SubmitNodeCollector (stubs/): only what Architect calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

/**
 * Collects a frame's world draws. Geometry callbacks run at once into a vertex counter; submitted
 * texts are kept as plain strings.
 */
public class SubmitNodeCollector {
    private final List<String> texts = new ArrayList<>();
    private int vertices;

    /** Writes vertices for a render type. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
        VertexConsumer.Counting counter = new VertexConsumer.Counting();
        renderer.render(poseStack.last(), counter);
        vertices += counter.vertices();
    }

    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        texts.add(FormattedCharSequence.plainText(text));
    }

    /** Texts submitted this frame. */
    public List<String> texts() {
        return List.copyOf(texts);
    }

    /** Vertices written this frame. */
    public int vertices() {
        return vertices;
    }
}
