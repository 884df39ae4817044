package dk.solmevia.compat.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * In-world rendering hooked at the end of the main level pass.
 */
public final class WorldRender {
    /** True where in-world rendering exists; false elsewhere so callers branch rather than fail. */
    public static final boolean SUPPORTED = true;

    /**
     * Packed light with block and sky light both at maximum, so text ignores world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private WorldRender() {}

    /** Writes vertices for a render type. */
    @FunctionalInterface
    public interface Geometry {
        /**
         * Write only vertices whose layout matches the render type's format.
         */
        void draw(PoseStack.Pose pose, VertexConsumer vc);
    }

    /** The two primitives a pass may use. */
    public interface Canvas {
        /** Submits {@code data} drawn with {@code type}. */
        void geometry(PoseStack matrices, RenderType type, Geometry data);

        /** Full-bright text drawn see-through over world geometry. */
        void textSeeThrough(PoseStack matrices, String text, float x, float y, int color, int background);
    }

    /** A pass run at the end of the main level pass. */
    @FunctionalInterface
    public interface Pass {
        /** @param cameraPos camera position */
        void render(PoseStack matrices, Canvas canvas, Vec3 cameraPos, Quaternionf cameraOrientation);
    }

    /**
     * Registers {@code pass} at the end of the main level pass; the pass is skipped while the
     * camera is not initialized, and receives a {@link Canvas} over the frame's collector.
     */
    public static void afterMain(Pass pass) {
        // Each frame gets a new SubmitCanvas over that frame's collector, so a pass must not keep
        // a canvas.
        LevelRenderEvents.END_MAIN.register(ctx -> run(pass,
                ctx.levelState().cameraRenderState,
                ctx.poseStack(),
                new SubmitCanvas(ctx.submitNodeCollector())));
    }

    private static void run(Pass pass, CameraRenderState cam, PoseStack matrices, Canvas canvas) {
        // Before camera setup, position and orientation are not valid, so the pass produces no
        // draws.
        if (!cam.initialized) return;
        pass.render(matrices, canvas, cam.pos, cam.orientation);
    }

    /** Canvas over the frame's submit node collector. */
    private record SubmitCanvas(SubmitNodeCollector collector) implements Canvas {
        @Override
        public void geometry(PoseStack matrices, RenderType type, Geometry data) {
            // Geometry is submitted to the collector rather than drawn immediately.
            collector.submitCustomGeometry(matrices, type, data::draw);
        }

        @Override
        public void textSeeThrough(PoseStack matrices, String text, float x, float y, int color, int background) {
            // No drop shadow. SEE_THROUGH draws over blocks, and full-bright light keeps the text
            // readable in darkness.
            collector.submitText(
                    matrices, x, y, FormattedCharSequence.forward(text, Style.EMPTY), false, Font.DisplayMode.SEE_THROUGH, FULL_BRIGHT, color, background, 0);
        }
    }
}
