package dk.solmevia.sharing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dk.solmevia.i18n.Tr;
import dk.solmevia.net.ProtocolException;
import dk.solmevia.net.ServerMessage;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates community sharing over the feature's two peers: the game server
 * (for {@code share_pack} / {@code share_open}) and the Architect share service (for
 * everything stored).
 *
 * <p>Interested components register as a {@link Listener}, and this dispatcher routes
 * each {@code share_*} frame to them. Share service calls run on a worker and their
 * results are handed back on the client thread.
 */
public final class SharingClient {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** Translation-key namespace for every sharing message the server can send. */
    static final String KEY_PREFIX = "architect.share.";

    /** Notice key for a live-share update that failed. */
    static final String UPDATE_FAILED = "architect.share.update_failed";

    /** What a call did with the request. */
    public enum Result {
        /** Sent; the answer arrives later as an event. */
        SENT,
        /** The feature is off. */
        DISABLED,
        /** Not connected to the server. */
        NOT_CONNECTED,
        /** Sharing needs a signed-in account. */
        SIGNED_OUT,
        /** The input was rejected. */
        INVALID,
        /** The place is unknown (no server id, or no dimension). */
        NO_LOCATION
    }

    /** Hears what sharing produced. Default bodies, so a listener can ignore the rest. */
    public interface Listener {
        /** A share was created; {@code created.display()} is the code as shown. */
        default void onCreated(SharingProtocol.Created created) {}

        /** A share's preview is here. */
        default void onPreview(SharingProtocol.PreviewInfo preview) {}

        /** Your shares. */
        default void onList(SharingProtocol.ListInfo list) {}

        /** Something succeeded that has nothing to show. */
        default void onNotice(Tr text) {}

        /** {@code local} is true for notices born on this client. */
        default void onNotice(Tr text, boolean local) {
            onNotice(text);
        }

        /** Something went wrong. */
        default void onError(Tr text) {}

        /** {@code local} is true for errors born on this client. */
        default void onError(Tr text, boolean local) {
            onError(text);
        }

        /** The player asked for a preview from somewhere other than a button, e.g. a chat link. */
        default void onPreviewRequested(String code) {}

        /** {@code fromChat} says whether the request came from a chat link. */
        default void onPreviewRequested(String code, boolean fromChat) {
            onPreviewRequested(code);
        }

        /** A followed share was just kept up to date, or that attempt failed. */
        default void onLiveUpdate(LiveShares.Followed share, boolean applied) {}
    }

    /** Where the player is. */
    public interface Place {
        /** The dimension's id, e.g. {@code minecraft:overworld}, or null with no world. */
        @Nullable String dimension();

        /** The server's stable id, or {@code ""} when there is none. */
        String serverHash();
    }

    /** An authenticated call against the HTTP layer; a lambda handed the current token. */
    @FunctionalInterface
    interface Authed {
        JsonObject call(String token, HostedShares service) throws HostedShares.Failure;
    }

    /** An anonymous call against the HTTP layer. */
    @FunctionalInterface
    interface Anonymous {
        JsonObject call(HostedShares service) throws HostedShares.Failure;
    }

    private final BooleanSupplier enabled;
    private final Predicate<String> send;
    private final BooleanSupplier connected;
    private final Place place;
    private final Supplier<@Nullable HostedShares> hosted;
    private final Supplier<ShareAccount> account;
    private final Executor worker;
    private final Executor clientThread;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** At most one {@code share_pack} is awaited. */
    private boolean packing;
    private boolean packingWithLocation;

    /** Whether the create being packed makes a live share. */
    private boolean packingLive;

    /** The game build id passed to the create being packed. */
    private @Nullable String packingBuild;

    private final LiveShares live;

