// Stand-in for Minecraft's Permissions (stubs/): only what Architect calls.
package net.minecraft.server.permissions;

/** The well-known permissions. */
public final class Permissions {
    private Permissions() {}

    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel(2);
}
