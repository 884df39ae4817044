package dk.solmevia.account;

import dk.solmevia.ArchitectSession;
import dk.solmevia.chat.ChatEntry;
import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.i18n.Tr;
import dk.solmevia.net.Protocol;
import dk.solmevia.provider.ApiKeyFile;
import dk.solmevia.provider.ProviderFeature;
import dk.solmevia.sharing.IdentityProof;
import dk.solmevia.sharing.SessionJoiner;
import dk.solmevia.sharing.ShareAccount;
import dk.solmevia.studio.StudioClient;
import dk.solmevia.studio.StudioScreen;
import dk.solmevia.tools.SafeText;
import dk.solmevia.ui.SettingsScreen;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires the accounts feature: it installs the {@link AccountManager} as the session's access
 * provider, sets up the optional share-service account, registers the account slash commands
 * and hands out the {@link StudioClient}.
 */
public final class AccountFeature {

    /** Same SLF4J channel {@link ArchitectSession} logs on. */
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /**
     * Process-wide state set once by install; both managers stay null when the backend URL has no
     * valid origin.
     */
    private static @Nullable AccountManager manager;
    private static @Nullable StudioClient studio;
    private static @Nullable AccountManager shareManager;
    /**
     * Set by the SIGN_IN_THEN_KEY route and cleared by continueAfterSignIn once the sign-in ends
     * either way.
     */
    private static boolean keyEntryAfterSignIn;
    private static @Nullable Screen keyEntryParent;

    private AccountFeature() {
    }

