package dk.solmevia.net;

import dk.solmevia.provider.ApiKeyFile;
import dk.solmevia.telemetry.ErrorReporter;
import dk.solmevia.telemetry.FirstRun;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebSocket to the backend: hello handshake and reconnect with jittered exponential
 * backoff. A fatal handshake error or a policy-violation close (1008) rejects the session
 * for good; a revoked (4403) or replaced (4409) session stops and reports the close code;
 * a service restart (1012) reconnects after a short delay.
 *
 * <p>The socket runs on Java's HttpClient thread pools; every state change happens under the object
 * monitor, and listener callbacks are delivered on the caller-supplied {@link Executor}.
 */
public final class BackendConnection implements Connection {

    /** Receives lifecycle + inbound messages. Callbacks run on the executor passed to the constructor. */
    public interface Listener {
        void onStatus(ConnectionStatus status, @Nullable String detail);

        void onMessage(ServerMessage msg);

        /** The backend closed the session with {@link #CLOSE_REVOKED} or {@link #CLOSE_REPLACED}. */
        default void onCloseCode(int code) {}

        /** The backend is restarting (close 1012); a reconnect follows. */
        default void onRestarting() {}
    }

    /** Close code: the access was revoked. */
    public static final int CLOSE_REVOKED = 4403;

    /** Close code: the session was replaced by another one. */
    public static final int CLOSE_REPLACED = 4409;

    /** Close code the backend sends when it restarts on purpose. */
    public static final int CLOSE_SERVICE_RESTART = 1012;

    private static final Logger LOG = LoggerFactory.getLogger("architect");
    private static final long MIN_BACKOFF_MS = 1000;
    private static final long MAX_BACKOFF_MS = 30_000;
    private static final int CLOSE_POLICY_VIOLATION = 1008;
    private final URI uri;
    /** Built fresh per handshake, so each reconnect sends the current hello. */
    private final Supplier<String> helloFrame;
    private final Executor callbackExecutor;
    private final Listener listener;
    private final HttpClient http;
    private final ScheduledExecutorService scheduler;
    /**
     * This is the floor the backoff returns to after a Welcome and on a service restart.
     */
    private final long minBackoffMs;

    /**
     * Both flags are one-way. Once set, nothing here clears them.
     */
    private boolean started;
    private boolean stopped;
    /** Bumped on every new connection attempt and on stop(); lets stale async callbacks
     *  detect that a newer state (or a shutdown) superseded them. */
    private int generation;

