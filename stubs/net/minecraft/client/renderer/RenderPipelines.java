// Stand-in for Minecraft's RenderPipelines (stubs/): only what Architect calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The registered pipelines and the snippets pipelines start from. */
public final class RenderPipelines {
    private static final Map<Identifier, RenderPipeline> REGISTERED = new LinkedHashMap<>();

    /**
     * These snippets set only a location and translucent blending; in the game, pipeline snippets
     * also carry shaders, a vertex format and uniforms.
     */
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/debug_filled_box"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).buildSnippet();
    public static final RenderPipeline.Snippet LINES_SNIPPET = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/lines"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).buildSnippet();
    public static final RenderPipeline LINES_TRANSLUCENT = register(RenderPipeline.builder(LINES_SNIPPET)
            .withLocation(Identifier.withDefaultNamespace("pipeline/lines_translucent")).build());
    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).build());

    private RenderPipelines() {}

    /** Registers a pipeline under its location; a second one with the same location is refused. */
    public static synchronized RenderPipeline register(RenderPipeline pipeline) {
        if (REGISTERED.putIfAbsent(pipeline.getLocation(), pipeline) != null) {
            throw new IllegalArgumentException("pipeline already registered: " + pipeline.getLocation());
        }
        return pipeline;
    }
}
