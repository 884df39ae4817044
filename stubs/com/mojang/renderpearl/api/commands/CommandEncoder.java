// Stand-in for Minecraft's CommandEncoder (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.GpuTexture;

/** Records device commands; copies complete at once. */
public class CommandEncoder {
    /**
     * Copies a mip level of a texture into a buffer at {@code offset}, then runs {@code done}.
     * Texture contents are blank, so the copied range is zero-filled.
     */
    public void copyTextureToBuffer(GpuTexture texture, GpuBuffer buffer, long offset, Runnable done, int mipLevel) {
        long bytes = (long) texture.getWidth(mipLevel) * texture.getHeight(mipLevel) * texture.getFormat().blockSize();
        if (offset + bytes > buffer.size()) throw new IllegalArgumentException("buffer too small for copy");
        try (var view = buffer.map(false, true)) {
            var data = view.data();
            for (long i = offset; i < offset + bytes; i++) data.put((int) i, (byte) 0);
        }
        done.run();
    }
}
