// Stand-in for Minecraft's BambooLeaves (stubs/): only what Architect calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** The bamboo leaves. */
public enum BambooLeaves implements StringRepresentable {
    NONE, SMALL, LARGE;

    @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    @Override public String toString() { return getSerializedName(); }
}
