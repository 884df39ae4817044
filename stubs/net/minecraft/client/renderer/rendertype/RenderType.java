// Stand-in for Minecraft's RenderType (stubs/): only what Architect calls.
package net.minecraft.client.renderer.rendertype;

/** A named render setup that geometry is submitted with. */
public final class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() {
        return name;
    }

    public RenderSetup setup() {
        return setup;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
