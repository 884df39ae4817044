// Stand-in for Minecraft's Player (stubs/): only what Architect calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** A player: profile, inventory, abilities, game mode and operator level. */
public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private GameType gameMode = GameType.SURVIVAL;
    private int permissionLevel;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.id());
    }

    public GameProfile getGameProfile() { return profile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    /** Sets the game mode and the abilities that go with it. */
    public void setGameMode(GameType mode) {
        // Unlike Minecraft's ability update, flying is never switched on for spectators or off for
        // other modes, because these abilities have no flying flag.
        this.gameMode = mode;
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.mayBuild = !mode.isBlockPlacingRestricted();
    }

    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    public PermissionSet permissions() { return PermissionSet.ofLevel(permissionLevel); }
    @Override public Component getName() { return Component.literal(profile.name()); }
    public void displayClientMessage(Component message, boolean overlay) {}
}
