// Stand-in for Fabric Loader's ModContainer (stubs/): only what Architect calls.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** A loaded mod. */
public record ModContainer(ModMetadata getMetadata) {}
