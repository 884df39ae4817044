package dk.solmevia.sharing;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The local {@code /architect} client command. Its one subcommand, {@code open <code>}, asks the
 * sharing client for a preview of the build a chat line named.
 */
final class ShareCommand {

    static final String ROOT = "architect";
    static final String OPEN = "open";

    private ShareCommand() {
    }

    /**
     * The command chat lines send: {@code /architect open <code>}, always with the display form.
     */
    static String openCommand(String code) {
        // display throws IllegalArgumentException on a non-canonical code, so callers must pass a
        // normalized one.
        return "/" + ROOT + " " + OPEN + " " + ShareCodes.display(code);
    }

    static void register(
            CommandDispatcher<FabricClientCommandSource> dispatcher,
            Supplier<@Nullable SharingClient> client) {
        dispatcher.register(ClientCommands.literal(ROOT)
                .then(ClientCommands.literal(OPEN)
                        .then(ClientCommands.argument("code", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    // The supplier may return null. That case is reported as
                                    // DISABLED.
                                    SharingClient c = client.get();
                                    String code = StringArgumentType.getString(ctx, "code");
                                    var result = c == null ? SharingClient.Result.DISABLED : c.requestPreviewFromChat(code);
                                    switch (result) {
                                        case DISABLED -> ctx.getSource().sendError(
                                                Component.translatable("architect.share.disabled"));
                                        case INVALID -> ctx.getSource().sendError(
                                                Component.translatable("architect.share.bad_code"));
                                        // Any other result gets no message from the command
                                        // itself.
                                        default -> { }
                                    }
                                    // The command returns 1 for every outcome, including errors.
                                    return 1;
                                }))));
    }

    /**
     * Whether the {@code architect} root is present in the command tree.
     */
    static boolean registered(@Nullable CommandDispatcher<FabricClientCommandSource> dispatcher) {
        return dispatcher != null && dispatcher.getRoot().getChild(ROOT) != null;
    }
}
