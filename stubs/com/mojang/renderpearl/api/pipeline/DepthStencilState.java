// Stand-in for Minecraft's DepthStencilState (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.pipeline;

/** Depth test and whether depth is written. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {}
