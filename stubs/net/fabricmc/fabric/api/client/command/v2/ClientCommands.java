// Stand-in for Fabric API's ClientCommands (stubs/): only what Architect calls.
package net.fabricmc.fabric.api.client.command.v2;

import org.jspecify.annotations.Nullable;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.commands.CommandBuildContext;

/** Builders for client commands, and the dispatcher of the current session. */
public final class ClientCommands {
    private static volatile @Nullable CommandDispatcher<FabricClientCommandSource> active;

    private ClientCommands() {}

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<FabricClientCommandSource, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** The dispatcher in use while in a world, else null. */
    public static @Nullable CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() { return active; }

    public static void setActiveDispatcher(@Nullable CommandDispatcher<FabricClientCommandSource> d) { active = d; }

    /** Builds a fresh dispatcher, fires the registration event on it and makes it active (the host calls this on join). */
    public static CommandDispatcher<FabricClientCommandSource> newDispatcher() {
        CommandDispatcher<FabricClientCommandSource> d = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(d, CommandBuildContext.BUILT_IN);
        active = d;
        return d;
    }
}
