// Stand-in for Minecraft's StringRepresentable (stubs/): only what Architect calls.
package net.minecraft.util;

/** A value with a lower-case name used in state strings and data files. */
public interface StringRepresentable {
    String getSerializedName();
}
