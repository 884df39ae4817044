// Stand-in for Minecraft's CompareOp (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.pipeline;

/** Depth comparison. */
public enum CompareOp {
    ALWAYS_PASS, LESS_THAN, LESS_THAN_OR_EQUAL, EQUAL, GREATER_THAN, NEVER_PASS
}
