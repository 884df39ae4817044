package dk.solmevia.creative;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.solmevia.creative.builds.Feedback;
import dk.solmevia.io.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns command feedback off for a paste and back on afterwards.
 *
 * <p>The rule is read before it is changed, and changed only if it was on. A flag file is written
 * before the rule is turned off, so an interrupted paste leaves a record of what to restore.
 *
 * <p>Set replies are hidden only within a short window after our own restore.
 */
public final class CommandFeedback implements Feedback {

    static final String RULE = "send_command_feedback";

    /** Translation key of the gamerule query reply. */
    static final String QUERY_KEY = "commands.gamerule.query";

    /** Translation key of the gamerule set reply. */
    static final String SET_KEY = "commands.gamerule.set";

    /** How long a lost reply may stall a paste; the rule is then left alone. */
    static final long QUERY_TIMEOUT_MS = 3_000L;

    /** How long after a restore to keep swallowing set replies. */
    static final long HIDE_WINDOW_MS = 10_000L;

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** What this needs from the server connection. */
    public interface Server {
        /** The current server's identity, or null when there is none. */
        @Nullable String serverKey();

        /** Whether the local player may set gamerules. */
        boolean operator();

        /** Sends a command; true if it was sent. */
        boolean send(String command);
    }

    private final Server server;
    private final Path flagFile;
    private final Executor clientThread;
    private final LongSupplier clock;
    private final long queryTimeoutMs;

    private @Nullable CompletableFuture<@Nullable Boolean> query;
    private @Nullable String changedOn;
    private int hideSetReplies;
    private long hideUntil;
    private @Nullable String pendingServer;
    private boolean pendingLoaded;

    public CommandFeedback(Server server, Path flagFile, Executor clientThread, LongSupplier clock) {
        this(server, flagFile, clientThread, clock, QUERY_TIMEOUT_MS);
    }

    CommandFeedback(Server server, Path flagFile, Executor clientThread, LongSupplier clock, long queryTimeoutMs) {
        this.server = server;
        // Once absolute and normalized, the path has a parent for writeFlag's createDirectories.
        this.flagFile = flagFile.toAbsolutePath().normalize();
        this.clientThread = clientThread;
        this.clock = clock;
        this.queryTimeoutMs = queryTimeoutMs;
    }

    @Override
    public CompletableFuture<Void> beforePaste() {
        String key = server.serverKey();
        // No query is made with no server, or while a change from an earlier paste is still
        // outstanding.
        if (key == null || changedOn != null) return CompletableFuture.completedFuture(null);

        var q = new CompletableFuture<@Nullable Boolean>();
        // query is set before sending, so a reply that arrives at once is matched in
        // onGameMessage.
        query = q;
        if (!server.send("gamerule " + RULE)) {
            query = null;
            return CompletableFuture.completedFuture(null);
        }
        // A null value means no reply came within queryTimeoutMs.
        return q.completeOnTimeout(null, queryTimeoutMs, TimeUnit.MILLISECONDS)
                // Continues on the client thread.
                .handleAsync((value, err) -> {
                    // A newer query that replaced this one is left in place.
                    if (query == q) query = null;
                    if (value == null) {
                        LOG.warn("Architect: no reply to the {} query; pasting without turning command feedback off",
                                RULE);
                        return null;
                    }
                    // If the rule is already off, or the server changed while waiting, nothing is
                    // changed or recorded.
                    if (!value || !key.equals(server.serverKey())) return null;
                    try {
                        writeFlag(key);
                    } catch (IOException e) {
                        // Without the flag an interrupted paste could leave the rule off, so it stays on.
                        LOG.warn("Architect: could not write {}; leaving command feedback on", flagFile, e);
                        return null;
                    }
                    changedOn = key;
                    server.send("gamerule " + RULE + " false");
                    LOG.info("Architect: command feedback off for the paste");
                    return null;
                }, clientThread);
    }

