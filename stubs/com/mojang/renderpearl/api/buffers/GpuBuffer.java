// Stand-in for Minecraft's GpuBuffer (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

/** A device buffer, held on the heap. */
public class GpuBuffer implements AutoCloseable {

    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.data = ByteBuffer.allocate(Math.toIntExact(size));
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return data.capacity();
    }

    /** Maps the whole buffer; close the view when done. */
    public GpuBufferSlice.MappedView map(boolean read, boolean write) {
        if (closed) throw new IllegalStateException("buffer closed");
        ByteBuffer view = data.duplicate();
        return () -> view;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
