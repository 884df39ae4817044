package dk.solmevia.compat.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronous readback of the main framebuffer's color attachment.
 */
public final class Readback {
    private static final Logger LOG = LoggerFactory.getLogger("Architect");

    private Readback() {}

    /**
     * A captured frame: the attachment's bytes, four per pixel, with its dimensions.
     */
    public record Frame(byte[] rgba, int width, int height) {}

    /**
     * Reads the main-target color attachment asynchronously: the device copy completes later, and
     * its handler maps the buffer, copies the bytes out and releases the buffer before delivering.
     * {@code done} receives null on any readback failure.
     *
     * @return false when unsupported (no color texture or not four bytes per pixel); {@code done}
     *         was never called
     */
    public static boolean readMain(Minecraft mc, Consumer<@Nullable Frame> done) {
        GpuTexture tex = mc.gameRenderer.mainRenderTarget().getColorTexture();
        // Bytes are copied as-is at four per pixel, so textures with any other block size are
        // refused.
        if (tex == null || tex.getFormat().blockSize() != 4) return false;

        int w = tex.getWidth(0);
        int h = tex.getHeight(0);
        // Long arithmetic avoids int overflow. For example, 3840 x 2160 x 4 = 33,177,600 bytes.
        long size = (long) w * h * 4L;
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        GpuBuffer buffer = createBuffer(size);
        // Runs later, once the device copy completes. w, h and size are captured now, so they
        // still match the buffer if the window resizes meanwhile.
        copy(encoder, tex, buffer, () -> {
            byte[] rgba = new byte[(int) size];
            boolean ok = false;
            // Mapped for reading only. The view is closed before the buffer itself.
            try (GpuBufferSlice.MappedView view = buffer.map(true, false)) {
                view.data().get(0, rgba);
                ok = true;
            } catch (RuntimeException e) {
                LOG.warn("Architect: screenshot readback failed", e);
            } finally {
                // The buffer is released on every path, success or failure, before done runs.
                buffer.close();
            }
            // done runs once for each accepted request, and receives null when mapping or copying
            // failed.
            done.accept(ok ? new Frame(rgba, w, h) : null);
        });
        return true;
    }

    private static GpuBuffer createBuffer(long size) {
        return RenderSystem.getDevice().createBuffer(() -> "Architect screenshot", 9, size);
    }

    private static void copy(CommandEncoder encoder, GpuTexture tex, GpuBuffer buffer, Runnable done) {
        // Copies mip level 0 into the buffer, starting at offset 0.
        encoder.copyTextureToBuffer(tex, buffer, 0L, done, 0);
    }
}