    @Override
    public void afterPaste() {
        String key = changedOn;
        if (key == null) return;
        // This is cleared before restoring so that tick, which waits while changedOn is set, can
        // retry from the flag.
        changedOn = null;
        if (!restore(key)) {
            // The flag stays, so tick() restores the rule once back on that server.
            LOG.warn("Architect: could not restore command feedback now; will do it on the next join to that server");
        }
    }

    public void tick() {
        if (changedOn != null || query != null) return; // a paste is in progress

        String pending = pendingServer();
        if (pending == null) return;
        // A flag for another server is left alone: the rule here may not be off at all.
        String key = server.serverKey();
        // Setting a gamerule needs operator rights, so without them the flag is kept for later.
        if (!pending.equals(key) || !server.operator()) return;

        LOG.info("Architect: restoring command feedback left off by an interrupted paste");
        restore(key);
    }

    /**
     * @return true when the reply must not be shown.
     */
    public boolean onGameMessage(@Nullable String key, List<String> args) {
        // Only replies whose first argument is this rule are considered.
        if (key == null || args.isEmpty() || !RULE.equals(args.get(0))) return false;

        var q = query;
        // Query replies are hidden only while our own query is still waiting.
        if (QUERY_KEY.equals(key) && q != null && !q.isDone()) {
            // args[0] is the rule name, args[1] its value.
            q.complete(args.size() > 1 && "true".equals(args.get(1).trim().toLowerCase(Locale.ROOT)));
            return true;
        }
        // Each restore allows one set reply to be hidden. All of them must arrive within
        // HIDE_WINDOW_MS of the latest restore.
        if (SET_KEY.equals(key) && hideSetReplies > 0 && clock.getAsLong() <= hideUntil) {
            hideSetReplies--;
            return true;
        }
        return false;
    }

    /** The server a suppressed paste was interrupted on, or null. */
    public @Nullable String pendingServer() {
        // The flag file is read once. writeFlag and deleteFlag keep this cache in step.
        if (!pendingLoaded) {
            pendingLoaded = true;
            pendingServer = readFlag();
        }
        return pendingServer;
    }

    private boolean restore(String key) {
        // Only sent while connected to the server the rule was changed on.
        if (!key.equals(server.serverKey()) || !server.send("gamerule " + RULE + " true")) return false;
        hideSetReplies++;
        hideUntil = clock.getAsLong() + HIDE_WINDOW_MS;
        deleteFlag();
        return true;
    }

    private void writeFlag(String key) throws IOException {
        var o = new JsonObject();
        o.addProperty("server", key);
        o.addProperty("rule", RULE);
        o.addProperty("restore_to", true);
        Files.createDirectories(flagFile.getParent());
        // The record is written to a sibling file first and then swapped in, so a reader never
        // sees a partial file.
        var tmp = flagFile.resolveSibling(flagFile.getFileName() + ".tmp");
        Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
        AtomicFiles.replace(tmp, flagFile);
        pendingServer = key;
        pendingLoaded = true;
    }

    private @Nullable String readFlag() {
        if (!Files.isRegularFile(flagFile)) return null;
        try {
            var o = JsonParser.parseString(Files.readString(flagFile, StandardCharsets.UTF_8)).getAsJsonObject();
            // Only a record to turn this rule back on counts.
            if (!RULE.equals(o.get("rule").getAsString()) || !o.get("restore_to").getAsBoolean()) return null;
            return o.get("server").getAsString();
        } catch (IOException | RuntimeException e) {
            LOG.warn("Architect: ignoring unreadable {}", flagFile, e);
            return null;
        }
    }

    private void deleteFlag() {
        pendingServer = null;
        pendingLoaded = true;
        try {
            Files.deleteIfExists(flagFile);
        } catch (IOException e) {
            LOG.warn("Architect: could not delete {}", flagFile, e);
        }
    }
}
