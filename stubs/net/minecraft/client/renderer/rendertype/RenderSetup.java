// Stand-in for Minecraft's RenderSetup (stubs/): only what Architect calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

/** A pipeline plus per-type draw options. */
public record RenderSetup(RenderPipeline pipeline, boolean sortOnUpload, LayeringTransform layeringTransform) {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    /** Builds a setup; default: no sorting, no layering. */
    public static final class Builder {
        private final RenderPipeline pipeline;
        private boolean sortOnUpload;
        private LayeringTransform layering = LayeringTransform.NO_LAYERING;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public Builder setLayeringTransform(LayeringTransform layering) {
            this.layering = layering;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, sortOnUpload, layering);
        }
    }
}
