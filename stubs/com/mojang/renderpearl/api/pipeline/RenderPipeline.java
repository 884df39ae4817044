// Stand-in for Minecraft's RenderPipeline (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A named draw configuration: blending and depth handling. Nothing is compiled. */
public final class RenderPipeline {
    private final Identifier location;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;

    private RenderPipeline(Identifier location, ColorTargetState color, DepthStencilState depth) {
        this.location = location;
        this.colorTargetState = color;
        this.depthStencilState = depth;
    }

    public Identifier getLocation() {
        return location;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    public DepthStencilState getDepthStencilState() {
        return depthStencilState;
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) {
            if (s.location != null) b.location = s.location;
            if (s.colorTargetState != null) b.colorTargetState = s.colorTargetState;
            if (s.depthStencilState != null) b.depthStencilState = s.depthStencilState;
        }
        return b;
    }

    /** A partial configuration that builders start from. */
    public static final class Snippet {
        final @Nullable Identifier location;
        final @Nullable ColorTargetState colorTargetState;
        final @Nullable DepthStencilState depthStencilState;

        public Snippet(@Nullable Identifier location, @Nullable ColorTargetState color, @Nullable DepthStencilState depth) {
            this.location = location;
            this.colorTargetState = color;
            this.depthStencilState = depth;
        }
    }

    /** Builds a pipeline; unset parts default to opaque, depth-tested and depth-writing. */
    public static final class Builder {
        private @Nullable Identifier location;
        private @Nullable ColorTargetState colorTargetState;
        private @Nullable DepthStencilState depthStencilState;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(location, colorTargetState, depthStencilState);
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("pipeline without location");
            return new RenderPipeline(location,
                    colorTargetState != null ? colorTargetState : new ColorTargetState(null),
                    depthStencilState != null ? depthStencilState : DepthStencilState.DEFAULT);
        }
    }
}
