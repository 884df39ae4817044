// Stand-in for Minecraft's Services (stubs/): only what Architect calls.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

/** The account services the client uses. */
public record Services(MinecraftSessionService sessionService) {}
