package dk.solmevia.telemetry;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends reports of client exceptions to the server as {@code client_error} frames, when the
 * setting is on and the server allows them. Only the exception type and stack frames are sent.
 */
public final class ErrorReporter {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** Limits per session. */
    static final int MAX_REPORTS = 5;
    /**
     * Caps the frames held before the welcome. Frames beyond the cap are dropped but still count
     * toward MAX_REPORTS.
     */
    static final int MAX_QUEUE = 5;
    static final int MAX_FRAMES = 40;
    static final int MAX_CAUSE_DEPTH = 3;

    /** The accepted values for {@code where}; anything else is sent as "other". */
    static final Set<String> WHERE = Set.of(
            "ws", "tool", "paste", "ghost", "screen", "render", "capture", "config", "other");

    /** The reporter used before {@link #install}: disabled, so it never sends anything. */
    private static final ErrorReporter GLOBAL = new ErrorReporter(
            () -> false, f -> false, daemonExecutor(), "", detectOs(),
            String.valueOf(Runtime.version().feature()));

    /** The reporter the static entry points forward to. */
    private static volatile ErrorReporter current = GLOBAL;

    /** Reads the live setting. */
    private final BooleanSupplier enabled;
    private final Predicate<String> sender;
    private final Executor executor;
    private final String loaderVersion;
    private final String os;
    private final String javaMajor;

    /** Guards the cap, the connection state and the unsent queue. */
    private final Object lock = new Object();
    /**
     * Holds the dedupe keys for this reporter's lifetime. onDisconnected never clears it, so a
     * repeated exception is taken at most once.
     */
    private final Set<String> seen = new HashSet<>();
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    /** Reports taken this session -- the queued ones included. */
    private int accepted;
    private boolean connected;
    private boolean welcomed;
    private boolean allowed;

    /**
     * @param enabled       Reads the live setting.
     * @param sender        Sends a finished frame ({@code session::sendFrame}).
     * @param executor      Where reports are sent from ({@link #daemonExecutor()}).
     * @param loaderVersion The loader version label.
     * @param os            The operating system label.
     * @param javaVersion   The Java major version.
     */
    public ErrorReporter(BooleanSupplier enabled, Predicate<String> sender, Executor executor,
                         String loaderVersion, String os, String javaVersion) {
        this.enabled = enabled;
        this.sender = sender;
        this.executor = executor;
        // Labels go through clean. os does not, since detectOs only returns fixed words.
        this.loaderVersion = clean(loaderVersion, 32);
        this.os = os;
        this.javaMajor = clean(javaVersion, 8);
    }

    // ---- install point -------------------------------------------------------------------

    public static void install(ErrorReporter r) {
        current = r;
    }

    /** Puts the no-op reporter back. */
    public static void uninstall() {
        current = GLOBAL;
    }

    /**
     * Reports an exception through the installed reporter.
     */
    public static void reportError(String where, @Nullable Throwable t) {
        current.report(where, t);
    }

    /**
     * The session opened.
     */
    public static void connected() {
        current.onConnected();
    }

    /**
     * The welcome arrived, carrying whether the server accepts reports.
     */
    public static void welcome(boolean errorReports) {
        current.onWelcome(errorReports);
    }

    /**
     * The session closed.
     */
    public static void disconnected() {
        current.onDisconnected();
    }

    /**
     * The setting changed.
     */
    public static void settingChanged() {
        current.onSettingChanged();
    }

    // ---- report capture ------------------------------------------------------------------

    /**
     * Reports an exception; a {@code null} throwable is ignored. Never throws.
     */
    public void report(String where, @Nullable Throwable t) {
        try {
            // The setting is read before taking the lock, so a disabled reporter never contends
            // for it.
            if (t == null || !enabled.getAsBoolean()) {
                return;
            }
            synchronized (lock) {
                // Before the session opens, reports are dropped rather than queued.
                if (!connected || accepted >= MAX_REPORTS) {
                    return;
                }
                // Dedupe runs before the count, so a repeat never uses up the cap. The key stays
                // seen even if the frame is later dropped.
                if (!seen.add(dedupeKey(t))) {
                    return;
                }
                // The slot is counted before the frame is built, so a report whose build fails
                // still uses it.
                accepted++;
            }
            // Built outside the lock, because walking the stacks can be slow. The state may change
            // in between, so it is checked again below.
            String frame = build(where, t);
            synchronized (lock) {
                if (!connected) {
                    return;
                }
                // Before the welcome, hold the frame until permission is known.
                if (!welcomed) {
                    // When the queue is full the frame is dropped quietly.
                    if (queue.size() < MAX_QUEUE) {
                        queue.add(frame);
                    }
                    return;
                }
                if (!allowed) {
                    return;
                }
            }
            // Handed to the executor outside the lock.
            send(frame);
        } catch (RuntimeException | LinkageError | StackOverflowError e) {
            // A failing reporter must never break the caller; the report is dropped.
        }
    }

    /**
     * The session opened; permission is not known yet.
     */
    public void onConnected() {
        synchronized (lock) {
            connected = true;
        }
    }

