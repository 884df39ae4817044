// Stand-in for Minecraft's MultiPlayerGameMode (stubs/): only what Architect calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.GameType;

/** The local player's game mode as the client knows it. */
public class MultiPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;

    public GameType getPlayerMode() { return mode; }

    /** Sets the mode and the player's abilities to match. */
    public void setLocalMode(GameType mode, LocalPlayer player) {
        this.mode = mode;
        if (player != null) player.setGameMode(mode);
    }

    public void setLocalMode(GameType mode) { this.mode = mode; }
}
