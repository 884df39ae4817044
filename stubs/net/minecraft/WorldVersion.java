// Stand-in for Minecraft's WorldVersion (stubs/): only what Architect calls.
package net.minecraft;

/** The game version: its name and data version. */
public record WorldVersion(String id, String name, int dataVersion, boolean stable) {}
