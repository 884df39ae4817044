// Stand-in for Minecraft's RenderType (stubs/): only what Architect calls.
package net.minecraft.client.renderer.rendertype;

/** A named render setup that geometry is submitted with. */
public final class RenderType {
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
