// Stand-in for Minecraft's FontDescription (stubs/): only what Architect calls.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a piece of text uses. */
public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font loaded from a resource id. */
    record Resource(Identifier id) implements FontDescription {}
}
