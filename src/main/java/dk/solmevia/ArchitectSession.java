package dk.solmevia;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.Blaze3D;

import dk.solmevia.account.AccountTexts;
import dk.solmevia.account.GrantNotice;
import dk.solmevia.ask.AskPlayer;
import dk.solmevia.ask.Question;
import dk.solmevia.capture.MessageAttachments;
import dk.solmevia.chat.ChatEntry;
import dk.solmevia.chat.ChatMode;
import dk.solmevia.chat.Conversation;
import dk.solmevia.chat.InputBuffer;
import dk.solmevia.chat.InputHistory;
import dk.solmevia.chat.ReplyProgress;
import dk.solmevia.commands.BackendCommands;
import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.ListCommandsTool;
import dk.solmevia.commands.MemoryCommands;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.feedback.FeedbackPopup;
import dk.solmevia.i18n.Tr;
import dk.solmevia.map.MapMarks;
import dk.solmevia.materials.Materials;
import dk.solmevia.net.AccessProvider;
import dk.solmevia.net.BackendConnection;
import dk.solmevia.net.Connection;
import dk.solmevia.net.ConnectionStatus;
import dk.solmevia.net.Protocol;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.notify.Notifier;
import dk.solmevia.provider.ApiKeyFile;
import dk.solmevia.settings.Settings;
import dk.solmevia.settings.SettingsCommands;
import dk.solmevia.settings.SettingsService;
import dk.solmevia.state.ClientState;
import dk.solmevia.state.CrosshairTarget;
import dk.solmevia.state.SendAnchor;
import dk.solmevia.telemetry.ErrorReporter;
import dk.solmevia.tools.ToolRegistry;
import dk.solmevia.ui.HistoryText;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ties together the backend connection, the conversations, the input history and the slash
 * commands. The screen and the chat HUD are just views over {@link #conversation()}; the
 * title-bar editor and the HUD input strip both drive {@link #input()} and {@link #history()}.
 *
 * <p>Input is centralised here: every submitted line first goes through the slash-command
 * registry; one that isn't a known command is a natural-language request, historied and sent
 * to the backend. The title-bar editor and the HUD input strip both feed this one pipeline.
 */
public final class ArchitectSession implements BackendConnection.Listener, CommandContext, SettingsCommands.Host,
        BackendCommands.Host, MemoryCommands.Host {

    /** Hard cap on a single message. */
    public static final int MAX_INPUT_LENGTH = 4000;

    /** What {@link #submit(String)} did with the line. */
    public enum SubmitResult { EMPTY, SENT, COMMAND, BUSY, NOT_CONNECTED, ANSWERED, PICK_OPTION }

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /**
     * Builds a connection to the backend around a listener; called anew for every connection
     * the session opens.
     */
    private final Function<BackendConnection.Listener, Connection> connectionFactory;
    private final Conversation conversation = new Conversation();
    private final Conversation engineerConversation = new Conversation();
    private ChatMode chatMode = ChatMode.BUILDER;
    private boolean engineerOffered;
    /**
     * Keeps the last 100 submitted lines.
     */
    private final InputHistory history = new InputHistory(100);
    private final InputBuffer input = new InputBuffer(MAX_INPUT_LENGTH);
    private final SlashCommands commands = SlashCommands.withDefaults();
    /** Hook for the terminal's inline prompts: consume a submitted line or pass it on. */
    private Predicate<String> inputInterceptor = text -> false;
    private final ToolRegistry tools = new ToolRegistry();
    /**
     * Field initialisers run in textual order, so conversation already exists when the ask tool is
     * built around it.
     */
    private final AskPlayer ask = new AskPlayer(conversation);
    /**
     * commands is initialised above, so the service receives the finished registry. this escapes
     * before the constructor has run, which the service must tolerate.
     */
    private final SettingsService settingsService = new SettingsService(commands, this);
    /** Where a fetched material list is shown - the session default, or the screen's table. */
    private Consumer<ServerMessage.MaterialsInfo> materialsSink = this::showMaterials;
    /**
     * Build clears and restores that could not be sent yet, per build; flushed when the
     * session of the world they were queued for is resumed.
     */
    private final Map<String, PendingChange> pendingClearBuilds = new LinkedHashMap<>();
    /** The world the queued builds belong to; a different one empties the queue. */
    private @Nullable String pendingClearWorld;
    private @Nullable Connection connection;

    /** A queued build change: a clear (optionally for a key) or a restore. */
    private record PendingChange(boolean clear, @Nullable String key) {
        String frame(String buildId) {
            return clear ? Protocol.clearBuild(buildId, key) : Protocol.restoreBuild(buildId);
        }
    }
    private AccessProvider access = AccessProvider.NONE;
    private Runnable loginOpener = () -> {};
    /** Connected to the hosted backend, where an unauthorized error offers the sign-in. */
    private boolean hostedBackend;
    /**
     * Bumped on every new connection and every deliberate drop. Once a new one has started,
     * the old one's events are stale and do nothing - {@link GenListener} checks this before
     * forwarding anything.
     */
    private int connGen;
    /** A reconnect is preparing a token; kept so a burst of drops opens one attempt. */
    private boolean preparing;
    /** When to retry preparing, after the backend could not be reached. */
    private long retryPrepareAt;
    /**
     * Another client took this connection's place: stay down until the player reconnects,
     * or the two clients would take turns kicking each other off.
     */
    private boolean replaced;
    /** A stale token was already refreshed once since the last welcome - bounds the retry. */
    private boolean refreshTried;
    /** The signed-out options have been offered, so they aren't repeated. */
    private boolean loginPromptShown;
    /** The revocation already arrived as an error frame; the close code then stays quiet. */
    private boolean revokedShown;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    /** Detail of the current status, such as the backend's reason for a rejection. */
    private @Nullable String statusDetail;
    /**
     * The last handshake rejection has been answered in chat - a retry loop must show one
     * message, not a wall. Reset when a connection is made.
     */
    private boolean rejectionShown;
    private MessageAttachments attachments = MessageAttachments.NONE;
    /** Suppliers of the state attached to each outgoing message, read at send time. */
    private final SendStateProviders providers = new SendStateProviders();
    /** What toggling a setting writes through to, and who hears about it. */
    private Settings settings = Settings.DEFAULT;
    private Consumer<Settings> settingsSaver = s -> {};
    private final List<Consumer<Settings>> settingsListeners = new ArrayList<>();
    /** Run on every welcome. */
    private final List<Runnable> welcomeListeners = new ArrayList<>();
    /** Keeps a pasted API key out of the chat, the backend and the log. */
    private Predicate<String> secretGuard = ApiKeyFile::containsKey;
    /** Hands a pasted key to the provider subsystem; it replies in chat without showing it. */
    private Predicate<String> keyInput = t -> false;
    /** Observers of the backend traffic: every frame and every answered tool call, in order. */
    private final List<TrafficObserver> observers = new CopyOnWriteArrayList<>();
    /** The backend's last status frame; cleared on a disconnect. */
    private ServerMessage.@Nullable Status backendStatus;
    /** The plan state last seen, so the limit warning appears once per reaching the limit. */
    private @Nullable String lastPlanState;
    /** The style the player asked for, sent along with the settings. Null = none. */
    private @Nullable String style;
    /** The style last announced in chat; {@link #NOT_ANNOUNCED} before the first status. Null = no style. */
    private @Nullable String announcedStyle = NOT_ANNOUNCED;
    /**
     * A static constant, so it is already set when the instance field announcedStyle above is
     * initialised from it.
     */
    private static final String NOT_ANNOUNCED = "\0";
    /** How item ids in the material list become display names; raw by default, the client injects the registry. */
    private Materials.ItemLookup itemLookup = Materials.RAW_IDS;
    /** Whether the terminal overlay is on screen; the notifier reads it. */
    private BooleanSupplier terminalOpen = () -> false;
    /**
     * The supplier is re-read on every call, so a later setTerminalOpen takes effect without
     * rebuilding the notifier.
     */
    private final Notifier notifier = new Notifier(() -> terminalOpen.getAsBoolean());
    /** Provider of the open world and its dimension. Returns null until the client installs it. */
    private Supplier<ClientState.@Nullable WorldAndDimension> where = () -> null;
    /** A welcome arrived on the current connection. */
    private boolean welcomed;
    /** Last world we sent a resume request for - divergence here triggers it again. */
    private @Nullable String resumedWorld;
    /** The next resume is the first one; passed on when the history replaces the display. */
    private boolean firstResume = true;
    /** The conversation's version at the welcome whose resume is awaited: the notices added since outlast it. */
    private int welcomeVersion = Integer.MAX_VALUE;
    /** A {@code /new} that could not be sent yet, for this world; sent right after its resume request. */
    private @Nullable String queuedNewWorld;
    /** A fresh session was asked for; its not-resumed answer is expected and skipped. */
    private boolean awaitingFresh;
    /**
     * A fresh session was asked for right behind a resume: frames of the old conversation are
     * dropped until an answer that is not a resume arrives.
     */
    private boolean droppingOld;
    /** The world the player stood in before this tick; a departure shows up as change here. */
    private @Nullable String inWorld;
    /** Replies that were in flight when the player left a world; their frames are dropped. */
    private final Set<String> leftReplies = new HashSet<>();
    /** A world was left and the next session hasn't arrived yet: tool calls are refused. */
    private boolean switchingWorlds;
    /** The conversation the last resume opened. */
    private @Nullable String conversationId;

    /** Opens the searchable session list; wired by the client once the screen exists. */
    private Runnable historyOpener = () -> {};

    /** Called with the message id whenever a reply ends. */
    private final List<Consumer<String>> replyEndHooks = new CopyOnWriteArrayList<>();
    /** Run whenever a reply is cancelled. */
    private final List<Runnable> stopListeners = new CopyOnWriteArrayList<>();

    /** Hear the backend's answers to history searches. */
    private final List<Consumer<ServerMessage.HistoryInfo>> historyListeners = new CopyOnWriteArrayList<>();
    /** A past session was opened read-only; the screen shows its history to browse. */
    private final List<Consumer<ServerMessage.SessionResumed>> readOnlyListeners = new CopyOnWriteArrayList<>();

    /** Texts of the last {@code /memory} listing. */
    private List<String> memoryEntries = List.of();
    /**
     * {@code /memory} listings asked for behind the scenes. Their answer feeds the cache and
     * is not shown.
     */
    private int silentMemoryLists;

    /** How long a failed connection waits before preparing a token again. */
    private static final long PREPARE_RETRY_MS = 10_000L;

    public ArchitectSession(URI backendUri, Supplier<String> helloFrame, Executor clientThread) {
        this(listener -> new BackendConnection(backendUri, helloFrame, clientThread, listener));
    }

    /** With a custom connection factory. */
    public ArchitectSession(Function<BackendConnection.Listener, Connection> connectionFactory) {
        this.connectionFactory = connectionFactory;
        conversation.setListener(notifier);
        engineerConversation.setListener(notifier);
        // The engineer's show-now button stays off until a welcome offers the engineer.
        engineerConversation.setShowNowOffered(false);
        // The predicate is re-evaluated each time, so engineer commands appear and disappear with
        // the welcome's offer.
        commands.setHidden(name -> ENGINEER_COMMANDS.contains(name) && !engineerOffered);
        SettingsCommands.register(commands, this);
        BackendCommands.register(commands, this);
        MemoryCommands.register(commands, this);
        // settingsMemory is declared further down but is a field initialiser. All of those run
        // before this constructor body, so it is already set here.
        settingsService.setMemory(settingsMemory);
        commands.register("history", (ctx, args) -> historyOpener.run());
        // Cancels the reply in whatever conversation is showing and retires any pending ask.
        commands.register("stop", (ctx, args) -> stopCommand());
        ask.register(tools);
        ListCommandsTool.register(tools, commands);
        // Echo each command into the conversation that is showing.
        commands.setEcho(t -> activeConversation().addCommand(t));
        // Live settings entries, so /settings shows the current value next to each row.
        settingsService.bind(SettingsService.Option.MODEL, () -> Settings.shownId(settings.model()));
        settingsService.bind(SettingsService.Option.SCREENSHOTS, () -> settings.screenshots() ? "on" : "off");
        settingsService.bind(SettingsService.Option.INSTABUILD, () -> settings.instantBuild() ? "on" : "off");
        settingsService.bind(SettingsService.Option.PLAN, () -> settings.planFirst() ? "on" : "off");
    }

    // -- connection lifecycle --------------------------------------------------------

    /**
     * Opens the connection when there is none, unless a token is being prepared or another
     * client took this one's place. Signed out, the sign-in prompt is shown instead.
     *
     * <p>The socket is only ever opened behind a freshly prepared token; once it is ready the
     * connection is opened, and if the backend can't be reached a retry is scheduled.
     */
    public void ensureConnected() {
        // One attempt at a time: a live connection, a token still being prepared, or a seat taken
        // by another client all stop a new attempt.
        if (connection != null || preparing || replaced) return;
        if (access.needsLogin()) {
            markSignedOut();
            return;
        }
        // Set before prepare() is called, so ticks and drops that arrive while it runs don't start
        // a second preparation.
        preparing = true;
        access.prepare().thenAccept(ok -> {
            preparing = false;
            if (connection != null) return; // something else connected meanwhile
            if (access.needsLogin()) {
                // Signed out while the token was being prepared.
                markSignedOut();
                return;
            }
            if (ok) openConnection();
            else {
                // Reported through onStatus, so the disconnect resets all connection-bound state.
                // tick picks the attempt up again after PREPARE_RETRY_MS.
                onStatus(ConnectionStatus.DISCONNECTED, "cannot reach the backend");
                retryPrepareAt = System.currentTimeMillis() + PREPARE_RETRY_MS;
            }
        });
    }

    private void openConnection() {
        // The generation is bumped before the connection exists. Its listener is stamped with the
        // new value, so events still arriving from any older connection fail the check in
        // GenListener and are dropped.
        int gen = ++connGen;
        rejectionShown = false;
        revokedShown = false;
        // A successful open cancels any retry that is pending.
        retryPrepareAt = 0;
        connection = connectionFactory.apply(new GenListener(gen));
        connection.start();
    }

    /** Drop the live connection deliberately; events from the dropped one are ignored. */
    private void dropConnection() {
        // The generation moves first, so anything the stopped connection reports while it shuts
        // down is already stale. The DISCONNECTED status is then applied directly, not through the
        // listener.
        connGen++;
        Connection c = connection;
        connection = null;
        if (c != null) c.stop();
        onStatus(ConnectionStatus.DISCONNECTED, null);
    }

    /**
     * Forwards a connection's events only while its generation is current, so a dropped
     * connection still firing can't act on the session.
     */
    private final class GenListener implements BackendConnection.Listener {
        private final int gen;

        GenListener(int gen) {
            this.gen = gen;
        }

        @Override
        public void onStatus(ConnectionStatus s, @Nullable String detail) {
            // Each callback compares against the live connGen at the moment it fires. A listener
            // built for generation 3 goes silent as soon as connGen reaches 4.
            if (gen == connGen) ArchitectSession.this.onStatus(s, detail);
        }

        @Override
        public void onMessage(ServerMessage message) {
            if (gen == connGen) ArchitectSession.this.onMessage(message);
        }

        @Override
        public void onCloseCode(int code) {
            if (gen == connGen) ArchitectSession.this.onCloseCode(code);
        }

        @Override
        public void onRestarting() {
            if (gen == connGen) ArchitectSession.this.onRestarting();
        }
    }

    public void setAccessProvider(AccessProvider provider) {
        access = provider;
    }

    public AccessProvider access() {
        return access;
    }

    public void setLoginOpener(Runnable opener) {
        loginOpener = opener;
    }

    public void setHostedBackend(boolean hosted) {
        hostedBackend = hosted;
    }

    /** On the hosted backend, answers an unauthorized error with a sign-in button; false elsewhere. */
    private boolean showUnauthorized() {
        if (!hostedBackend) return false;
        conversation.addSystem(Tr.of("architect.error.unauthorized_hosted"),
                List.of(new ChatEntry.Action(Tr.of("architect.account.sign_in"), () -> loginOpener.run(), true)));
        return true;
    }

    public void openLogin() {
        loginOpener.run();
    }

    /** Drops any connection, shows the signed-out status and offers the sign-in. */
    private void markSignedOut() {
        Connection c = connection;
        if (c != null) dropConnection();
        if (status != ConnectionStatus.SIGNED_OUT) onStatus(ConnectionStatus.SIGNED_OUT, null);
        showLoginPrompt(false);
    }

    /** Offers the sign-in once, or again when forced. */
    private void showLoginPrompt(boolean force) {
        if (loginPromptShown && !force) return;
        loginPromptShown = true;
        conversation.addSystem(Tr.of("architect.account.signed_out_choice"),
                List.of(new ChatEntry.Action(Tr.of("architect.account.sign_in"), () -> loginOpener.run(), true)));
    }

    /** The backend is about to restart for an update; said calmly, before the close that follows. */
    @Override
    public void onRestarting() {
        conversation.addSystem(Tr.of("architect.status.updating"));
    }

    /**
     * The application close codes that carry meaning for the reconnect policy.
     *
     * <p>4403: the account's access was revoked - the connection is dropped and the sign-in
     * state re-checked.
     *
     * <p>4409: another client took this connection's place. Reconnecting on its own would take
     * the seat back and start a loop, so the reconnect is left to the player as a button.
     */
    @Override
    public void onCloseCode(int code) {
        // 4403: access revoked. The connection is dropped before the provider is told, so the
        // sign-in check in accountChanged sees no live connection.
        if (code == 4403) {
            dropConnection();
            access.revoked();
            // The error frame may already have shown the revocation; the close code then only
            // changes state.
            if (!revokedShown) conversation.addError(Tr.of("architect.account.revoked"));
            accountChanged();
        } else if (code == 4409) {
            // Set before the drop, so ensureConnected refuses until reconnect() clears it.
            replaced = true;
            dropConnection();
            conversation.addSystem(
                    Tr.of("architect.account.reconnect_hint"),
                    List.of(new ChatEntry.Action(Tr.of("architect.account.reconnect"), this::reconnect, false)));
        }
    }

    /** The sign-in state changed: disconnect when signed out, otherwise connect. */
    public void accountChanged() {
        if (access.needsLogin()) {
            // A repeat call while already signed out and disconnected adds no second prompt.
            if (connection != null || status != ConnectionStatus.SIGNED_OUT) markSignedOut();
        } else {
            // Re-armed so a later sign-out offers the sign-in again.
            loginPromptShown = false;
            // Leaves SIGNED_OUT first, so the status shows a disconnect while the token is
            // prepared.
            if (connection == null && status == ConnectionStatus.SIGNED_OUT) {
                onStatus(ConnectionStatus.DISCONNECTED, null);
            }
            ensureConnected();
        }
    }

    /** The player's own reconnect action: take the seat back. */
    public void reconnect() {
        // Cleared before ensureConnected, which refuses while replaced is set.
        replaced = false;
        if (connection != null) dropConnection();
        ensureConnected();
    }

    /**
     * True while this client is deliberately not connected because another one took its
     * place. The status alone can't carry that: for the player it *is* a disconnect, only the
     * remedy differs.
     */
    public boolean replaced() {
        return replaced;
    }

    /**
     * The token was refused: refresh it once and reconnect. A second refusal before the next
     * welcome is shown instead.
     */
    private void refreshAndReconnect(ServerMessage.Error e) {
        // Set on both branches, so a REJECTED status following this error stays quiet.
        rejectionShown = true;
        if (refreshTried) {
            if (!showUnauthorized()) {
                conversation.addError(e.text() != null ? e.text() : Tr.of("architect.error.unauthorized"));
            }
            return;
        }
        refreshTried = true;
        dropConnection();
        // The old connection is dropped before the refresh, so its events are stale by the time
        // the new one opens.
        access.refresh().thenAccept(r -> {
            // Something else connected while the token was refreshing; that connection is kept.
            if (connection != null) return;
            switch (r) {
                case OK -> openConnection();
                case SIGNED_OUT -> accountChanged();
                case FAILED -> {
                    onStatus(ConnectionStatus.DISCONNECTED, "cannot reach the backend");
                    retryPrepareAt = System.currentTimeMillis() + PREPARE_RETRY_MS;
                }
            }
        });
    }

    /** Tells the session whether the terminal is open. */
    public void setTerminalOpen(BooleanSupplier open) {
        terminalOpen = open;
    }

    /**
     * Installs the source of the open world and its dimension. Until then {@link #tick} finds
     * no world and no resume goes out.
     */
    public void setWorldProvider(Supplier<ClientState.@Nullable WorldAndDimension> where) {
        this.where = where;
    }

    /** Where the terminal's bells are rung from. */
    public Notifier notifier() {
        return notifier;
    }

    /**
     * Per-frame upkeep: notice leaving a world, ask for the session of the world the player is
     * in, and retry preparing a connection once that is due.
     */
    public void tick() {
        ClientState.WorldAndDimension wd = where();
        String now = wd == null ? null : wd.worldId();
        // Compared before inWorld is updated, so leaving to no world, or straight to another
        // world, both end the old one. The first world after start-up does not.
        if (inWorld != null && !inWorld.equals(now)) leftWorld();
        inWorld = now;
        // Runs every frame, but sends nothing unless the world differs from the last one asked
        // for.
        maybeResume();
        if (retryPrepareAt > 0 && connection == null
                && System.currentTimeMillis() >= retryPrepareAt) {
            retryPrepareAt = 0;
            ensureConnected();
        }
    }

    /**
     * Tells the backend that a tool call is waiting on the player's permission. A no-op
     * without a live connection.
     */
    public void sendToolWaiting(String callId) {
        Connection c = connection;
        // Requires a CONNECTED status, not just a connection object, since the socket may still be
        // handshaking.
        if (c != null && status == ConnectionStatus.CONNECTED) {
            c.send(Protocol.toolWaiting(callId, "permission"));
        }
    }

    /** The player has moved to another world; whatever ran on the old one ends there. */
    private void leftWorld() {
        // The reply still running is remembered, so its late frames are dropped instead of landing
        // in the next world's conversation.
        String pending = conversation.pendingMessageId();
        if (pending != null) leftReplies.add(pending);
        ask.abandon();
        conversation.leaveWorld();
        engineerConversation.leaveWorld();
        // Stays set until the next session arrives or the connection drops; tool calls are refused
        // meanwhile.
        switchingWorlds = true;
        // No session is open until the new world's resume comes back.
        resumedWorld = null;
        conversationId = null;
    }

    /** The world the player is in, as last seen by {@link #tick}. */
    public @Nullable String currentWorldId() {
        return inWorld;
    }

    /** The conversation the backend resumed; null until a session is open. */
    public @Nullable String conversationId() {
        return conversationId;
    }

    /** Installs what opens the session history list. */
    public void setHistoryOpener(Runnable opener) {
        historyOpener = opener;
    }

    /** Opens the session history list, as {@code /history} does. */
    public void openHistory() {
        historyOpener.run();
    }

    /** Asks the backend for past sessions, filtered by {@code query}. The answer arrives as
     *  {@link ServerMessage.HistoryInfo}. */
    public boolean requestHistory(@Nullable String worldId, @Nullable String query, int page) {
        Connection c = connection;
        return c != null && status == ConnectionStatus.CONNECTED
                && c.send(Protocol.historyRequest(worldId, query, page));
    }

    /** Asks the backend to open a past conversation read-only. */
    public boolean openConversation(String id) {
        Connection c = connection;
        return c != null && status == ConnectionStatus.CONNECTED
                && c.send(Protocol.openConversation(id));
    }

    /** Asks the backend to import a build stored with conversation {@code id} at the given coordinates. */
    public boolean importBuild(String id, int version, int x, int y, int z) {
        return importBuild(id, null, version, x, y, z);
    }

    /** As above, naming the build to import. */
    public boolean importBuild(String id, @Nullable String build, int version, int x, int y, int z) {
        Connection c = connection;
        return c != null && status == ConnectionStatus.CONNECTED
                && c.send(Protocol.importBuild(id, build, version, x, y, z));
    }

    public Runnable onHistoryInfo(Consumer<ServerMessage.HistoryInfo> listener) {
        historyListeners.add(listener);
        return () -> historyListeners.remove(listener);
    }

    public Runnable onReadOnlyConversation(Consumer<ServerMessage.SessionResumed> listener) {
        readOnlyListeners.add(listener);
        return () -> readOnlyListeners.remove(listener);
    }

    private ClientState.@Nullable WorldAndDimension where() {
        // The client's provider may throw while the world is loading or closing, even with a
        // LinkageError. Either is treated as no world.
        try {
            return where.get();
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not read the world for resume", e);
            return null;
        }
    }

    /**
     * Once welcomed, asks for the session of the world the player is in whenever it differs
     * from the one last asked for, followed by a {@code /new} queued for that world.
     */
    private void maybeResume() {
        Connection c = connection;
        // Nothing is asked before a welcome; the welcome handler calls this again.
        if (!welcomed || c == null) return;
        ClientState.WorldAndDimension wd = where();
        if (wd == null) {
            // Out of the world: the next world gets asked for fresh.
            resumedWorld = null;
            return;
        }
        // resumedWorld is only recorded after the resume frame was actually sent. A failed send
        // leaves it unset, so the next tick tries again.
        if (wd.worldId().equals(resumedWorld) || !c.send(Protocol.resumeRequest(wd.worldId(), wd.dimension()))) return;
        resumedWorld = wd.worldId();
        if (queuedNewWorld != null) {
            // A /new queued for this world goes out right behind the resume request. The backend
            // may still answer the resume first, so droppingOld discards that old answer and
            // awaitingFresh swallows the fresh one.
            if (queuedNewWorld.equals(wd.worldId()) && c.send(Protocol.newSession())) {
                droppingOld = true;
                awaitingFresh = true;
            }
            // The queued /new is dropped even when it belonged to another world or could not be
            // sent. It is never carried over to a later resume.
            queuedNewWorld = null;
        }
    }

    /** The backend answered a resume; empty, or what we were last talking about here. */
    private void onSessionResumed(ServerMessage.SessionResumed r) {
        if (r.readOnly()) {
            readOnlyListeners.forEach(l -> l.accept(r));
            return;
        }
        // Only a writable session ends the switch; a read-only view leaves the live state as it
        // is.
        switchingWorlds = false;
        leftReplies.clear();
        conversationId = r.conversationId();
        if (droppingOld) {
            // While a fresh session is expected, a resumed answer is the old conversation arriving
            // late. Its history must not replace the display.
            if (r.resumed()) return; // the old conversation, answered before the new one
            droppingOld = false;
        }
        // The not-resumed answer to our own /new carries nothing to show; the display was already
        // cleared locally.
        if (!r.resumed() && awaitingFresh) {
            awaitingFresh = false;
            firstResume = false;
            welcomeVersion = Integer.MAX_VALUE;
            return; // the fresh session we asked for
        }
        List<Conversation.Turn> turns = new ArrayList<>();
        for (ServerMessage.HistoryItem h : r.history()) {
            if (h.retracted()) {
                turns.add(new Conversation.Turn(false, "", h.messageId(), historyProgress(h), HistoryText.RETRACTED));
                continue;
            }
            turns.add(new Conversation.Turn(h.player(), HistoryText.text(h), h.messageId(), historyProgress(h)));
        }
        // firstResume is passed only on the first non-skipped resume since start-up.
        conversation.replaceWith(turns, firstResume, welcomeVersion);
        firstResume = false;
        welcomeVersion = Integer.MAX_VALUE;
        // Queued build changes go only to the world they were queued for.
        Connection c = connection;
        // The queue is only flushed when it was filled for the world that was just resumed. A
        // queue from another world waits, and is emptied once a change for a different world is
        // queued.
        if (c != null && Objects.equals(pendingClearWorld, resumedWorld)) {
            // removeIf keeps every change whose send failed, so a failed frame stays queued for
            // the next resume instead of being lost.
            pendingClearBuilds.entrySet().removeIf(e -> c.send(e.getValue().frame(e.getKey())));
        }
        // A resumed session also lists what it brought back. A new one shows nothing extra.
        if (r.resumed() && !r.items().isEmpty()) conversation.addSystem(Tr.lines(r.items()));
    }

    /** A stored reply's last steps, when it has work lines worth redrawing. */
    private static @Nullable ReplyProgress historyProgress(ServerMessage.HistoryItem h) {
        List<ReplyProgress.Line> lines = new ArrayList<>();
        for (ServerMessage.ProgressStep st : h.progress()) {
            // Steps with a state parse doesn't know are skipped rather than drawn.
            ReplyProgress.State state = ReplyProgress.State.parse(st.state());
            if (state != null) {
                lines.add(new ReplyProgress.Line(st.stepId(), st.text(), state,
                        state == ReplyProgress.State.FAILED ? st.reason() : null));
            }
        }
        // Player turns never get a progress block. A stored reply whose steps have no recognised
        // state gets none either.
        return lines.isEmpty() || h.player() ? null : ReplyProgress.finished(lines, h.progressMs());
    }

    /** Test seam: force the connection down, as if the socket died. */
    public void simulateConnectionDrop() {
        if (connection != null) connection.simulateDrop();
    }

    public void shutdown() {
        if (connection != null) connection.stop();
    }

    public Conversation conversation() {
        return conversation;
    }

    /** The conversation the terminal shows and sends to: the builder one, or the engineer's own. */
    public Conversation activeConversation() {
        return chatMode == ChatMode.ENGINEER ? engineerConversation : conversation;
    }

    public ChatMode chatMode() {
        return chatMode;
    }

    /** Switches the conversation view; stays on builder while the engineer isn't offered. */
    public void setChatMode(ChatMode mode) {
        // A mode other than builder can't be chosen while the engineer isn't offered.
        chatMode = engineerOffered ? mode : ChatMode.BUILDER;
    }

    /** Commands that belong to the engineer; hidden and inert while it isn't on offer. */
    public static final Set<String> ENGINEER_COMMANDS = Set.of("observe");

    /** Whether the backend offered the engineer in its last welcome. */
    public boolean engineerAvailable() {
        return engineerOffered;
    }

    private void setEngineerOffered(boolean offered) {
        engineerOffered = offered;
        // Leaving the engineer forces the view back to builder, so a hidden conversation can't
        // stay selected.
        engineerConversation.setShowNowOffered(offered);
        if (!offered) chatMode = ChatMode.BUILDER;
    }

    /** The conversation a frame carrying this reply id belongs to. */
    private Conversation forReply(@Nullable String messageId) {
        // Only the engineer's pending reply routes there. Every other id, and null, lands in the
        // builder conversation.
        return messageId != null && messageId.equals(engineerConversation.pendingMessageId())
                ? engineerConversation
                : conversation;
    }

    public InputHistory history() {
        return history;
    }

    public InputBuffer input() {
        return input;
    }

    /** Runs with the message id whenever a reply ends. */
    public void onReplyEnded(Consumer<String> hook) {
        replyEndHooks.add(hook);
    }

    /** Runs whenever a reply is cancelled. */
    public void addStopListener(Runnable listener) {
        stopListeners.add(listener);
    }

    /** Runs when a welcome is accepted. Fires on every reconnect, so hooks dedupe themselves. */
    public void addWelcomeListener(Runnable listener) {
        welcomeListeners.add(listener);
    }

    /** Installs the guard that keeps a pasted key out of the chat. */
    public void setSecretGuard(Predicate<String> guard) {
        secretGuard = guard;
    }

    /** How a pasted key reaches the provider subsystem: never the chat, log or backend. */
    public void setKeyInput(Predicate<String> handler) {
        keyInput = handler;
    }

    /** Sends a pre-encoded frame on the live connection. */
    public boolean sendFrame(String frame) {
        Connection c = connection;
        return c != null && c.send(frame);
    }

    /** Watches the backend traffic from here on; observers live as long as the session. */
    public void addTrafficObserver(TrafficObserver observer) {
        observers.add(observer);
    }

    /** Tells every observer; a failing one is logged and reported, and the rest still hear it. */
    private void notifyObservers(Consumer<TrafficObserver> event) {
        // The list is copy-on-write, so observers added or removed during a notification don't
        // break the loop.
        for (TrafficObserver o : observers) {
            try {
                event.accept(o);
            } catch (RuntimeException e) {
                LOG.warn("Architect: traffic observer failed", e);
                ErrorReporter.reportError("ws", e);
            }
        }
    }

    /** Watches the backend traffic. */
    public interface TrafficObserver {
        /** Every frame, in the order received. */
        void onFrame(ServerMessage message);

        /** A tool call's result, as sent back to the backend. */
        void onToolResult(ServerMessage.ToolCall call, String result);
    }

    public SlashCommands commands() {
        return commands;
    }

    public SettingsService settingsService() {
        return settingsService;
    }

    /** Overrides where fetched material lists are shown; the screen sets its table opener. */
    public void setMaterialsSink(Consumer<ServerMessage.MaterialsInfo> sink) {
        materialsSink = sink;
    }

    /** The default sink: the list is rendered into the conversation. */
    public void showMaterials(ServerMessage.MaterialsInfo mi) {
        conversation.addSystem(Materials.render(mi, itemLookup));
    }

    /**
     * Clears a build's session on the live connection, or queues the clear for the open world
     * until its session is resumed. Without an open world nothing is queued.
     */
    public void sendClearBuild(String buildId) {
        sendClearBuild(buildId, null);
    }

    /** Clears a build's session for a key. */
    public void sendClearBuild(String buildId, @Nullable String key) {
        sendBuildChange(buildId, new PendingChange(true, key));
    }

    /**
     * Restores a build's session on the live connection, or queues the restore. The twin of
     * {@link #sendClearBuild}: the same world guard and resume-time flush.
     */
    public void sendRestoreBuild(String buildId) {
        sendBuildChange(buildId, new PendingChange(false, null));
    }

    private void sendBuildChange(String buildId, PendingChange change) {
        // A queued change of the opposite kind for this build cancels out with this one:
        // drop it, and send nothing.
        ClientState.WorldAndDimension wd = where();
        // A queued change only counts when it belongs to the world the player is standing in. A
        // leftover from another world is never cancelled against this one.
        PendingChange pending = wd != null && wd.worldId().equals(pendingClearWorld)
                ? pendingClearBuilds.get(buildId) : null;
        // A clear followed by a restore of the same build, or the reverse, cancels out. The queued
        // one is removed, and this one is neither sent nor queued.
        if (pending != null && pending.clear() != change.clear()) {
            pendingClearBuilds.remove(buildId);
            return;
        }
        Connection c = connection;
        String frame = change.frame(buildId);
        // Sent live only once a session is resumed; otherwise queued for the open world.
        if (c != null && status == ConnectionStatus.CONNECTED && resumedWorld != null) {
            // A failed live send falls through to the queue, so the change is retried after the
            // next resume rather than dropped.
            if (c.send(frame)) return;
        }
        // Without an open world there is nothing to key the queue on, and the change is discarded.
        if (wd == null) return;
        // Changes for a *different* world mean the queue belonged elsewhere.
        if (!wd.worldId().equals(pendingClearWorld)) pendingClearBuilds.clear();
        // Keyed by build id in insertion order: a later change for the same build replaces the
        // earlier one but keeps its place in the flush order.
        pendingClearBuilds.put(buildId, change);
        pendingClearWorld = wd.worldId();
    }

    // -- convenience: tools and material list -----------------------------------------

    /** The tool registry the backend's {@code tool_call} frames dispatch into. */
    public ToolRegistry tools() {
        return tools;
    }

    /** The {@code ask_player} tool's state; the input box checks {@link AskPlayer#pending()} first. */
    public AskPlayer ask() {
        return ask;
    }

    /** How material-list item ids become names; the client installs the item registry here. */
    public void setItemLookup(Materials.ItemLookup lookup) {
        itemLookup = lookup;
    }

    public ConnectionStatus status() {
        return status;
    }

    /** Detail of the current status, such as why the server refused the link; may be null. */
    public @Nullable String statusDetail() {
        return statusDetail;
    }

    /**
     * Lets the terminal consume a submitted line before it is sent, while no question is open.
     */
    public void setInputInterceptor(Predicate<String> interceptor) {
        inputInterceptor = interceptor;
    }

    /**
     * Submit the line: a slash command executes locally, anything else is a natural-language
     * request for the backend. Returns what happened, so a caller (the screen) can refuse to
     * clear its box on BUSY or NOT_CONNECTED. While a reply streams, a request is BUSY, but a
     * slash command still runs.
     */
    public SubmitResult submit(String raw) {
        String text = raw.strip();
        // A line with only whitespace still submits when the player attached images.
        boolean imagesOnly = text.isEmpty() && attachments.hasPlayerImages();
        if (text.isEmpty() && !imagesOnly) return SubmitResult.EMPTY;
        // What the conversation shows. The real `text` keeps driving routing and is what is sent.
        String shown = imagesOnly ? Tr.of("architect.attach.images_only").resolve() : text;
        // A pasted provider key is never chat content: not the user bubble, not the
        // backend, not the log.
        if (secretGuard.test(text)) {
            // The key is never historied. When the provider doesn't take it, the player is pointed
            // to the paste command, and the text is neither shown nor sent.
            if (!keyInput.test(text)) {
                conversation.addSystem(Tr.of("architect.provider.key_not_sent", "/provider paste"));
            }
            return SubmitResult.COMMAND;
        }
        SlashCommands.Parsed typed = SlashCommands.parse(text);
        // An engineer-only command while the engineer isn't offered is refused here, in chat.
        if (typed != null && ENGINEER_COMMANDS.contains(typed.name()) && !engineerOffered) {
            // Historied, so the player can recall the line once the engineer is offered.
            history.add(text);
            conversation.addSystem(Tr.of("architect.observe.unavailable", "/" + typed.name()));
            return SubmitResult.COMMAND;
        }
        // Commands answer first, even while a question has the terminal.
        if (SlashCommands.isLocalCommand(text)) {
            // Local commands run even while a question is open or a reply streams.
            history.add(text);
            commands.execute(text, this);
            return SubmitResult.COMMAND;
        }
        // With no question open, the terminal's interceptor may claim the line.
        if (ask.pending() == null && !imagesOnly && inputInterceptor.test(text)) {
            return SubmitResult.COMMAND;
        }
        // An open question claims a typed line as its answer. An images-only submit bypasses the
        // question and is sent as a message.
        Question open = ask.pending();
        if (open != null && !imagesOnly) {
            // A question without a free-text option only accepts a picked option; the typed line
            // is left in the box.
            if (!open.allowOther()) return SubmitResult.PICK_OPTION;
            history.add(text);
            ask.answerOther(text);
            return SubmitResult.ANSWERED;
        }
        Conversation target = activeConversation();
        // Captured now, so a mode switch before an async send can't reroute the message.
        ChatMode mode = chatMode;
        // Checked on the conversation being shown; the other one may still be streaming.
        if (target.isBusy()) return SubmitResult.BUSY;

        String id = UUID.randomUUID().toString();
        // With no attachments, a connection that exists but isn't CONNECTED yet is still tried. A
        // failed send below then reports NOT_CONNECTED. With attachments, the message is refused
        // up front, before any capture work starts.
        if (connection == null || (attachments != MessageAttachments.NONE && status != ConnectionStatus.CONNECTED)) {
            return notConnected();
        }
        // Gather the attachments and the state that ride along with the message.
        CompletableFuture<MessageAttachments.Batch> batch = attachments.prepare(text.length());
        CompletableFuture<@Nullable JsonObject> built = providers.readProgress();
        JsonObject aimed = providers.readTarget();
        JsonObject stood = providers.readAnchor();
        // Area marks are left off an images-only message; only a message with text consumes them.
        JsonObject marked = imagesOnly ? null : providers.readAreaMarks();
        // Fast path: when both futures are already complete, the frame is sent before the line is
        // shown. A failed send then leaves no orphan bubble in the conversation.
        if (batch.isDone() && built.isDone()) {
            // Everything is ready: send right away.
            MessageAttachments.Batch b = batch.join();
            // The crosshair target, the anchor and the area marks ride in the state object.
            JsonObject st = MapMarks.attach(SendAnchor.attach(
                    CrosshairTarget.attach(
                            SendStateProviders.withProgress(providers.readState(), built.join()),
                            aimed), stood), marked);
            JsonArray files = b.json();
            if (!connection.send(Protocol.userMessage(id, text, files, st, mode.wire()))) return notConnected();
            // Kept so a transient refusal can offer a resend. It is cleared when the backend
            // starts the reply, and on /new or a disconnect.
            lastSent = new SentFrame(id, text, imagesOnly, files, st, mode);
            // The marks are marked as sent only when they actually rode along in a state object.
            if (st != null && marked != null) providers.areaMarksSent().run();
            // Images-only submits have no text to recall, so they stay out of the history.
            if (!imagesOnly) history.add(text);
            target.addPlayerMessage(id, shown);
            afterSent(b);
            return SubmitResult.SENT;
        }
        // Still being prepared: the line is historied and shown now, the frame follows once
        // the attachments and the progress are ready.
        if (!imagesOnly) history.add(text);
        target.addPlayerMessage(id, shown);
        // Slow path: the line is shown and historied now, and the frame is built once both the
        // attachments and the progress are ready. The connection is re-read at that point, since
        // it may have dropped in the meantime.
        batch.thenCombine(built, (b, p) -> {
            Connection c = connection;
            JsonObject st = MapMarks.attach(SendAnchor.attach(
                    CrosshairTarget.attach(SendStateProviders.withProgress(providers.readState(), p),
                            aimed), stood), marked);
            JsonArray files = b.json();
            if (c != null && c.send(Protocol.userMessage(id, text, files, st, mode.wire()))) {
                lastSent = new SentFrame(id, text, imagesOnly, files, st, mode);
                if (st != null && marked != null) providers.areaMarksSent().run();
                afterSent(b);
                return null;
            }
            // The bubble is already on screen, so a failed late send marks it rejected instead of
            // removing it silently.
            target.onRejected(id);
            target.addError(NOT_SENT);
            return null;
        });
        // SENT here means the line was accepted and shown; the frame itself may still fail later
        // in the callback above.
        return SubmitResult.SENT;
    }

    /**
     * The async provider of the build progress, joined into each outgoing message's state
     * before it is sent.
     */
    public void setProgressProvider(Supplier<CompletableFuture<@Nullable JsonObject>> progress) {
        providers.setProgressProvider(progress);
    }

    /** The player's area marks, joined into the outgoing state. */
    public void setMarksProvider(Supplier<@Nullable JsonObject> marks) {
        providers.setMarksProvider(marks);
    }

    /** Called when a message carrying marks has been sent. */
    public void setMarksSent(Runnable sent) {
        providers.setMarksSent(sent);
    }

    /** What the crosshair points at, joined into the outgoing state at send time. */
    public void setTargetProvider(Supplier<@Nullable JsonObject> target) {
        providers.setTargetProvider(target);
    }

    /** Where the player and camera stand, joined into the outgoing state. */
    public void setAnchorProvider(Supplier<@Nullable JsonObject> anchor) {
        providers.setAnchorProvider(anchor);
    }

    /** The base client state attached to each outgoing message. */
    public void setStateProvider(Supplier<@Nullable JsonObject> state) {
        providers.setStateProvider(state);
    }

    /** Joins the latest plan progress into a frame's state. */
    static @Nullable JsonObject withProgress(@Nullable JsonObject state, @Nullable JsonObject progress) {
        return SendStateProviders.withProgress(state, progress);
    }

    /** Installs the outgoing-attachments source. Default none. */
    public void setAttachments(MessageAttachments attachments) {
        this.attachments = attachments;
    }

    /**
     * Installs the settings holder: its starting value and how a change is persisted.
     */
    public void initSettings(Settings initial, Consumer<Settings> saver) {
        settings = initial;
        settingsSaver = saver;
    }

    /** Called after the settings change. */
    public void addSettingsListener(Consumer<Settings> listener) {
        settingsListeners.add(listener);
    }

    @Override
    public Settings settings() {
        return settings;
    }

    @Override
    public void changeSettings(Settings s) {
        // An unchanged value is neither saved, announced nor sent.
        if (s.equals(settings)) return;
        settings = s;
        settingsSaver.accept(s);
        for (Consumer<Settings> l : settingsListeners) l.accept(s);
        sendSettings();
    }

    /** Pushes the settings (and the requested style) to a live connection. No-op without one. */
    private void sendSettings() {
        // Sent whenever a connection object exists, even before CONNECTED. The welcome handler
        // sends the settings again anyway.
        if (connection != null) {
            connection.send(Protocol.settings(
                    settings.model(), settings.screenshots(), style, settings.instantBuild(), settings.planFirst()));
        }
    }

    /** The tier the backend last reported; null until a status arrives. */
    @Override
    public @Nullable String backendTier() {
        ServerMessage.Status st = backendStatus;
        return st == null ? null : st.effectiveTier();
    }

    /** The last backend status, if any. */
    public ServerMessage.@Nullable Status backendStatus() {
        return backendStatus;
    }

    /** Whether the backend connection is currently open. */
    @Override
    public boolean isConnected() {
        return connection != null && status == ConnectionStatus.CONNECTED;
    }

    /** Asks the backend for its context summary. */
    @Override
    public boolean requestContext() {
        return isConnected() && connection.send(Protocol.contextRequest());
    }

    /** The style the player requested (null = none); shown by {@code /settings}. */
    @Override
    public @Nullable String style() {
        return style;
    }

    /** Apply + send a new style (null clears it), same as toggling a setting. */
    @Override
    public void changeStyle(@Nullable String s) {
        if (Objects.equals(s, style)) return;
        style = s;
        sendSettings();
    }

    /** Requests the material list; false (no send) when offline. */
    @Override
    public boolean requestMaterials() {
        return isConnected() && connection.send(Protocol.materialsRequest());
    }

    /** Sends a {@code memory_*} frame; false when offline. */
    @Override
    public boolean sendMemoryRequest(String frame) {
        return isConnected() && connection.send(frame);
    }

    /** How many entries the last {@code /memory} listing had. */
    @Override
    public int memoryCount() {
        return memoryEntries.size();
    }

    /** The memory view the settings service shows; a refresh is a silent listing. */
    private final SettingsService.Memory settingsMemory = new SettingsService.Memory() {
        @Override
        public List<String> entries() {
            return memoryEntries;
        }

        @Override
        public void refresh() {
            // The counter only grows when the request went out, so every increment has an answer
            // coming to absorb it.
            if (sendMemoryRequest(Protocol.memoryList())) silentMemoryLists++;
        }
    };

    /** The backend asked to put the conversation-sharing question to the player. */
    private boolean askPending;

    /** Caches the latest listing and shows the reply, unless it was asked for silently. */
    private void onMemoryInfo(ServerMessage.MemoryInfo mi) {
        List<String> texts = new ArrayList<>();
        for (ServerMessage.MemoryItem item : mi.items()) texts.add(item.text());
        // An unavailable or failed read must not replace the cached listing.
        String notice = mi.notice() == null ? null : mi.notice().key();
        // A listing that reports it is unavailable or failed keeps the last good cache.
        if (!"architect.memory.unavailable".equals(notice) && !"architect.memory.failed".equals(notice)) {
            memoryEntries = List.copyOf(texts);
        }
        // Silent refreshes are counted, not flagged, so two in flight hide two answers. A
        // disconnect resets the count to zero.
        if (silentMemoryLists > 0) {
            silentMemoryLists--;
            return;
        }
        conversation.addSystem(MemoryCommands.render(mi));
    }

    /**
     * Sends a build rating with the current state. With improvement data off it is not sent,
     * and the player is told so.
     */
    @Override
    public boolean sendRating(String rating, @Nullable String note) {
        // Returns true when withheld, because the player got an answer. Offline, it still returns
        // false.
        if (isConnected() && !improvementAllowed()) {
            conversation.addSystem(Tr.of("architect.rate.off"));
            return true;
        }
        return isConnected() && connection.send(Protocol.rate(rating, note, providers.readState()));
    }

    /** Sends the feedback popup's answer; withheld like a rating when improvement data is off. */
    public boolean sendFeedback(dk.solmevia.feedback.FeedbackPopup.Submission f) {
        if (isConnected() && !improvementAllowed()) {
            conversation.addSystem(dk.solmevia.i18n.Tr.of("architect.feedback.off"));
            return true;
        }
        return isConnected() && connection.send(Protocol.feedback(f.rating(), f.text(), f.auto(),
                f.build().name(), f.build().version(), providers.readState()));
    }

    /**
     * Whether improvement data may leave at all: as the account reports it, or, before any
     * account snapshot, only when there is no access token.
     */
    public boolean improvementAllowed() {
        ServerMessage.AccountInfo a = accountInfo;
        // Before any snapshot, only a session without an access token may send. With a snapshot, a
        // missing flag counts as off.
        return a == null ? access.accessToken() == null : Boolean.TRUE.equals(a.improvementData());
    }

    /** What the account last reported. Null until a snapshot lands. */
    public @Nullable Boolean improvementData() {
        ServerMessage.AccountInfo a = accountInfo;
        return a == null ? null : a.improvementData();
    }

    /** Sets improvement data. False when it can't be asked. */
    public boolean sendImprovement(boolean enabled) {
        // Needs a snapshot, so the change is never made blind.
        return isConnected() && accountInfo != null && connection.send(Protocol.improvementData(enabled));
    }

    /** What the account last reported. Null until a snapshot lands. */
    public @Nullable Boolean shareConversations() {
        ServerMessage.AccountInfo a = accountInfo;
        return a == null ? null : a.shareConversations();
    }

    /** Sets the default. False when it can't be asked at all. */
    public boolean sendShareConversations(boolean enabled) {
        return isConnected() && accountInfo != null && connection.send(Protocol.shareConversations(enabled));
    }

    /** Answers the backend's re-ask. False when it can't be sent. */
    public boolean sendReask(boolean accepted) {
        return isConnected() && accountInfo != null && connection.send(Protocol.reask(accepted));
    }

    public boolean askShareConversationsPending() {
        return askPending;
    }

    public void askShareConversationsDone() {
        askPending = false;
    }

    /**
     * The build described by the state's {@code ghost} entry - its name and version - or
     * {@link dk.solmevia.feedback.FeedbackPopup.Build#NONE} when there is none.
     */
    public dk.solmevia.feedback.FeedbackPopup.Build shownBuild() {
        JsonObject st = providers.readState();
        // A missing or malformed ghost, name or version gives NONE or null fields rather than an
        // exception.
        JsonObject g = st != null && st.get("ghost") instanceof JsonObject o ? o : null;
        if (g == null) return dk.solmevia.feedback.FeedbackPopup.Build.NONE;
        String name = g.get("name") != null && g.get("name").isJsonPrimitive() ? g.get("name").getAsString() : null;
        Integer version = g.get("version") != null && g.get("version").isJsonPrimitive()
                ? g.get("version").getAsInt() : null;
        return new dk.solmevia.feedback.FeedbackPopup.Build(name, version);
    }

    /** Reports a feedback event with the current state. */
    public void sendFeedbackEvent(String event) {
        sendFeedbackEvent(event, null);
    }

    public void sendFeedbackEvent(String event, @Nullable String detail) {
        if (isConnected()) connection.send(Protocol.feedbackEvent(event, providers.readState(), detail));
    }

    /** The context summary, with the style the backend applied. */
    private Tr contextLines(ServerMessage.ContextInfo ci) {
        ServerMessage.Status st = backendStatus;
        String applied = st == null ? null : st.style();
        if (ci.items().isEmpty() && applied == null) return Tr.of("architect.context.empty");
        List<Tr> lines = new ArrayList<>(ci.items());
        if (applied != null) lines.add(Tr.of("architect.context.style", applied));
        return Tr.lines(lines);
    }

    /** Whether the builder conversation is waiting for a reply. */
    @Override
    public boolean isBusy() {
        return conversation.isBusy();
    }

    private static final Tr NOT_SENT = Tr.of("architect.error.not_sent");

    /** Notice key for a style the backend doesn't know. */
    static final String UNKNOWN_STYLE = "architect.style.unknown";
    /**
     * Written from the send callback, which runs on whichever thread completes the futures, and
     * read on the client thread. The volatile keeps that one hand-off visible.
     */
    private volatile @Nullable SentFrame lastSent;
    /** The backend's URL, the base of the plans link; null when there is none. */
    private @Nullable String backendUrl;

    /** A message could not be sent: offers the sign-in when signed out, otherwise says so. */
    private SubmitResult notConnected() {
        // Signed out with no connection, the sign-in is offered again even if it was shown before.
        if (connection == null && access.needsLogin()) {
            showLoginPrompt(true);
            return SubmitResult.NOT_CONNECTED;
        }
        activeConversation().addError(NOT_SENT);
        return SubmitResult.NOT_CONNECTED;
    }

    private void afterSent(MessageAttachments.Batch b) {
        // The indicator goes to the conversation showing now, which may differ from the one the
        // message went to.
        if (b.indicator() != null) activeConversation().addSystem(b.indicator());
        b.onSent().run();
    }

    public void cancelReply() {
        cancelReply("stop");
    }

    /** Asks the engineer to show its pending reply now; false when that isn't possible. */
    public boolean showNow(String messageId) {
        // Only the engineer's current pending reply, and only while its button is available, can
        // be asked to show now.
        if (!engineerOffered || !engineerConversation.showNowAvailable(messageId)
                || !messageId.equals(engineerConversation.pendingMessageId())) {
            return false;
        }
        Connection c = connection;
        // Reuses the cancel frame with its own source. The conversation is only marked once the
        // frame has gone out.
        if (c != null && c.send(Protocol.cancel(messageId, "show_now"))) {
            engineerConversation.markShowNowSent(messageId);
            return true;
        }
        return false;
    }

    private void stopCommand() {
        Conversation active = activeConversation();
        // With nothing running and no open question, /stop only says so.
        if (active.pendingMessageId() == null && ask.pending() == null) {
            active.addSystem(Tr.of("architect.command.stop.none"));
            return;
        }
        cancelReply();
    }

    private void cancelReply(String source) {
        // The open question and the listeners are cleared even when no reply is running or the
        // cancel can't be sent.
        ask.cancel();
        for (Runnable r : stopListeners) {
            try {
                r.run();
            } catch (RuntimeException e) {
                LOG.warn("Architect: stop listener failed", e);
            }
        }
        Conversation active = activeConversation();
        String id = active.pendingMessageId();
        // The reply is marked as stopping only when the backend was actually told.
        if (id != null && connection != null && connection.send(Protocol.cancel(id, source))) {
            active.markStopRequested(id);
        }
    }

    /**
     * Starts over. The builder conversation also asks the backend for a fresh session, or
     * queues that for the open world when it can't be sent yet.
     */
    @Override
    public void clearConversation() {
        cancelReply("new");
        // Cleared, so a retry button from the old conversation can't resend into the new one.
        lastSent = null;
        // The engineer conversation is cleared locally only; no fresh session is asked for.
        if (chatMode == ChatMode.ENGINEER) {
            engineerConversation.clear();
            return;
        }
        conversation.clear();
        Connection c = connection;
        // /new is only sent live inside a resumed session. Otherwise it is queued and sent right
        // after the next resume request.
        if (resumedWorld != null && c != null && status == ConnectionStatus.CONNECTED && c.send(Protocol.newSession())) {
            awaitingFresh = true;
            return;
        }
        ClientState.WorldAndDimension wd = where();
        // Outside a world nothing is queued, and the clear stays local.
        queuedNewWorld = wd == null ? null : wd.worldId();
    }

    @Override
    public void showSystemMessage(Tr text) {
        activeConversation().addSystem(text);
    }

    @Override
    public void suggestCommand(Tr text, String command, boolean enterRuns) {
        activeConversation().addSystem(text, List.of(new ChatEntry.Action(
                Tr.of("architect.command.suggest.run", command), () -> runCommand(command), enterRuns)));
    }

    public void showSystemMessage(Tr text, List<ChatEntry.Action> actions) {
        activeConversation().addSystem(text, actions);
    }

    public void runAction(ChatEntry.Action action) {
        // The buttons are retired before the action runs, so one press can't run it twice.
        activeConversation().retireActions();
        action.run().run();
    }

    public void runCommand(String line) {
        history.add(line);
        commands.execute(line, this);
    }

    /** Starts a new chat, asking first while a reply is still running. */
    public void requestNewChat() {
        Conversation c = activeConversation();
        if (!c.isBusy()) {
            startNewChat();
            return;
        }
        // While a reply runs, starting over asks first; "no" just removes the buttons.
        c.addSystem(Tr.of("architect.terminal.new_chat.confirm"), List.of(
                new ChatEntry.Action(Tr.of("architect.terminal.new_chat.yes"), this::startNewChat),
                new ChatEntry.Action(Tr.of("architect.terminal.new_chat.no"), c::retireActions)));
    }

    public void startNewChat() {
        runCommand("/new");
    }

    /** The connection status changed; losing the connection resets everything tied to it. */
    @Override
    public void onStatus(ConnectionStatus s, @Nullable String detail) {
        status = s;
        statusDetail = detail;
        // Any state other than CONNECTED withdraws the engineer until the next welcome.
        if (s != ConnectionStatus.CONNECTED) setEngineerOffered(false);
        if (s == ConnectionStatus.CONNECTED) ErrorReporter.connected();
        // Everything tied to the live session is reset here, so the next welcome starts from a
        // clean slate.
        if (s == ConnectionStatus.DISCONNECTED || s == ConnectionStatus.REJECTED || s == ConnectionStatus.SIGNED_OUT) {
            welcomed = false;
            lastSent = null;
            ErrorReporter.disconnected();
            silentMemoryLists = 0;
            resumedWorld = null;
            awaitingFresh = false;
            switchingWorlds = false;
            leftReplies.clear();
            // /new was sent but its session never came back, so it is queued again for the world
            // the player is in now.
            if (droppingOld) {
                // The fresh session never arrived: ask for it again after the next resume.
                droppingOld = false;
                ClientState.WorldAndDimension wd = where();
                queuedNewWorld = wd == null ? null : wd.worldId();
            }
            ask.cancel();
            conversation.onConnectionLost();
            engineerConversation.onConnectionLost();
            backendStatus = null;
            accountInfo = null;
        }
        // One rejection message per connection attempt; openConnection re-arms it.
        if (s == ConnectionStatus.REJECTED && !rejectionShown) {
            rejectionShown = true;
            conversation.addError(detail != null && !detail.isEmpty()
                    ? Tr.of("architect.error.rejected_detail", detail)
                    : Tr.of("architect.error.rejected"));
        }
    }

    /**
     * Routes a backend frame. Sign-in errors are handled first; frames of replies from a
     * world the player left, or of a conversation that was just cleared, are dropped; the rest
     * goes to the conversation it belongs to.
     */
    @Override
    public void onMessage(ServerMessage message) {
        // What a welcome's observers and listeners show outlasts the resume that follows it.
        if (message instanceof ServerMessage.Welcome) welcomeVersion = conversation.version();
        // Observers see every frame first, including ones the session later drops as stale or from
        // a left world.
        if (!observers.isEmpty()) notifyObservers(o -> o.onFrame(message));
        // Order matters on a welcome: flags and listeners first, then settings, then welcomed is
        // set so maybeResume can send the resume request on this same frame.
        if (message instanceof ServerMessage.Welcome w) {
            // A successful welcome re-arms the single token refresh and lifts the replaced state.
            refreshTried = false;
            replaced = false;
            ErrorReporter.welcome(w.errorReports());
            setEngineerOffered(w.engineer());
            welcomeListeners.forEach(Runnable::run);
            sendSettings();
            welcomed = true;
            maybeResume();
        } else if (message instanceof ServerMessage.AccountInfo a) {
            onAccountInfo(a);
        } else if (message instanceof ServerMessage.StudioListInfo || message instanceof ServerMessage.StudioChanged) {
            // Not handled by the session.
        } else if (message instanceof ServerMessage.AccountNotice n) {
            GrantNotice.show(conversation, n.credits(), n.text());
        } else if (message instanceof ServerMessage.Error e && "token_expired".equals(e.code())) {
            // An expired token is refreshed once and the connection reopened. A second expiry
            // before the next welcome is shown as an error instead.
            refreshAndReconnect(e);
        } else if (message instanceof ServerMessage.Error revoked && "unauthorized".equals(revoked.code())
                && revoked.text() != null && "architect.account.revoked".equals(revoked.text().key())) {
            // This revocation has been shown here, so a 4403 close that follows doesn't repeat it.
            // rejectionShown keeps a REJECTED status quiet as well.
            revokedShown = true;
            rejectionShown = true;
            conversation.addError(revoked.text());
        } else if (message instanceof ServerMessage.Error stale && "unauthorized".equals(stale.code())
                && access.accessToken() != null && !welcomed) {
            // An unauthorized error before any welcome, while a token is held, is treated as a
            // stale token and gets the same single refresh.
            refreshAndReconnect(stale);
        } else if (message instanceof ServerMessage.Error unauthorized && "unauthorized".equals(unauthorized.code())
                && hostedBackend) {
            // Any other unauthorized error only gets the sign-in offer on the hosted backend.
            // Elsewhere it falls through to the generic error branch below.
            rejectionShown = true;
            showUnauthorized();
        } else if (message instanceof ServerMessage.SessionResumed r) {
            onSessionResumed(r);
        } else if (message instanceof ServerMessage.HistoryInfo h) {
            historyListeners.forEach(l -> l.accept(h));
        } else if (fromLeftReply(message)) {
            // A reply of the world the player left.
        } else if (message instanceof ServerMessage.ToolCall call && switchingWorlds) {
            // A tool call that arrives between leaving a world and the next resume gets an error
            // result straight away. Otherwise the backend would wait on a call that will never be
            // answered.
            Connection c = connection;
            if (c != null) c.send(Protocol.toolResultError(call.callId(), "the player left that world"));
        } else if (message instanceof ServerMessage.ReplyStart && droppingOld) {
            // Reply frames of the conversation that /new replaced are dropped until the fresh
            // session has been answered.
            LOG.debug("Architect: dropping a reply of the cleared conversation");
        } else if ((message instanceof ServerMessage.ReplyDelta || message instanceof ServerMessage.Progress
                || message instanceof ServerMessage.ReplyEnd || message instanceof ServerMessage.ReplyRetracted)
                && droppingOld) {
            // Belongs to the cleared conversation.
        } else if (message instanceof ServerMessage.ToolCall call && droppingOld) {
            // A tool call from the replaced conversation is still answered, with an error, so the
            // backend's turn can finish.
            Connection c = connection;
            if (c != null) {
                c.send(Protocol.toolResultError(call.callId(), "the player started a new conversation (/new)"));
            }
        } else if (message instanceof ServerMessage.Status st) {
            onBackendStatus(st);
        } else if (message instanceof ServerMessage.ContextInfo ci) {
            conversation.addSystem(contextLines(ci));
        } else if (message instanceof ServerMessage.MaterialsInfo mi) {
            materialsSink.accept(mi);
        } else if (message instanceof ServerMessage.MemoryInfo mi) {
            onMemoryInfo(mi);
        } else if (message instanceof ServerMessage.Error unsupported && "unknown_type".equals(unsupported.code())
                && unsupported.messageId() == null && unsupported.message().contains("memory_request")) {
            // The backend has no memory: stop offering it.
            settingsService.setMemory(null);
            // A silent /memory refresh that hit a backend without memory uses up its counter here,
            // because no MemoryInfo will follow for it.
            if (silentMemoryLists > 0) {
                silentMemoryLists--;
            } else {
                conversation.addSystem(Tr.of("architect.memory.unsupported"));
            }
        } else if (message instanceof ServerMessage.SettingsChanged sc) {
            if (sc.planFirst() != null) SettingsCommands.planChangedByAnswer(this, this, sc.planFirst());
        } else if (message instanceof ServerMessage.Notice n) {
            // A style the backend doesn't know is forgotten locally, so it isn't sent again with
            // the next settings.
            if (UNKNOWN_STYLE.equals(n.text().key())) style = null;
            forReply(n.messageId()).addSystem(n.text());
        } else if (message instanceof ServerMessage.ReplyStart m) {
            SentFrame started = lastSent;
            // Once the backend starts a reply, the message can no longer be refused as a whole.
            // The retry offer therefore ends with the first ReplyStart for that id.
            if (started != null && started.id().equals(m.messageId())) lastSent = null;
            // A reply in engineer mode is handed to the engineer conversation under the backend's
            // id, even when the builder sent the message.
            if (ChatMode.ENGINEER.wire().equals(m.mode())) {
                engineerConversation.onReplyTakenOver(m.messageId());
            } else {
                forReply(m.messageId()).onReplyStart(m.messageId());
            }
        } else if (message instanceof ServerMessage.ReplyDelta m) {
            forReply(m.messageId()).onReplyDelta(m.messageId(), m.text());
        } else if (message instanceof ServerMessage.ReplyRetracted m) {
            forReply(m.messageId()).onReplyRetracted(m.messageId(), m.text());
        } else if (message instanceof ServerMessage.Progress m) {
            forReply(m.messageId()).onProgress(m.messageId(), m.step().stepId(), m.step().text(),
                    m.step().state(), m.step().reason());
        } else if (message instanceof ServerMessage.ReplyEnd m) {
            // The conversation is told first, then each hook in turn. A failing hook is logged and
            // reported, and the remaining hooks still run.
            forReply(m.messageId()).onReplyEnd(m.messageId(), m.usage() != null);
            for (Consumer<String> hook : replyEndHooks) {
                try {
                    hook.accept(m.messageId());
                } catch (RuntimeException ex) {
                    LOG.warn("Architect: reply-end hook failed", ex);
                    ErrorReporter.reportError("ws", ex);
                }
            }
        } else if (message instanceof ServerMessage.ToolCall call) {
            Connection c = connection;
            if (c != null) {
                // The connection is captured here, so the result goes back on the connection that
                // asked for it, or fails to send if that one has been dropped since.
                tools.dispatch(call).thenAccept(result -> {
                    c.send(result);
                    if (!observers.isEmpty()) notifyObservers(o -> o.onToolResult(call, result));
                });
            }
        } else if (message instanceof ServerMessage.Error unknown && "unknown_type".equals(unknown.code())
                && unknown.messageId() == null) {
            LOG.warn("Architect: backend doesn't support a frame we sent: {}", ApiKeyFile.redact(unknown.message()));
        } else if (message instanceof ServerMessage.Error e) {
            // A fatal handshake error marks the rejection as answered, so the REJECTED status that
            // follows adds no second line.
            if (Protocol.isFatalHandshakeError(e.code())) rejectionShown = true;
            Conversation errorIn = forReply(e.messageId());
            if (e.messageId() != null && Protocol.isRejection(e.code())) errorIn.onRejected(e.messageId());
            SentFrame refused = lastSent;
            // Only the most recently sent message can be retried, and only for a rejection
            // Protocol calls transient. Anything else falls through to a plain error line.
            boolean retryable = e.messageId() != null && refused != null && refused.id().equals(e.messageId())
                    && Protocol.isTransientRejection(e.code(), e.text() == null ? null : e.text().key());
            if (retryable) {
                offerRetry(errorIn, refused, e);
                return;
            }
            // Only a no_entitlement error carries a reason key for the paywall buttons; with null,
            // every other error gets none.
            String entKey = "no_entitlement".equals(e.code()) && e.text() != null ? e.text().key() : null;
            Tr tr = switch (e.code()) {
                case "busy" -> e.text() != null ? e.text() : Tr.of("architect.error.busy");
                case "too_long" -> Tr.of("architect.error.too_long");
                case "no_entitlement" -> AccountTexts.reason(e.text() == null ? null : e.text().key());
                default -> e.text() != null ? e.text() : Tr.literal(e.message());
            };
            errorIn.addError(tr, paywallActions(entKey));
        } else if (message instanceof ServerMessage.Share) {
            // Not handled by the session.
        } else if (message instanceof ServerMessage.Unknown u) {
            LOG.debug("Architect: ignoring unknown frame type '{}'", u.type());
        }
    }

    /** Whether a frame belongs to a reply that was in flight when the player left a world. */
    private boolean fromLeftReply(ServerMessage message) {
        String id;
        if (message instanceof ServerMessage.ReplyStart m) id = m.messageId();
        else if (message instanceof ServerMessage.ReplyDelta m) id = m.messageId();
        else if (message instanceof ServerMessage.Progress m) id = m.messageId();
        else if (message instanceof ServerMessage.ReplyEnd m) id = m.messageId();
        else if (message instanceof ServerMessage.ReplyRetracted m) id = m.messageId();
        else if (message instanceof ServerMessage.Notice n) id = n.messageId();
        else if (message instanceof ServerMessage.Error e) id = e.messageId();
        else return false;
        return id != null && leftReplies.contains(id);
    }

    /** The last message sent, kept so a transient refusal can be retried. */
    private record SentFrame(String id, String text, boolean imagesOnly,
                             @Nullable JsonArray attachments, @Nullable JsonObject state, ChatMode mode) {}

    /** Shows a transient refusal of the last message with a button to send it again. */
    private void offerRetry(Conversation in, SentFrame f, ServerMessage.Error e) {
        // Back where the player can edit or send it. A line the player typed meanwhile is
        // theirs, so the box only takes the text while it is empty.
        if (!f.imagesOnly() && input.isEmpty()) input.set(f.text());
        Tr line = switch (e.code()) {
            case "busy" -> e.text() != null
                    ? e.text() : Tr.of("architect.error.busy");
            default -> e.text() != null ? e.text() : Tr.literal(e.message());
        };
        // The holder lets the retry button reach the very line it sits on; the entry only exists
        // once addError has returned.
        java.util.concurrent.atomic.AtomicReference<ChatEntry> errorLine = new java.util.concurrent.atomic.AtomicReference<>();
        errorLine.set(in.addError(line, List.of(
                new ChatEntry.Action(Tr.of("architect.error.retry"), () -> retrySend(f, in, errorLine.get())))));
    }

    /** Resends a refused message as a new one; refuses again while busy or offline. */
    void retrySend(SentFrame f, Conversation shownIn, @Nullable ChatEntry errorLine) {
        // Compared by identity: any newer send, a /new or a disconnect replaces or clears
        // lastSent, and the old button then does nothing.
        if (lastSent != f) return; // a newer message went up meanwhile; that one owns the retry
        Conversation target = activeConversation();
        Connection c = connection;
        if (target.isBusy() || c == null || status != ConnectionStatus.CONNECTED) {
            target.addError(c != null && status == ConnectionStatus.CONNECTED ? Tr.of("architect.error.busy") : NOT_SENT);
            return;
        }
        // The resend gets a fresh id, so the backend treats it as a new message and not as a
        // duplicate of the refused one.
        String id = UUID.randomUUID().toString();
        if (!c.send(Protocol.userMessage(id, f.text(), f.attachments(), f.state(), f.mode().wire()))) {
            target.addError(NOT_SENT);
            return;
        }
        lastSent = new SentFrame(id, f.text(), f.imagesOnly(), f.attachments(), f.state(), f.mode());
        // The refused bubble and its error line are removed only after the resend went out. A
        // failed resend keeps both on screen.
        shownIn.removeRefused(f.id(), errorLine);
        // The box is only emptied when it still holds exactly the resent text; anything the player
        // has typed since is kept.
        if (input.text().strip().equals(f.text())) input.clear();
        target.addPlayerMessage(id, f.imagesOnly() ? Tr.of("architect.attach.images_only").resolve() : f.text());
    }

    /** Everything the account last reported. Null until a snapshot lands. */
    public ServerMessage.@Nullable AccountInfo accountInfo() {
        return accountInfo;
    }

    private ServerMessage.@Nullable AccountInfo accountInfo;

    /**
     * Takes in an account snapshot: keeps the flags a snapshot leaves out, says when a flag
     * changed, and shows why AI is unavailable when that changes.
     */
    private void onAccountInfo(ServerMessage.AccountInfo a) {
        // Snapshots may leave a flag out. A missing flag keeps the previous value, and a real
        // change is announced because it happened outside this client.
        ServerMessage.AccountInfo before = accountInfo;
        // A snapshot that did not carry the value must not erase it.
        if (a.improvementData() == null && before != null && before.improvementData() != null) {
            a = a.withImprovementData(before.improvementData());
        } else if (before != null && before.improvementData() != null && a.improvementData() != null
                && !before.improvementData().equals(a.improvementData())) {
            // It changed elsewhere. Never silent.
            conversation.addSystem(Tr.of(a.improvementData()
                    ? "architect.improvement.turned.on" : "architect.improvement.turned.off"));
        }
        // Kept the same way as improvement data.
        if (a.shareConversations() == null && before != null && before.shareConversations() != null) {
            a = a.withShareConversations(before.shareConversations());
        } else if (before != null && before.shareConversations() != null
                && a.shareConversations() != null
                && !before.shareConversations().equals(a.shareConversations())) {
            // Changed elsewhere: never silent.
            conversation.addSystem(Tr.of(a.shareConversations()
                    ? "architect.conversations.turned.on" : "architect.conversations.turned.off"));
        }
        // The ask flag is only ever raised here; askShareConversationsDone lowers it once the
        // player has answered.
        if (a.askShareConversations()) askPending = true;
        accountInfo = a;

        // The first snapshot counts as a change, so an account without AI explains why on connect.
        // After that, the explanation repeats only when the state or its reason changes.
        boolean changed = before == null || before.ai() != a.ai()
                || !Objects.equals(before.reasonKey(), a.reasonKey());
        if (!a.ai() && changed) {
            conversation.addSystem(
                    AccountTexts.reason(a.reasonKey()), paywallActions(a.reasonKey()));
        }
    }

    /** The backend's URL, from which the plans link is made. Null leaves no backend link. */
    public void setBackendUrl(@Nullable String url) {
        backendUrl = url;
    }

    /** Buttons for a paywall line: open the backend's plans page, or switch to an own key. */
    private List<ChatEntry.Action> paywallActions(@Nullable String reasonKey) {
        // The plans link is built from the backend URL. If the browser can't be opened, the link
        // is shown in the chat instead.
        String url = AccountTexts.plansUrl(backendUrl);
        return AccountTexts.actions(reasonKey, url,
                () -> {
                    try {
                        Blaze3D.openUri(URI.create(url));
                    } catch (RuntimeException e) {
                        // Opening failed: show the link instead.
                        conversation.addSystem(Tr.literal(url));
                    }
                },
                () -> runCommand("/provider own-key"));
    }

    /**
     * Stores the backend status, announces a change of the style it applied, and warns once on
     * reaching the plan limit.
     */
    private void onBackendStatus(ServerMessage.Status st) {
        backendStatus = st;
        String applied = st.style();
        // NOT_ANNOUNCED differs from null, so the first status always counts as a change. If that
        // first status has no style, nothing is said, because "off" is only announced after a real
        // style was shown.
        if (!Objects.equals(applied, announcedStyle)) {
            if (applied != null) {
                conversation.addSystem(Tr.of("architect.style.shown", applied));
            } else if (announcedStyle != null && !NOT_ANNOUNCED.equals(announcedStyle)) {
                conversation.addSystem(Tr.of("architect.style.off"));
            }
            announcedStyle = applied;
        }
        // The warning fires on the transition into "limit" only. Staying at the limit is quiet,
        // and leaving and re-entering it warns again.
        if ("limit".equals(st.planState()) && !"limit".equals(lastPlanState)) {
            conversation.addError(Tr.of("architect.plan.limit"));
        }
        lastPlanState = st.planState();
    }
}
