// Stand-in for Minecraft's GameType (stubs/): only what Architect calls.
package net.minecraft.world.level;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

import net.minecraft.util.StringRepresentable;

/** The game modes. */
public enum GameType implements StringRepresentable {
    SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);

    private final int id;

    GameType(int id) { this.id = id; }

    public int getId() { return id; }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String getSerializedName() { return getName(); }
    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }

    public static GameType byId(int id) {
        for (GameType g : values()) if (g.id == id) return g;
        return SURVIVAL;
    }

    /**
     * An unknown name gives null here. The game's byName falls back to SURVIVAL instead.
     */
    public static @Nullable GameType byName(String name) {
        for (GameType g : values()) if (g.getName().equals(name)) return g;
        return null;
    }
}
