// Stand-in for Minecraft's LayeringTransform (stubs/): only what Architect calls.
package net.minecraft.client.renderer.rendertype;

/** How a render type nudges depth to avoid z-fighting. */
public enum LayeringTransform {
    NO_LAYERING, VIEW_OFFSET_Z_LAYERING
}