    /**
     * Install the accounts feature onto {@code session}, reading the backend origin from
     * {@code config}. The {@link AccountManager} becomes the session's access provider, its
     * state changes are forwarded to the session, and the {@code /login} {@code /logout}
     * {@code /studio} {@code /reconnect} {@code /report} commands are registered.
     */
    public static void install(ArchitectSession session, ArchitectConfig config, Path configFile,
                               String modVersion, String mcVersion) {
        String origin = IdentityProof.originOf(config.backendUrl);
        if (origin == null) {
            // Without a valid backend origin there is no account feature at all.
            LOG.warn("Architect: the backend URL is not a valid origin; accounts are off");
            return;
        }
        // Worker pool for the account requests. Daemon threads so they never block shutdown.
        Executor worker = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "architect-account");
            t.setDaemon(true);
            return t;
        });
        Minecraft mc = Minecraft.getInstance();
        AccountManager m = new AccountManager(
                origin,
                new AccountFile(configFile.resolveSibling(AccountFile.NAME)),
                new HttpDeviceApi(origin),
                SessionJoiner.live(),
                modVersion,
                mcVersion,
                // A pinned backend token means dev mode.
                DevTokenRule.tokenFor(config.backendUri(), config.token()) != null,
                worker,
                mc::execute,
                System::currentTimeMillis,
                Thread::sleep);
        manager = m;
        String shareOrigin = IdentityProof.originOf(config.shareServiceUrl);
        if (shareOrigin != null) {
            // The main account may be reused for sharing; otherwise the share service gets its own.
            shareManager = ShareAccounts.reuseMain(origin, m.devMode(), shareOrigin)
                    ? m
                    : new AccountManager(shareOrigin,
                            new AccountFile(configFile.resolveSibling("architect-share-account")),
                            new HttpDeviceApi(shareOrigin),
                            SessionJoiner.live(),
                            modVersion,
                            mcVersion,
                            false,
                            worker,
                            mc::execute,
                            System::currentTimeMillis,
                            Thread::sleep);
        }

        session.setAccessProvider(m);
        // The continuation listener runs on every state change but acts only while
        // keyEntryAfterSignIn is set.
        m.addListener(session::accountChanged);
        m.addListener(() -> continueAfterSignIn(session, m));
        session.setLoginOpener(() -> openCard(session, m));

        StudioClient s = new StudioClient(session,
                () -> openStudio(session),
                () -> Minecraft.getInstance().gui.screen() instanceof StudioScreen);
        studio = s;
        session.addTrafficObserver(s);
        ClientTickEvents.END_CLIENT_TICK.register(c -> s.tick());

        registerCommands(session, m);
        ClientLifecycleEvents.CLIENT_STOPPING.register(c -> {
            m.closeLoopback();
            AccountManager sm = shareManager;
            // A reused main manager is skipped here so its loopback is closed only once.
            if (sm != null && sm != m) {
                sm.closeLoopback();
            }
        });
    }

    /** The installed account manager, or {@code null} before install or when there is no origin. */
    public static @Nullable AccountManager manager() {
        return manager;
    }

    /** The share-service account manager, or {@code null} when there is none; may be the main one. */
    public static @Nullable AccountManager shareManager() {
        return shareManager;
    }

    /** The {@link ShareAccount} view over the share account — {@code null} when sharing is off. */
    public static @Nullable ShareAccount shareAccount() {
        AccountManager s = shareManager;
        return s == null ? null : ShareAccounts.of(s);
    }

    /**
     * True when, in dev mode, {@code /login} and {@code /logout} act on a separate share-service
     * account instead of the main one.
     */
    static boolean loginIsForSharing(AccountManager main) {
        // False outside dev mode, without a share service, or when sharing reuses the main
        // account.
        AccountManager s = shareManager;
        return main.devMode() && s != null && s != main;
    }

    /** Open the share service's sign-in card and start signing in. */
    public static void openShareCard(ArchitectSession session) {
        AccountManager s = shareManager;
        if (s == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // The sign-in card is put up before signIn starts, so it is already showing when the first
        // state change arrives.
        mc.gui.setScreen(AccountScreen.forSharing(mc.gui.screen(), session, s));
        s.signIn();
    }

    /** The installed studio client, or {@code null} before install. */
    public static @Nullable StudioClient studio() {
        return studio;
    }

    /**
     * Open the account card: while a sign-in is running, show its progress; otherwise ask the
     * user how to sign in first.
     */
    public static void openCard(ArchitectSession session, AccountManager m) {
        Minecraft mc = Minecraft.getInstance();
        // Only a running sign-in skips the choice card; signed-in and signed-out states both go
        // through it.
        if (m.state() == AccountManager.State.SIGNING_IN) {
            mc.gui.setScreen(new AccountScreen(mc.gui.screen(), session, m));
            return;
        }
        mc.gui.setScreen(new LoginChoiceScreen(mc.gui.screen(),
                choice -> choose(session, m, choice)));
    }

    /**
     * Act on the choice card; {@link LoginChoice#route} decides what the choice leads to.
     */
    static void choose(ArchitectSession session, AccountManager m, LoginChoice.Choice choice) {
        Minecraft mc = Minecraft.getInstance();
        // Open the next screen over the choice screen's parent, not over the choice screen itself.
        Screen base = mc.gui.screen() instanceof LoginChoiceScreen c ? c.parentScreen() : mc.gui.screen();
        switch (LoginChoice.route(choice, m.state())) {
            case SIGN_IN -> {
                mc.gui.setScreen(new AccountScreen(base, session, m));
                // Only the subscription choice passes true here; the key route below calls the
                // no-argument signIn.
                m.signIn(choice == LoginChoice.Choice.SUBSCRIPTION);
            }
            case SIGN_IN_THEN_KEY -> {
                // The flag and parent are stored before signIn so the listener already sees them
                // on the first state change.
                keyEntryAfterSignIn = true;
                keyEntryParent = base;
                mc.gui.setScreen(new AccountScreen(base, session, m));
                m.signIn();
            }
            case OPEN_KEY_ENTRY -> openKeyEntry(session, base);
            case SHOW_ACCOUNT -> {
                // Already signed in: a subscription choice switches the provider to the account.
                if (choice == LoginChoice.Choice.SUBSCRIPTION
                        && m.state() == AccountManager.State.SIGNED_IN) {
                    session.settingsService().run("provider", "account");
                }
                mc.gui.setScreen(new AccountScreen(base, session, m));
            }
            // Any other route leaves the choice screen open and does nothing.
            default -> {
            }
        }
    }

    /** Continue to key entry once the sign-in it chained into has finished. */
    private static void continueAfterSignIn(ArchitectSession session, AccountManager m) {
        if (!keyEntryAfterSignIn) {
            return;
        }
        // States other than SIGNED_IN and SIGNED_OUT keep the flag set and keep waiting;
        // keyEntryParent is not cleared and is overwritten by the next chained sign-in.
        if (m.state() == AccountManager.State.SIGNED_IN) {
            keyEntryAfterSignIn = false;
            openKeyEntry(session, keyEntryParent);
        } else if (m.state() == AccountManager.State.SIGNED_OUT) {
            keyEntryAfterSignIn = false;   // cancelled or failed
        }
    }

    /**
     * Open the settings screen for entering a key over {@code parent}.
     */
    static void openKeyEntry(ArchitectSession session, @Nullable Screen parent) {
        ProviderFeature f = ProviderFeature.installed();
        // An Anthropic key is already present: switch the provider setting to the own key.
        if (f != null && f.maskedKey(ApiKeyFile.Vendor.ANTHROPIC) != null) {
            session.settingsService().run("provider", "own-key");
        }
        Minecraft.getInstance().gui.setScreen(new SettingsScreen(parent, session));
    }

    /** Open the studio screen over the current one. A no-op before install. */
    public static void openStudio(ArchitectSession session) {
        StudioClient s = studio;
        if (s != null) {
            Minecraft mc = Minecraft.getInstance();
            mc.gui.setScreen(new StudioScreen(mc.gui.screen(), session, s));
        }
    }

    private static void registerCommands(ArchitectSession session, AccountManager m) {
        SlashCommands c = session.commands();
        c.register("login", (ctx, args) -> {
            // This check comes before the plain dev-mode one, since loginIsForSharing already
            // implies dev mode and would otherwise be shadowed by the dev message.
            if (loginIsForSharing(m)) {
                // In dev mode, sign in to the share service instead.
                ctx.showSystemMessage(Tr.of("architect.account.dev_sharing"));
                openShareCard(session);
                return;
            }
            if (m.devMode()) {
                ctx.showSystemMessage(Tr.of("architect.account.dev"));
                return;
            }
            session.openLogin();
        });
        c.register("logout", (ctx, args) -> {
            AccountManager share = shareManager;
            // In dev mode, sign out of the separate share-service account.
            if (loginIsForSharing(m) && share != null) {
                if (share.state() == AccountManager.State.SIGNED_IN) {
                    share.signOut();
                    ctx.showSystemMessage(Tr.of("architect.account.signed_out_done"));
                } else {
                    ctx.showSystemMessage(Tr.of("architect.account.not_signed_in"));
                }
                return;
            }
            // In dev mode without a separate share account, the main account is never signed out
            // by this command.
            if (m.devMode()) {
                ctx.showSystemMessage(Tr.of("architect.account.dev"));
            } else if (m.state() == AccountManager.State.SIGNED_IN) {
                m.signOut();
                ctx.showSystemMessage(Tr.of("architect.account.signed_out_done"));
            } else {
                ctx.showSystemMessage(Tr.of("architect.account.not_signed_in"));
            }
        });
        c.register("studio", (ctx, args) -> openStudio(session));
        c.register("reconnect", (ctx, args) -> {
            // Reconnecting is offered only after this session has been replaced; otherwise the
            // user is told it is not needed.
            if (session.replaced()) {
                session.reconnect();
            } else {
                ctx.showSystemMessage(Tr.of("architect.account.reconnect_not_needed"));
            }
        });
        c.register("report", (ctx, args) -> report(session, ctx, args),
                SlashCommands.ArgSpec.free("[reason]"));
    }

    /**
     * {@code /report} — report the latest assistant reply that has a message id, with the
     * optional reason cleaned and cut to 200 characters.
     */
    static void report(ArchitectSession session, CommandContext ctx, String args) {
        String id = null;
        List<ChatEntry> entries = session.conversation().entries();
        // Walks from newest to oldest and stops at the first assistant entry carrying a message
        // id, so earlier replies are never reported.
        for (int i = entries.size() - 1; i >= 0 && id == null; i--) {
            ChatEntry e = entries.get(i);
            if (e.role() == ChatEntry.Role.ASSISTANT && e.messageId() != null) {
                id = e.messageId();
            }
        }
        if (id == null) {
            ctx.showSystemMessage(Tr.of("architect.report.none"));
        } else if (!reportReply(session, id, args == null ? null : SafeText.clean(args, 200),
                ReportCategory.OTHER)) {
            // A failed send is reported as not connected, so no retry happens here.
            ctx.showSystemMessage(Tr.of("architect.error.not_connected"));
        }
    }

    /**
     * Send a report frame for {@code messageId}, built by {@link Protocol}. Returns whether the
     * frame went out.
     */
    public static boolean reportReply(ArchitectSession session, String messageId,
                                      @Nullable String reason, ReportCategory category) {
        return session.sendFrame(
                Protocol.reportReply(messageId, reason, category.wire()));
    }
}
