// Stand-in for Fabric Loader's ModMetadata (stubs/): only what Architect calls.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;

import net.fabricmc.loader.api.Version;

/** A mod's id, name, version and dependencies. */
public record ModMetadata(String getId, String getName, Version getVersion, Collection<ModDependency> getDependencies) {}
