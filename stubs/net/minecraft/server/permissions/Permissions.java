// Stand-in for Minecraft's Permissions (stubs/): only what Architect calls.
package net.minecraft.server.permissions;

/** The well-known permissions. */
public final class Permissions {
    private Permissions() {}

    public static final Permission COMMANDS_MODERATOR = new Permission.HasCommandLevel(1);
    public static final Permission COMMANDS_GAMEMASTER = new Permission.HasCommandLevel(2);
    public static final Permission COMMANDS_ADMIN = new Permission.HasCommandLevel(3);
    public static final Permission COMMANDS_OWNER = new Permission.HasCommandLevel(4);
}
