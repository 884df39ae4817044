// Stand-in for Minecraft's BlendFunction (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.pipeline;

/** How a drawn color mixes with the target, by name. */
public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
}
