// Stand-in for Minecraft's RenderSystem (stubs/): only what Architect calls.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.GpuDevice;

/** Access to the graphics device. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();

    private RenderSystem() {}

    public static GpuDevice getDevice() {
        return DEVICE;
    }
}