    private @Nullable WebSocket socket;
    /**
     * This is true only after a Welcome on the current generation, and send() refuses frames until
     * then.
     */
    private boolean handshakeDone;
    private long backoffMs;
    /** Serializes sends: WebSocket.sendText throws if a send is already in flight. */
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);

    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;

    /**
     * @param uri   the backend's WebSocket address
     * @param helloFrame the raw hello JSON frame, sent right after the transport opens
     * @param callbackExecutor where listener callbacks run
     */
    public BackendConnection(URI uri, String helloFrame, Executor callbackExecutor, Listener listener) {
        this(uri, () -> helloFrame, callbackExecutor, listener);
    }

    public BackendConnection(URI uri, Supplier<String> helloFrame,
                             Executor callbackExecutor, Listener listener) {
        this(uri, helloFrame, callbackExecutor, listener, MIN_BACKOFF_MS);
    }

    /** Test seam: a small backoff floor so the reconnect tests run quickly (production 1s). */
    BackendConnection(URI uri, Supplier<String> helloFrame,
                      Executor callbackExecutor, Listener listener, long minBackoffMs) {
        this.minBackoffMs = minBackoffMs;
        this.backoffMs = minBackoffMs;
        this.uri = uri;
        this.helloFrame = helloFrame;
        this.callbackExecutor = callbackExecutor;
        this.listener = listener;
        this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        // The single daemon thread keeps reconnect timers from holding the JVM open. stop() shuts
        // it down for good.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "architect-ws-reconnect");
            t.setDaemon(true);
            return t;
        });
    }

    /** Start connecting. Safe to call once; later calls are ignored. */
    @Override
    public synchronized void start() {
        // Calling start() after stop() does nothing.
        if (started || stopped) return;
        started = true;
        connect();
    }

    public synchronized ConnectionStatus status() {
        return status;
    }

    /**
     * Queue a raw frame for sending. Returns false when there is no socket or the handshake
     * has not completed yet.
     */
    @Override
    public synchronized boolean send(String frame) {
        // The hello goes through sendRaw directly, so it is always the first frame and needs no
        // handshake.
        if (socket == null || !handshakeDone) return false;
        sendRaw(socket, frame);
        return true;
    }

    /**
     * Stop for good and close the socket. The normal close is queued on the send chain, so it
     * goes out after every frame already queued.
     */
    @Override
    public synchronized void stop() {
        stopped = true;
        generation++; // invalidate any pending reconnect or in-flight callback
        if (socket != null) {
            WebSocket ws = socket;
            // handle() swallows an earlier failed send so the close frame still goes out.
            sendChain = sendChain.<Void>handle((v, e) -> null)
                .thenCompose(v -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye"));
            // The socket is cleared at once so send() returns false while the close is still
            // pending.
            socket = null;
        }
        // shutdownNow drops any pending reconnect timer. The scheduler cannot be restarted
        // afterwards.
        scheduler.shutdownNow();
        setStatus(ConnectionStatus.DISCONNECTED, null);
    }

    /** Dev/test hook: abort the live socket as if the link broke (no close frame) and
     *  reconnect with the usual backoff. No-op without a live socket or after stop(). */
    @Override
    public synchronized void simulateDrop() {
        final WebSocket ws = this.socket;
        if (ws == null || stopped) return;
        // Bumping the generation before abort makes the aborted socket's onClose/onError callbacks
        // stale. The new generation still passes the check in scheduleReconnect.
        final int gen = ++this.generation;  // invalidate this socket's own callbacks
        ws.abort();
        scheduleReconnect(gen, "connection lost");
    }

    private synchronized void connect() {
        if (stopped) return;
        // Each attempt gets its own generation, captured by its SocketListener and by the
        // completion below.
        final int gen = ++generation;
        handshakeDone = false;
        setStatus(ConnectionStatus.CONNECTING, null);

        WebSocket.Builder wsb = http.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(5));

        wsb.buildAsync(uri, new SocketListener(gen)).whenComplete((ws, err) -> {
            synchronized (BackendConnection.this) {
                if (gen != generation) { // stopped, or superseded by a newer attempt
                    // A socket that opened after being superseded is aborted instead of being left
                    // open.
                    if (ws != null) ws.abort();
                    return;
                }
                if (err != null) {
                    LOG.info("Architect: could not connect to {}: {}", uri, rootMessage(err));
                    scheduleReconnect(gen, "cannot reach the backend");
                    return;
                }
                socket = ws;
                // A fresh chain means nothing still queued for the old socket can delay the new
                // hello.
                sendChain = CompletableFuture.completedFuture(null);
                String hello = helloFrame.get();
                sendRaw(ws, hello);
                // Marked only once the hello send has completed.
                sendChain = sendChain.thenRun(FirstRun::markSent);
            }
        });
    }

    private void sendRaw(WebSocket ws, String frame) {
        // Each send waits for the previous one to finish, and handle() keeps one failed send from
        // blocking all later ones.
        sendChain = sendChain.handle((v, e) -> null).thenCompose(v -> ws.sendText(frame, true));
    }

    private synchronized void scheduleReconnect(int gen, String detail) {
        if (gen != generation || stopped) return; // a newer attempt or shutdown superseded this
        // Equal jitter: keep half of the exponential delay, randomize the rest, so clients
        // that lost the link together don't reconnect in lockstep.
        long delay = backoffMs / 2 + ThreadLocalRandom.current().nextLong(backoffMs / 2 + 1);
        backoffMs = Math.min(backoffMs * 2, MAX_BACKOFF_MS);
        reconnectAfter(gen, detail, delay);
    }

    /** The drop was a planned restart (see {@link #CLOSE_SERVICE_RESTART}): reset the backoff,
     *  tell the listener, and reconnect after a delay between one and three times the backoff floor. */
    private synchronized void restarting(int gen) {
        if (gen != generation || stopped) return;
        backoffMs = minBackoffMs;
        callbackExecutor.execute(listener::onRestarting);
        // With the production 1000 ms floor, the delay is 1000–3000 ms.
        reconnectAfter(gen, "updating", minBackoffMs + ThreadLocalRandom.current().nextLong(2 * minBackoffMs + 1));
    }

    private synchronized void reconnectAfter(int gen, String detail, long delay) {
        // Clearing the socket makes send() return false until a new handshake finishes.
        socket = null;
        handshakeDone = false;
        setStatus(ConnectionStatus.DISCONNECTED, detail);
        scheduler.schedule(() -> {
            synchronized (BackendConnection.this) {
                // stop() or simulateDrop() may have bumped the generation while this waited.
                if (gen == generation) connect(); // skip if superseded while waiting
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void rejected(int gen, String detail) {
        if (gen != generation) return;
        // Bumping the generation too makes any later callback or pending timer for this socket a
        // no-op.
        stopped = true; // no reconnect after a rejection
        generation++;
        socket = null;
        setStatus(ConnectionStatus.REJECTED, detail);
    }

    /**
     * The backend closed us with a terminal close code (4403 revoked / 4409 replaced). Stops
     * without reconnecting, reports the code to the listener, then drops to DISCONNECTED.
     */
    private synchronized void closedByBackend(int gen, int code) {
        if (gen != generation) return;
        stopped = true;
        generation++;
        socket = null;
        handshakeDone = false;
        // The close code is queued before the DISCONNECTED status notice.
        callbackExecutor.execute(() -> listener.onCloseCode(code));
        setStatus(ConnectionStatus.DISCONNECTED, null);
    }

    private void setStatus(ConnectionStatus s, @Nullable String detail) {
        status = s;
        // The field updates synchronously, but the listener call is only queued, never run while
        // the monitor is held.
        callbackExecutor.execute(() -> listener.onStatus(s, detail));
    }

    private static String rootMessage(Throwable t) {
        while (t.getCause() != null) t = t.getCause();
        return t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "");
    }

    private final class SocketListener implements WebSocket.Listener {
        private final int gen;
        /**
         * Text messages may arrive in fragments, and they are accumulated until the last one.
         */
        private final StringBuilder partial = new StringBuilder();
        private @Nullable String fatalError;

        SocketListener(int gen) {
            this.gen = gen;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                String text = partial.toString();
                partial.setLength(0);
                handleFrame(text);
            }
            // Without requesting the next message after every fragment, the socket delivers
            // nothing further.
            ws.request(1);
            // The fragment is already copied into partial, so null lets the data be released at
            // once.
            return null;
        }

        private void handleFrame(String text) {
            ServerMessage msg;
            try {
                msg = Protocol.parse(text);
            } catch (ProtocolException e) {
                // Log then drop: one bad frame must not kill the whole session.
                LOG.warn("Architect: ignoring bad frame from backend: {}", ApiKeyFile.redact(e.getMessage()));
                ErrorReporter.reportError("ws", e);
                return;
            }
            synchronized (BackendConnection.this) {
                // Frames from a superseded socket are dropped entirely, including the listener
                // call.
                if (gen != generation) return;
                if (msg instanceof ServerMessage.Welcome w) {
                    handshakeDone = true;
                    backoffMs = minBackoffMs;
                    LOG.info("Architect: connected, session {}", w.sessionId());
                    setStatus(ConnectionStatus.CONNECTED, null);
                } else if (msg instanceof ServerMessage.Error e && !handshakeDone && Protocol.isFatalHandshakeError(e.code())) {
                    // A fatal error seen before the handshake is only remembered. The close that
                    // follows then rejects instead of reconnecting.
                    fatalError = e.message();
                }
            }
            // Every parsed message reaches the listener, including Welcome and Error, after any
            // status change it caused.
            callbackExecutor.execute(() -> listener.onMessage(msg));
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            LOG.info("Architect: connection closed ({} {})", code, reason);
            // 4403/4409 win over a remembered fatal error. A restart counts only without one, and
            // a fatal error's message is preferred over the close reason.
            if (code == CLOSE_REVOKED || code == CLOSE_REPLACED) {
                closedByBackend(gen, code);
            } else if (code == CLOSE_SERVICE_RESTART && fatalError == null) {
                restarting(gen);
            } else if (fatalError != null || code == CLOSE_POLICY_VIOLATION) {
                rejected(gen, fatalError != null ? fatalError : reason);
            } else {
                scheduleReconnect(gen, "connection lost");
            }
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            LOG.info("Architect: connection error: {}", rootMessage(error));
            // Transport errors always reconnect with backoff and never reject the session.
            scheduleReconnect(gen, "connection lost");
        }
    }
}
