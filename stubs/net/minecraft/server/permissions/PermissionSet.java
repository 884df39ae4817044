// Stand-in for Minecraft's PermissionSet (stubs/): only what Architect calls.
package net.minecraft.server.permissions;

/** The permissions a player holds. */
public interface PermissionSet {
    boolean hasPermission(Permission p);

    /** All command permissions up to an operator level. */
    static PermissionSet ofLevel(int level) {
        return p -> p instanceof Permission.HasCommandLevel h && level >= h.level();
    }
}
