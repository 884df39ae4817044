// Stand-in for Minecraft's CompareOp (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.pipeline;

/** Depth comparison. */
public enum CompareOp {
    ALWAYS_PASS
}
