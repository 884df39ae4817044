// Stand-in for Fabric API's VanillaHudElements (stubs/): only what Architect calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

/** Ids of the vanilla HUD layers. */
public final class VanillaHudElements {
    private VanillaHudElements() {}

    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");
    public static final Identifier DEBUG = Identifier.withDefaultNamespace("debug");
}