    /** Compatibility notes by share code, filled in as shares are fetched; the 16 latest are kept. */
    private final Map<String, SharingProtocol.VersionNote> versionNotes =
            new LinkedHashMap<>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SharingProtocol.VersionNote> e) {
            return size() > 16;
        }
    };

    public SharingClient(BooleanSupplier enabled, Predicate<String> send,
                         BooleanSupplier connected, Place place,
                         Supplier<@Nullable HostedShares> hosted, Supplier<ShareAccount> account,
                         Executor worker, Executor clientThread) {
        this(enabled, send, connected, place, hosted, account, worker, clientThread,
                LiveShares.Host.NONE, null);
    }

    public SharingClient(BooleanSupplier enabled, Predicate<String> send,
                         BooleanSupplier connected, Place place,
                         Supplier<@Nullable HostedShares> hosted, Supplier<ShareAccount> account,
                         Executor worker, Executor clientThread,
                         LiveShares.Host liveHost, @Nullable Path liveFile) {
        this.enabled = enabled;
        this.send = send;
        this.connected = connected;
        this.place = place;
        this.hosted = hosted;
        this.account = account;
        this.worker = worker;
        this.clientThread = clientThread;
        this.live = new LiveShares(this, liveHost, liveFile);
    }

    /** The compatibility note a fetched share came with, for rendering a banner; or null. */
    public SharingProtocol.@Nullable VersionNote versionNote(String code) {
        return versionNotes.get(code);
    }

    /** The live-share state. */
    public LiveShares live() {
        return live;
    }

    /** Read before every command and reply, so a config toggle takes effect at once. */
    public boolean enabled() {
        return enabled.getAsBoolean();
    }

    public Runnable addListener(Listener listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /**
     * Asks the game server to pack a build for sharing; the package is uploaded when it
     * comes back.
     */
    public Result create(@Nullable String region, @Nullable Integer ghostId, String title,
                         SharingProtocol.@Nullable Location location) {
        return create(region, ghostId, title, location, false, null);
    }

    /**
     * As {@link #create(String, Integer, String, SharingProtocol.Location)}, optionally
     * creating a live share. {@code gameBuildId} is the ghost's game-side id, kept with
     * the live share.
     */
    public Result create(@Nullable String region, @Nullable Integer ghostId, String title,
                         SharingProtocol.@Nullable Location location, boolean live,
                         @Nullable String gameBuildId) {
        if (!enabled()) return Result.DISABLED;
        if (!account.get().signedIn()) return Result.SIGNED_OUT;

        String serverHash = null;
        if (location != null) {
            serverHash = place.serverHash();
            if (serverHash.isEmpty()) return Result.NO_LOCATION;
        }

        String frame;
        try {
            frame = SharingProtocol.pack(region, ghostId, title, location, serverHash);
        } catch (IllegalArgumentException e) {
            return Result.INVALID;
        }
        Result r = send(frame);
        if (r == Result.SENT) {
            packing = true;
            packingWithLocation = location != null;
            packingLive = live;
            packingBuild = gameBuildId;
        }
        return r;
    }

    /** Asks the game server to pack a live share's build. */
    Result packLive(String region, String title) {
        if (!enabled() || !account.get().signedIn()) return Result.SIGNED_OUT;
        try {
            return send(SharingProtocol.pack(region, null, title, null, null));
        } catch (IllegalArgumentException e) {
            return Result.INVALID;
        }
    }

    /** Whether a create is waiting for its package. */
    boolean packingCreate() {
        return packing;
    }

    /** Whether a location can be attached: it needs a server id. */
    public boolean locationAvailable() {
        return !place.serverHash().isEmpty();
    }

    /** The dimension to remind about, or null with no world loaded. */
    public @Nullable String dimension() {
        return place.dimension();
    }

    /** Fetches a share from the share service and asks the game server to preview it. */
    public Result preview(String code) {
        if (!enabled()) return Result.DISABLED;
        String dimension = place.dimension();
        if (dimension == null) return Result.NO_LOCATION;

        String c = ShareCodes.normalize(code);
        if (c == null) return Result.INVALID;
        if (!connected.getAsBoolean()) return Result.NOT_CONNECTED;

        String serverHash = place.serverHash();
        http(null, s -> s.fetch(c, serverHash), body -> {
            SharingProtocol.VersionNote note = SharingProtocol.versionNote(body);
            if (note != null) {
                versionNotes.put(c, note);
            } else {
                versionNotes.remove(c);
            }

            try {
                live.onFetched(SharingProtocol.liveMeta(body, c));
            } catch (ProtocolException e) {
                LOG.debug("Architect: no live fields in a fetched share: {}", e.getMessage());
            }

            String frame;
            try {
                frame = SharingProtocol.preview(c, dimension,
                        SharingProtocol.fetchedShare(body, c));
            } catch (ProtocolException | IllegalArgumentException e) {
                LOG.warn("Architect: refused a malformed share from the share service: {}",
                        e.getMessage());
                localError("bad_reply");
                return;
            }
            if (!send.test(frame)) {
                each(l -> l.onError(Tr.of("architect.error.not_connected"), true));
            }
        });
        return Result.SENT;
    }

    /** Asks the game server to open a share at the given origin. */
    public Result open(String region, BlockPos anchor, boolean useSharedLocation) {
        return open(region, anchor, useSharedLocation, false);
    }

    /**
     * As {@link #open(String, BlockPos, boolean)}; {@code follow} also marks the share to
     * be kept up to date.
     */
    public Result open(String region, BlockPos anchor, boolean useSharedLocation,
                       boolean follow) {
        if (!enabled()) return Result.DISABLED;
        String code = ShareCodes.normalize(region);
        if (code != null) live.followIntent(code, follow);
        try {
            return send(SharingProtocol.open(region, anchor, useSharedLocation));
        } catch (IllegalArgumentException e) {
            return Result.INVALID;
        }
    }

    /** Lists the player's own shares. */
    public Result list() {
        if (!enabled()) return Result.DISABLED;
        return signedIn((token, s) -> s.mine(token), body -> {
            try {
                SharingProtocol.ListInfo li = SharingProtocol.parseList(body);
                each(l -> l.onList(li));
            } catch (ProtocolException e) {
                LOG.warn("Architect: refused a malformed share list: {}", e.getMessage());
                localError("bad_reply");
            }
        });
    }

    /** Deletes the player's own share. */
    public Result revoke(String region) {
        if (!enabled()) return Result.DISABLED;
        String code = ShareCodes.normalize(region);
        if (code == null) return Result.INVALID;
        return signedIn((token, s) -> {
            s.revoke(token, code);
            return new JsonObject();
        }, body -> {
            /* A revoked live share is no longer tracked. */
            live.forgetOwned(code);
            localNotice(Tr.of("architect.share.revoked", ShareCodes.display(code)));
        });
    }

    /** Reports another person's share. */
    public Result report(String region, @Nullable String reason) {
        if (!enabled()) return Result.DISABLED;
        String code = ShareCodes.normalize(region);
        if (code == null) return Result.INVALID;
        return signedIn((token, s) -> {
            s.report(token, code, reason);
            return new JsonObject();
        }, body ->
                localNotice(Tr.of("architect.share.reported", ShareCodes.display(code))));
    }

    /** A preview request from a clicked chat link. */
    public Result requestPreviewFromChat(String region) {
        return requestPreview(region, true);
    }

    /**
     * Hands a preview request to the listeners.
     *
     * @param fromChat lets a listener say where the request came from
     */
    public Result requestPreview(String region, boolean fromChat) {
        if (!enabled()) return Result.DISABLED;
        String code = ShareCodes.normalize(region);
        if (code == null) return Result.INVALID;
        if (listeners.isEmpty()) {
            LOG.info("Architect: share {} clicked, but no preview UI is installed yet",
                    ShareCodes.display(code));
        }
        for (Listener l : listeners) deliver(() -> l.onPreviewRequested(code, fromChat));
        return Result.SENT;
    }

    /** Routes a parsed server message. Anything that is not sharing is ignored. */
    void onFrame(ServerMessage message) {
        if (!enabled()) return;
        if (message instanceof ServerMessage.Share s) {
            onReply(s);
        } else if (message instanceof ServerMessage.Notice n
                && n.text().key().startsWith(KEY_PREFIX)) {
            /* Clear the live update before notifying, so listeners see it as over. */
            if (UPDATE_FAILED.equals(n.text().key())) live.onApplyFailed();
            each(l -> l.onNotice(n.text(), false));
        } else if (message instanceof ServerMessage.Error e
                && e.text() != null
                && e.text().key().startsWith(KEY_PREFIX)) {
            /* A sharing error ends whatever pack or live update was waiting. */
            packing = false;
            if (live.packing()) live.onPackFailed();
            if (live.applyingAny()) live.onApplyFailed();
            each(l -> l.onError(e.text(), false));
        } else if (message instanceof ServerMessage.Error e
                && live.applyingAny()) {
            /* Any other error during a live update counts as a failed update. */
            live.onApplyFailed();
            each(l -> l.onNotice(Tr.of(UPDATE_FAILED), false));
        }
    }

    /** Handles a {@code share_*} reply frame from the game server. */
    private void onReply(ServerMessage.Share s) {
        try {
            switch (s.type()) {
                case "share_packed" -> {
                    SharingProtocol.Packed p = SharingProtocol.parsePacked(s.body());

                    /* A pack requested by the live shares, not by a create. */
                    if (live.packing() && !packing) {
                        live.onPacked(p);
                        return;
                    }

                    if (!packing) {
                        LOG.debug("Architect: ignoring a share package nobody asked for");
                        return;
                    }
                    packing = false;

                    /* Never upload a location the player did not ask to share. */
                    if (p.location() != null && !packingWithLocation) {
                        LOG.warn("Architect: dropping a location the player did not opt in to");
                        p = new SharingProtocol.Packed(p.packageB64(), p.title(), null,
                                p.anchor());
                    }
                    upload(p, packingLive, packingBuild);
                }
                case "share_preview_info" -> {
                    SharingProtocol.PreviewInfo p = SharingProtocol.parsePreview(s.body());
                    each(l -> l.onPreview(p));
                }
                case "share_opened" -> live.onOpened(SharingProtocol.parseOpened(s.body()));
                case "share_updated" -> live.onUpdated(SharingProtocol.parseUpdated(s.body()));
                default -> LOG.debug("Architect: ignoring share frame '{}'", s.type());
            }
        } catch (ProtocolException e) {
            packing = false;
            LOG.warn("Architect: refused a malformed '{}' frame: {}", s.type(), e.getMessage());
            localError("bad_reply");
        }
    }

    /** Uploads a package, refreshing the sign-in once if it had lapsed. */
    private void upload(SharingProtocol.Packed packed, boolean live, @Nullable String gameBuildId) {
        if (signedIn((token, s) -> s.create(token, packed, live), body -> {
            try {
                SharingProtocol.Created c = SharingProtocol.parseCreated(body);
                LOG.info("Architect: shared a build as {}", c.display());

                /* Only a live share confirmed by the service is tracked. */
                if (live && c.live()) {
                    this.live.addOwned(c.code(), gameBuildId, c.title(), packed.anchor());
                }
                each(l -> l.onCreated(c));
            } catch (ProtocolException e) {
                LOG.warn("Architect: refused a malformed share answer: {}", e.getMessage());
                localError("bad_reply");
            }
        }) == Result.SIGNED_OUT) {
            localError("signed_out");
        }
    }

    /** Live-share work, driven from the client tick. */
    public void tick() {
        if (enabled()) live.tick();
    }

    /**
     * Watches tool results: a successful update_ghost hands its build id to the client
     * thread for the live shares; anything else changes nothing.
     */
    public void onToolResult(String tool, String resultFrame) {
        if (!enabled() || !"update_ghost".equals(tool)) return;
        String buildId = null;
        try {
            JsonObject o = JsonParser.parseString(resultFrame).getAsJsonObject();
            if (o.get("ok") == null || !o.get("ok").getAsBoolean()) return;
            if (o.get("result") instanceof JsonObject r
                    && r.get("build_id") instanceof JsonPrimitive p
                    && p.isString()) {
                buildId = p.getAsString();
            }
        } catch (RuntimeException e) {
            return;
        }
        if (buildId != null) {
            String id = buildId;
            clientThread.execute(() -> live.onGhostVersion(id));
        }
    }

    // ---- used by LiveShares ----

    /** A signed-in share call that reports failures to the caller. */
    Result signedInCall(Authed call, Consumer<JsonObject> done,
                        Consumer<HostedShares.Failure> failed) {
        ShareAccount acc = account.get();
        if (!acc.signedIn()) return Result.SIGNED_OUT;
        acc.accessToken().thenAccept(token -> {
            if (token == null) { failed.accept(new HostedShares.Failure("signed_out")); return; }
            http(token, s -> call.call(token, s), done, () -> acc.refresh().thenAccept(ok -> {
                if (!ok) { failed.accept(new HostedShares.Failure("signed_out")); return; }
                acc.accessToken().thenAccept(fresh -> {
                    if (fresh == null) failed.accept(new HostedShares.Failure("signed_out"));
                    else http(fresh, s -> call.call(fresh, s), done,
                            () -> failed.accept(new HostedShares.Failure("signed_out")), failed);
                });
            }), failed);
        });
        return Result.SENT;
    }

    /** An anonymous share call. */
    void anonymousCall(Anonymous call, Consumer<JsonObject> done,
                       Consumer<HostedShares.Failure> failed) {
        http(null, call, done, () -> failed.accept(new HostedShares.Failure("signed_out")),
                failed);
    }

    boolean connected() {
        return connected.getAsBoolean();
    }

    boolean sendFrame(String frame) {
        return send.test(frame);
    }

    /** A notice born on this client. */
    void notice(Tr text) {
        localNotice(text);
    }

    void liveUpdate(LiveShares.Followed share, boolean applied) {
        each(l -> l.onLiveUpdate(share, applied));
    }

    private Result signedIn(Authed call, Consumer<JsonObject> done) {
        ShareAccount acc = account.get();
        if (!acc.signedIn()) return Result.SIGNED_OUT;
        acc.accessToken().thenAccept(token -> {
            if (token == null) { localError("signed_out"); return; }
            http(token, s -> call.call(token, s), done, () -> acc.refresh().thenAccept(ok -> {
                if (!ok) { localError("signed_out"); return; }
                acc.accessToken().thenAccept(fresh -> {
                    if (fresh == null) localError("signed_out");
                    else http(fresh, s -> call.call(fresh, s), done,
                            () -> localError("signed_out"));
                });
            }));
        });
        return Result.SENT;
    }

    private void http(@Nullable String token, Anonymous call, Consumer<JsonObject> done) {
        http(token, call, done, () -> localError("signed_out"));
    }

    private void http(@Nullable String token, Anonymous call, Consumer<JsonObject> done,
                      Runnable onExpired) {
        http(token, call, done, onExpired, bad -> {
            LOG.info("Architect: share service call failed ({})", bad.reason());
            localError(bad.reason());
        });
    }

    /**
     * Runs the call on the worker, hands the reply back on the client thread, and passes
     * an expired sign-in to {@code onExpired}.
     */
    private void http(@Nullable String token, Anonymous call, Consumer<JsonObject> done,
                      Runnable onExpired, Consumer<HostedShares.Failure> failed) {
        HostedShares service = hosted.get();
        if (service == null) { failed.accept(new HostedShares.Failure("unavailable")); return; }
        worker.execute(() -> {
            JsonObject body = null;
            HostedShares.Failure failure = null;
            try {
                body = call.call(service);
            } catch (HostedShares.Failure f) {
                failure = f;
            } catch (RuntimeException e) {
                failure = new HostedShares.Failure("unavailable");
            }
            JsonObject ok = body;
            HostedShares.Failure bad = failure;
            clientThread.execute(() -> {
                if (ok != null) done.accept(ok);
                else if (bad != null && bad.expired() && token != null) onExpired.run();
                else if (bad != null) failed.accept(bad);
            });
        });
    }

    private Result send(String frame) {
        return send.test(frame) ? Result.SENT : Result.NOT_CONNECTED;
    }

    void localError(String reason) {
        Tr text = Tr.of(KEY_PREFIX + "error." + reason);
        each(l -> l.onError(text, true));
    }

    private void localNotice(Tr text) {
        each(l -> l.onNotice(text, true));
    }

    private void each(Consumer<Listener> event) {
        for (Listener l : listeners) deliver(() -> event.accept(l));
    }

    private static void deliver(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            LOG.warn("Architect: a sharing listener failed", e);
        }
    }
}
