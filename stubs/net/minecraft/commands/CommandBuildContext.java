// Stand-in for Minecraft's CommandBuildContext (stubs/): only what Architect calls.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** The registries command arguments may look up. */
public interface CommandBuildContext extends HolderLookup.Provider {
    CommandBuildContext BUILT_IN = new CommandBuildContext() {};
}
