// Stand-in for Minecraft's RenderPipeline (stubs/): only what Architect calls.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A named draw configuration. Nothing is compiled or drawn, so only the name is kept. */
public final class RenderPipeline {
    private final Identifier location;

    private RenderPipeline(Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() {
        return location;
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) {
            if (s.location != null) b.location = s.location;
        }
        return b;
    }

    /** A partial configuration that builders start from. */
    public static final class Snippet {
        final @Nullable Identifier location;

        Snippet(@Nullable Identifier location) {
            this.location = location;
        }
    }

    /** Builds a pipeline; blending and depth settings are accepted and dropped. */
    public static final class Builder {
        private @Nullable Identifier location;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(location);
        }

        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("pipeline without location");
            return new RenderPipeline(location);
        }
    }
}
