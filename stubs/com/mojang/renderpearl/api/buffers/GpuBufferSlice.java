// Stand-in for Minecraft's GpuBufferSlice (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

/** A range of a buffer. */
public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    /** Mapped buffer memory, valid until closed. */
    @FunctionalInterface
    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override
        default void close() {}
    }
}
