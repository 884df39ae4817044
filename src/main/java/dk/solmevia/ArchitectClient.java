/*
 * Client entrypoint that loads the JSON config from the Fabric config directory, builds one shared
 * ArchitectSession, and passes that session to each feature's install call before it registers the
 * open key and the tick and stop hooks. The session sits in a static field, so openTerminal and
 * session() only see a live session after onInitializeClient has run. On each client tick the
 * session advances, ghost visibility is synced with placed builds every fifth tick, and open-key
 * presses are drained. Client shutdown closes the session.
 */
package dk.solmevia;

import dk.solmevia.account.AccountFeature;
import dk.solmevia.account.DevTokenRule;
import dk.solmevia.account.LoginPromptScreen;
import dk.solmevia.capture.Captures;
import dk.solmevia.compat.Client;
import dk.solmevia.compat.Keys;
import dk.solmevia.compat.McVersion;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.creative.CreativeBuilds;
import dk.solmevia.creative.CreativeSetup;
import dk.solmevia.creative.ProposalActions;
import dk.solmevia.feedback.FeedbackEvents;
import dk.solmevia.feedback.FeedbackFeature;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.ghost.progress.ProgressReader;
import dk.solmevia.i18n.Tr;
import dk.solmevia.library.SchematicLibraryFeature;
import dk.solmevia.limits.ModLimits;
import dk.solmevia.map.MapSidebar;
import dk.solmevia.markers.MarkerFeature;
import dk.solmevia.materials.MinecraftItems;
import dk.solmevia.net.Protocol;
import dk.solmevia.observe.ObserveFeature;
import dk.solmevia.permissions.PermissionsFeature;
import dk.solmevia.provider.ProviderFeature;
import dk.solmevia.settings.ByokLargeWarning;
import dk.solmevia.sharing.SharingFeature;
import dk.solmevia.state.ClientState;
import dk.solmevia.state.LiveAnchor;
import dk.solmevia.state.LiveState;
import dk.solmevia.state.LiveTarget;
import dk.solmevia.telemetry.ErrorReporter;
import dk.solmevia.telemetry.ErrorReportsFeature;
import dk.solmevia.ui.ArchitectScreen;
import dk.solmevia.ui.CrosshairUnderPanel;
import dk.solmevia.ui.HistoryScreen;
import dk.solmevia.ui.MaterialsSidebar;
import dk.solmevia.ui.NotificationToasts;
import dk.solmevia.ui.OpenKeyHint;
import dk.solmevia.ui.PanelResize;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.share.SharingUi;
import dk.solmevia.ui.tips.TipsFeature;
import dk.solmevia.update.UpdateNotice;
import dk.solmevia.world.WorldTools;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entrypoint: wires the session, its settings, and the input key.
 */
public class ArchitectClient implements ClientModInitializer {
    /**
     * Doubles as the logger name, the mod container id for the version lookup, and the namespace
     * of the key mapping.
     */
    public static final String MOD_ID = "architect";

    private static final Logger LOG = LoggerFactory.getLogger(MOD_ID);
    /**
     * Null until onInitializeClient assigns it; openTerminal, session() and the tick hook all read
     * it from here.
     */
    private static ArchitectSession session;

    /**
     * Ticks since the last ghost sync; it is reset to 0 on reaching 5, so it stays within 0 to 5.
     */
    private static int ghostSyncTicks;

