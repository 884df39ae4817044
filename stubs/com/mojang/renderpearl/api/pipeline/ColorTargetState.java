// Stand-in for Minecraft's ColorTargetState (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.pipeline;

import org.jspecify.annotations.Nullable;

/** Color output settings: the blend function, null for opaque. */
public record ColorTargetState(@Nullable BlendFunction blendFunction) {}
