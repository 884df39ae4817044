// Stand-in for Minecraft's RegistryAccess (stubs/): only what Architect calls.
package net.minecraft.core;

/** The registries of a level or server. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {};
}
