package dk.solmevia.compat;

import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.player.Player;

/** Permission checks. */
public final class Ops {
    private Ops() {}

    /** Whether the player holds gamemaster-level command permissions. */
    public static boolean isGamemaster(Player player) {
        // Only the gamemaster command permission counts. A player without it gets false.
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }
}