    @Override
    public void onInitializeClient() {
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve("architect.json");
        ArchitectConfig config = ArchitectConfig.load(configFile);
        ModLimits.configure(config.videoMode, config.backendUrl);
        // Falls back to "unknown" when no mod container matches MOD_ID, and that string is then
        // sent in the hello message.
        String modVersion = FabricLoader.getInstance().getModContainer(MOD_ID)
            .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
        String mcVersion = McVersion.current();

        // Translatable strings resolve through the client's own language table.
        Tr.setResolver(I18n::get);

        // The dev token is sent only where DevTokenRule allows it.
        String token = DevTokenRule.tokenFor(config.backendUri(), config.token());
        // A missing token is only logged; startup carries on and the session can still sign in
        // through the account feature.
        if (token == null) {
            LOG.info("Architect: no dev token in {}; a hosted backend needs /login (ADR 0119)", configFile);
        }

        // The hello supplier reads session through the static field when it is called, so a call
        // made before this assignment finishes would see null. The last argument posts each
        // runnable onto the client thread through Minecraft.execute.
        session = new ArchitectSession(config.backendUri(),
            () -> Protocol.hello(modVersion, mcVersion, token,
                session.access().accessToken(), Minecraft.getInstance().options.languageCode),
            r -> Minecraft.getInstance().execute(r));
        UpdateNotice.install(session, modVersion, config.backendUri());
        session.setBackendUrl(config.backendUri().toString());
        // Hosted vs local is decided by the backend URI.
        session.setHostedBackend(!DevTokenRule.isLocal(config.backendUri()));
        AccountFeature.install(session, config, configFile, modVersion, mcVersion);
        // Every settings change is folded into the same config object and the whole file is
        // rewritten, so the other features saving through configFile share one file.
        session.initSettings(config.settings(), settings -> {
            // Persist changed settings to the config file.
            config.apply(settings);
            config.save(configFile);
        });
        // Each provider reads Minecraft.getInstance() when it is called, so every message samples
        // the game as it is at send time rather than at startup.
        session.setStateProvider(() -> LiveState.read(Minecraft.getInstance()));
        session.setTargetProvider(() -> LiveTarget.read(Minecraft.getInstance()));
        session.setAnchorProvider(() -> LiveAnchor.read(Minecraft.getInstance()));
        // The ghost's built progress rides the state message.
        session.setProgressProvider(() -> ProgressReader.forMessage(Minecraft.getInstance()));
        session.setItemLookup(MinecraftItems::lookup);
        // Returns null while no player exists, for example before a world is joined, so no world
        // context is attached then.
        session.setWorldProvider(() -> {
            Minecraft mc = Minecraft.getInstance();
            return mc.player == null ? null : ClientState.splitContext(Ghosts.context(mc));
        });
        NotificationToasts.install(session);
        NotificationToasts.installPreferences(session, config, configFile);
        // The screen open at that moment is passed in as the history screen's parent.
        session.setHistoryOpener(() -> Minecraft.getInstance().gui
            .setScreen(new HistoryScreen(session, Minecraft.getInstance().gui.screen())));
        // Reconnect whenever a world is joined.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> session.ensureConnected());
        WorldTools.register(session.tools());
        ProgressReader.register(session.tools());
        Ghosts.install(session, FabricLoader.getInstance().getGameDir());
        CreativeSetup.install(session, FabricLoader.getInstance().getGameDir());
        Captures.install(session);
        SchematicLibraryFeature.install(session, config);
        ChatFonts.install(session, config, configFile);
        MaterialsSidebar.install(session, config, configFile);
        MapSidebar.install(session);
        PanelResize.install(config, configFile);
        CrosshairUnderPanel.install();
        ProviderFeature.install(session, config, configFile,
            () -> Minecraft.getInstance().keyboardHandler.getClipboard());
        // The first callback replaces config.permissions and saves. The last supplier answers
        // whether any ghost versions exist: no manager gives false, and a RuntimeException while
        // reading versions gives true.
        PermissionsFeature.install(session, config.permissions, p -> {
            config.permissions = p;
            config.save(configFile);
        }, () -> {
            GhostManager g = Ghosts.manager();
            try {
                return g != null && !g.versions().isEmpty();
            } catch (RuntimeException e) {
                // Unreadable ghost state counts as having versions.
                return true;
            }
        });
        TipsFeature.install(session, config, configFile);
        ByokLargeWarning.install(session);
        MarkerFeature.install(session, config, configFile);
        ObserveFeature.install(session);
        SharingFeature.install(session, config, configFile);
        SharingUi.install(session);
        ProposalActions.install(session);
        FeedbackFeature.install(session, config, configFile);
        ErrorReportsFeature.install(session, config, configFile,
            // The Fabric Loader version, reported alongside errors.
            FabricLoader.getInstance().getModContainer("fabricloader")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse(""));
        // Feedback events are registered on the session's command set and sent through
        // sendFeedbackEvent.
        FeedbackEvents.install(session.commands(), session::sendFeedbackEvent);

        KeyMapping openKey = KeyMappingHelper.registerKeyMapping(
            Client.keyMapping("key.architect.open_terminal", 5, Keys.of(MOD_ID, "main")));
        OpenKeyHint.install(openKey, config, configFile, session);
        // Order inside the tick: the session ticks first, then the ghost sync, then key handling,
        // so a screen opened by a keypress appears after that tick's session work.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            session.tick();
            // Ghost visibility is synced every 5 ticks.
            if (++ghostSyncTicks >= 5) {
                ghostSyncTicks = 0;
                syncPlacedGhosts();
            }
            // The loop drains every queued press. Presses made while a screen is open are consumed
            // and dropped, not kept for later.
            while (openKey.consumeClick()) {
                if (client.gui.screen() == null) {
                    // Signed-out on a hosted backend the key leads to sign-in, otherwise to the terminal.
                    LoginPromptScreen.openTerminalOrLogin(client, session);
                }
            }
        });
        // Shutdown runs once, when the client stops, through the lifecycle event.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> session.shutdown());

        // Logs the raw backendUrl string from the config, not the parsed URI used elsewhere.
        LOG.info("Architect {} initialized (MC {}, backend {})", modVersion, mcVersion, config.backendUrl);
    }

    /** Turns ghost models on/off against where their builds are placed, and shows the
     * disabled hint once it is raised. */
    private static void syncPlacedGhosts() {
        // Both are fetched before the null check. A null CreativeBuilds only skips the placement
        // sync, and the disabled hint is still checked.
        GhostManager g = Ghosts.manager();
        CreativeBuilds cb = CreativeBuilds.get();
        if (g == null || Minecraft.getInstance().level == null) {
            return;
        }
        // Failures are logged at debug level and reported under "ghost" instead of propagating, so
        // the tick hook keeps running and the sync is tried again five ticks later.
        try {
            if (cb != null) {
                g.syncPlacedVisibility(cb::placedVersion);
            }
            // The system message is shown each time takeDisabledHint returns true.
            if (g.takeDisabledHint()) {
                session.showSystemMessage(Tr.of("architect.ghost.disabled_hint"));
            }
        } catch (RuntimeException e) {
            LOG.debug("Architect: ghost visibility sync failed", e);
            ErrorReporter.reportError("ghost", e);
        }
    }

    /** Opens the Architect terminal screen. */
    public static void openTerminal(Minecraft client) {
        // Uses the static session, which is still null if this is called before
        // onInitializeClient.
        client.gui.setScreen(new ArchitectScreen(session));
    }

    /**
     * Returns null before onInitializeClient has run.
     */
    public static ArchitectSession session() {
        return session;
    }
}
