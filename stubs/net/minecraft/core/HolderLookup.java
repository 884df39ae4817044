// Stand-in for Minecraft's HolderLookup (stubs/): only what Architect calls.
package net.minecraft.core;

/** Lookup of registries, passed to save/load of block entities. */
public interface HolderLookup {
    /** All registries; the stand-in's are the built-in ones. */
    interface Provider {
        Provider BUILT_IN = new Provider() {};
    }
}
