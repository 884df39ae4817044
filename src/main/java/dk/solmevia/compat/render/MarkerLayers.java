/*
 * Supplies three render types for in-world highlight markers: translucent filled faces and
 * translucent lines that pass the depth test everywhere, and translucent lines that are
 * depth-tested normally. The pipelines and types sit in a nested holder class, so they are built,
 * and the two custom pipelines registered, only when an accessor first touches it. The vertex
 * helpers write what these types consume: position and colour for faces, plus a normal and line
 * width for lines.
 */
package dk.solmevia.compat.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** Render types for the in-world highlight layer. */
public final class MarkerLayers {
    /** Constant line width for x-ray markers. */
    public static final float XRAY_WIDTH = 0.6F;

    private MarkerLayers() {}

    /** Translucent filled faces drawn through blocks (depth test always passes). */
    public static RenderType fillXray() {
        return Types.FILL_XRAY;
    }

    /** Translucent lines drawn through blocks (depth test always passes). */
    public static RenderType linesXray() {
        return Types.LINES_XRAY;
    }

    /** Translucent lines depth-tested normally, with the view-offset Z layering transform. */
    public static RenderType lines() {
        return Types.LINES;
    }

    /** The window's appropriate line width. */
    public static float lineWidth() {
        // Queried from the window on every call rather than cached, so it tracks the window's
        // current state.
        return Minecraft.getInstance().getWindow().getAppropriateLineWidth();
    }

    /** Holder for the pipelines and render types, built on first use. */
    private static final class Types {
        /**
         * The fill variant still writes depth although it never tests against it; the lines
         * variant neither tests nor writes depth.
         */
        static final RenderPipeline FILL_XRAY_PIPELINE = xray(RenderPipelines.DEBUG_FILLED_SNIPPET, "pipeline/marker_fill_xray", true);
        static final RenderPipeline LINES_XRAY_PIPELINE = xray(RenderPipelines.LINES_SNIPPET, "pipeline/marker_lines_xray", false);
        /**
         * Normal lines reuse the stock translucent lines pipeline, so only the two x-ray pipelines
         * are registered by this class.
         */
        static final RenderPipeline LINES_PIPELINE = RenderPipelines.LINES_TRANSLUCENT;

        static final RenderType FILL_XRAY = RenderType.create(
                "architect_marker_fill_xray",
                RenderSetup.builder(FILL_XRAY_PIPELINE).sortOnUpload().createRenderSetup());
        static final RenderType LINES_XRAY = RenderType.create(
                "architect_marker_lines_xray",
                RenderSetup.builder(LINES_XRAY_PIPELINE).createRenderSetup());
        static final RenderType LINES = RenderType.create(
                "architect_marker_lines",
                RenderSetup.builder(LINES_PIPELINE)
                        .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                        .createRenderSetup());

        /**
         * Builds from the snippet under the architect namespace, adds translucent blending and an
         * always-passing depth compare, then registers the result. writeDepth only controls
         * whether drawn fragments update the depth buffer.
         */
        private static RenderPipeline xray(RenderPipeline.Snippet snippet, String path, boolean writeDepth) {
            RenderPipeline.Builder b = RenderPipeline.builder(snippet)
                    .withLocation(Identifier.fromNamespaceAndPath("architect", path));
            b.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));
            b.withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, writeDepth));
            return RenderPipelines.register(b.build());
        }
    }

    public static void colorVertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, int color) {
        vc.addVertex(pose, x, y, z).setColor(color);
    }

    public static void lineVertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
            int color, float nx, float ny, float nz, float width) {
        // Line vertices carry a normal and a width on top of colour; the normal is transformed
        // with the same pose as the position.
        vc.addVertex(pose, x, y, z).setColor(color).setNormal(pose, nx, ny, nz).setLineWidth(width);
    }
}