    /**
     * Permission is known; send the queued reports if allowed.
     */
    public void onWelcome(boolean errorReports) {
        // The queued frames are copied under the lock and sent after releasing it.
        List<String> flush = new ArrayList<>();
        synchronized (lock) {
            // Also marks the session connected, in case the welcome arrives without onConnected.
            connected = true;
            welcomed = true;
            allowed = errorReports;
            // The queue is cleared either way. If the server refuses reports or the setting is
            // off, the queued frames are discarded.
            if (errorReports && enabled.getAsBoolean()) {
                flush.addAll(queue);
            }
            queue.clear();
        }
        flush.forEach(this::send);
    }

    /**
     * The session closed -- the queued reports are dropped.
     */
    public void onDisconnected() {
        synchronized (lock) {
            connected = false;
            welcomed = false;
            allowed = false;
            accepted = 0;
            queue.clear();
        }
    }

    /**
     * The setting changed -- when turned off, queued reports are dropped.
     */
    public void onSettingChanged() {
        // Turning the setting on does nothing here. Only turning it off drops the queue.
        if (!enabled.getAsBoolean()) {
            synchronized (lock) {
                queue.clear();
            }
        }
    }

    // ---- sending and building -------------------------------------------------------------

    private void send(String frame) {
        try {
            executor.execute(() -> {
                try {
                    // The setting is read again on the send thread, because it may be turned off
                    // between queueing and sending.
                    if (enabled.getAsBoolean()) {
                        sender.test(frame);
                    }
                } catch (RuntimeException e) {
                    LOG.debug("Architect: error report not sent");
                }
            });
        } catch (RuntimeException e) {
            // The executor rejected the task; the report is dropped.
        }
    }

    /**
     * Builds the {@code client_error} frame for an exception.
     */
    String build(String where, Throwable t) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "client_error");
        // An unknown where label is sent as "other".
        o.addProperty("where", WHERE.contains(where) ? where : "other");
        o.add("exception", describe(t, 0));
        if (!loaderVersion.isEmpty()) {
            o.addProperty("loader_version", loaderVersion);
        }
        o.addProperty("os", os);
        if (!javaMajor.isEmpty()) {
            o.addProperty("java", javaMajor);
        }
        return o.toString();
    }

    private static JsonObject describe(Throwable t, int depth) {
        JsonObject e = new JsonObject();
        e.addProperty("type", clean(t.getClass().getName(), 200));
        JsonArray frames = new JsonArray();
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; i < st.length && i < MAX_FRAMES; i++) {
            JsonObject f = new JsonObject();
            f.addProperty("c", clean(st[i].getClassName(), 200));
            f.addProperty("m", clean(st[i].getMethodName(), 100));
            // Negative line numbers, as used for unknown or native frames, are sent as 0.
            f.addProperty("l", Math.max(st[i].getLineNumber(), 0));
            frames.add(f);
        }
        e.add("frames", frames);
        Throwable cause = t.getCause();
        // Stops at a self-cause. depth runs from 0 to MAX_CAUSE_DEPTH, so a frame describes at
        // most four exceptions: the top one and three causes.
        if (cause != null && cause != t && depth < MAX_CAUSE_DEPTH) {
            e.add("cause", describe(cause, depth + 1));
        }
        return e;
    }

    private static String dedupeKey(Throwable t) {
        StackTraceElement[] st = t.getStackTrace();
        // The message is left out of the key. An exception with no stack frames keys on its type
        // alone, for example "java.lang.IllegalStateException@".
        String top = st.length == 0 ? ""
                : st[0].getClassName() + "." + st[0].getMethodName() + ":" + st[0].getLineNumber();
        return t.getClass().getName() + "@" + top;
    }

    /**
     * Keeps only ASCII letters, digits and {@code _$.<>/-}, and at most {@code max} characters.
     */
    static String clean(@Nullable String s, int max) {
        if (s == null) {
            return "";
        }
        StringBuilder b = new StringBuilder(Math.min(s.length(), max));
        // The max limit counts kept characters, not input characters. Example: clean("a b!c", 2)
        // gives "ab".
        for (int i = 0; i < s.length() && b.length() < max; i++) {
            char c = s.charAt(i);
            boolean isAsciiPrintable =
                    (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') ||
                    c == '_' || c == '$' || c == '.' || c == '<' || c == '>' || c == '/' || c == '-';
            if (isAsciiPrintable) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Maps {@code os.name} to "windows", "mac", "linux" or "other".
     */
    public static String detectOs() {
        // A missing os.name becomes an empty string, which maps to "other".
        String n = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (n.contains("win")) {
            return "windows";
        }
        if (n.contains("mac") || n.contains("darwin")) {
            return "mac";
        }
        return n.contains("linux") || n.contains("nux") ? "linux" : "other";
    }

    /**
     * The executor reports are sent from: one daemon thread, started on the first report.
     */
    public static Executor daemonExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "architect-error-report");
            // Daemon, so a pending report never keeps the JVM alive at exit. Each call creates a
            // separate executor.
            t.setDaemon(true);
            return t;
        });
    }
}
