/*
 * Builds one SharingClient and one ShareChat at install and keeps them, with the config, in static
 * volatile fields that the static accessors read. Install resolves the share service origin,
 * starts a single worker thread and gives the client lambdas that read the session, the account
 * and the running game, while results run on the game thread through Minecraft's executor. A
 * traffic observer forwards every server frame and tool result to the client, and a tick handler
 * drives live-share work. enabled() reads the config on each call, so setEnabled takes effect at
 * once and can register the share command late.
 */
package dk.solmevia.sharing;

import com.mojang.brigadier.CommandDispatcher;

import dk.solmevia.ArchitectSession;
import dk.solmevia.account.AccountFeature;
import dk.solmevia.compat.ChatEvents;
import dk.solmevia.compat.Keys;
import dk.solmevia.compat.McVersion;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.net.ServerMessage;

import java.nio.file.Path;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Wires community sharing into the running client. */
public final class SharingFeature {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /**
     * Written by install and read by the static accessors; all three stay null until install runs.
     */
    private static volatile @Nullable ArchitectConfig config;
    private static volatile @Nullable SharingClient client;
    private static volatile @Nullable ShareChat chat;

    private SharingFeature() {}

    /** Installs listeners once for the client's lifetime; enablement is a config switch. */
    public static void install(ArchitectSession session, ArchitectConfig cfg) {
        install(session, cfg, null);
    }

    /**
     * @param configFile the config JSON's path; live shares persist beside it.
     *                   Null keeps them memory-only.
     */
    public static void install(ArchitectSession session, ArchitectConfig cfg,
                               @Nullable Path configFile) {
        config = cfg;

        // hosted stays null when the URL has no valid https origin; the supplier then yields null,
        // and the client reports each share service call as unavailable.
        HostedShares hosted = null;
        String origin = IdentityProof.originOf(cfg.shareServiceUrl);
        if (origin != null) {
            hosted = HostedShares.http(origin, McVersion.current());
        } else {
            LOG.warn("Architect: shareServiceUrl is not a valid https origin; "
                    + "sharing can't reach the share service");
        }
        // A final copy so the supplier lambda below can capture it.
        HostedShares service = hosted;

        // One daemon thread runs share service calls in submission order and does not keep the JVM
        // alive at exit.
        Executor worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "architect-share");
            t.setDaemon(true);
            return t;
        });

        // Live shares persist in architect-live-shares.json beside the config file, or only in
        // memory when no config path was given.
        SharingClient c = new SharingClient(
                SharingFeature::enabled,
                session::sendFrame,
                session::isConnected,
                new LivePlace(),
                () -> service,
                SharingFeature::account,
                worker,
                r -> Minecraft.getInstance().execute(r),
                new LiveGame(),
                configFile == null ? null : configFile.resolveSibling("architect-live-shares.json"));
        client = c;
        chat = new ShareChat(SharingFeature::enabled, SharingFeature::sendChat,
                System::currentTimeMillis);

        session.addTrafficObserver(new ArchitectSession.TrafficObserver() {
            @Override
            public void onFrame(ServerMessage message) {
                c.onFrame(message);
            }

            @Override
            public void onToolResult(ServerMessage.ToolCall call, String resultFrame) {
                // Only the tool's name is passed on; the client itself filters for update_ghost.
                c.onToolResult(call.name(), resultFrame);
            }
        });

        /* Live-share work runs every 20 client ticks while a world is loaded. */
        int[] ticks = {0};
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // The null check short-circuits before the increment, so the counter only advances
            // while a level is loaded; tick then runs on the 20th, 40th and later loaded ticks.
            if (mc.level == null || ++ticks[0] % 20 != 0) return;
            // Catching here keeps a failing live tick from escaping into the tick event.
            try {
                c.tick();
            } catch (RuntimeException e) {
                LOG.warn("Architect: live share tick failed", e);
            }
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Only registers if sharing is enabled when the event fires; setEnabled covers
            // switching it on later.
            if (enabled()) ShareCommand.register(dispatcher, SharingFeature::client);
        });
    }

    /** The signed-in share account, or {@link ShareAccount#NONE}. */
    static ShareAccount account() {
        ShareAccount a = AccountFeature.shareAccount();
        // Substitutes NONE so the client never gets a null account.
        return a == null ? ShareAccount.NONE : a;
    }

    public static boolean enabled() {
        ArchitectConfig c = config;
        return c != null && c.sharingEnabled;
    }

    /** Turns sharing on or off; registers the share command if it is enabled and missing. */
    public static void setEnabled(boolean on) {
        ArchitectConfig c = config;
        if (c == null) return;
        c.sharingEnabled = on;
        CommandDispatcher<FabricClientCommandSource> dispatcher =
                ClientCommands.getActiveDispatcher();
        // The registered check keeps repeated toggles from adding the command twice; with no
        // active dispatcher nothing is registered here and the registration callback handles it.
        if (enabled() && dispatcher != null && !ShareCommand.registered(dispatcher)) {
            ShareCommand.register(dispatcher, SharingFeature::client);
        }
    }

    /** The client, once installed; null before then. */
    public static @Nullable SharingClient client() {
        return client;
    }

    /** Posts share codes to chat; null before install. */
    public static @Nullable ShareChat chatPoster() {
        return chat;
    }

    /**
     * Makes share codes in a chat line clickable, when sharing is enabled and its
     * command is registered.
     */
    public static Component decorateChatLine(Component line) {
        try {
            // Links run the share command, so without it registered the line is returned
            // unchanged.
            if (!enabled() || !ShareCommand.registered(ClientCommands.getActiveDispatcher())) {
                return line;
            }
            return ChatDecorator.decorate(line,
                    code -> ChatEvents.runCommand(ShareCommand.openCommand(code)),
                    Component.translatable("architect.share.chat.hover"));
        } catch (RuntimeException e) {
            LOG.warn("Architect: could not decorate a chat line", e);
            return line;
        }
    }

    /** Sends a chat message as the player; false when that is not possible. */
    private static boolean sendChat(String text) {
        Minecraft mc = Minecraft.getInstance();
        // Sending needs the game thread, a player and a connection; false tells ShareChat the post
        // did not happen.
        if (!mc.isSameThread() || mc.player == null || mc.getConnection() == null) return false;
        mc.player.connection.sendChat(text);
        return true;
    }

    /** The game side a live share needs: the clock and the build handles. */
    private static final class LiveGame implements LiveShares.Host {
        @Override public long now() { return System.currentTimeMillis(); }

        /**
         * A ghost counts as here only with a ghost manager, a loaded level and a build summary for
         * that id.
         */
        @Override public boolean ghostHere(String id) {
            GhostManager g = Ghosts.manager();
            return g != null && Minecraft.getInstance().level != null
                    && g.buildSummary(id) != null;
        }

        @Override public @Nullable String lineageKey(String id) {
            GhostManager g = Ghosts.manager();
            // Null without a ghost manager; otherwise the build key is reduced through
            // LiveShares.lineageKey.
            return g == null ? null : LiveShares.lineageKey(g.buildKey(id));
        }
    }

    /** The player's place, read from the running game. */
    private static final class LivePlace implements SharingClient.Place {
        @Override public @Nullable String dimension() {
            Minecraft mc = Minecraft.getInstance();
            // Null with no world, matching the Place contract that makes preview return
            // NO_LOCATION.
            return mc.level == null ? null : Keys.id(mc.level.dimension()).toString();
        }

        @Override public String serverHash() {
            return ServerHash.current(Minecraft.getInstance());
        }
    }
}
