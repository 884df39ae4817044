package dk.solmevia.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.creative.CreativeException;
import dk.solmevia.ghost.GhostException;
import dk.solmevia.litematica.LitematicaDeps;
import dk.solmevia.litematica.LitematicaDepsException;
import dk.solmevia.net.Protocol;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.telemetry.ErrorReporter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers tool handlers by name and dispatches backend {@code tool_call}s, returning the
 * wire-ready {@code tool_result} frame. Only registered tools can run -- an unknown name is
 * answered with an error result.
 *
 * <p>Handlers return a future, so they may complete off the calling thread.</p>
 */
public final class ToolRegistry {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /**
     * Concurrent map, so registration and dispatch may run on different threads; putIfAbsent makes
     * the duplicate check atomic.
     */
    private final Map<String, AsyncToolHandler> tools = new ConcurrentHashMap<>();
    /**
     * Volatile, so a gate set on one thread is seen by dispatch on another.
     */
    private volatile @Nullable Gate gate;

    /** Installs (or clears) the permission gate consulted before any tool runs (see {@link Gate}). */
    public void setGate(@Nullable Gate gate) {
        this.gate = gate;
    }

    /** The installed permission gate, or {@code null} when calls dispatch ungated. */
    public @Nullable Gate gate() {
        return gate;
    }

    /**
     * Registers {@code handler} under {@code name}.
     *
     * @throws IllegalArgumentException if {@code name} is already registered
     */
    public void register(String name, ToolHandler handler) {
        // Wraps a sync handler. A throw from handler.call leaves this lambda and is caught in
        // run() as a failed future.
        registerAsync(name, args -> CompletableFuture.completedFuture(handler.call(args)));
    }

    /**
     * Registers an {@link AsyncToolHandler} under {@code name}.
     *
     * @throws IllegalArgumentException if {@code name} is already registered
     */
    public void registerAsync(String name, AsyncToolHandler handler) {
        if (tools.putIfAbsent(name, handler) != null) {
            throw new IllegalArgumentException("tool already registered: " + name);
        }
    }

    /** The names of all registered tools. */
    public Set<String> names() {
        // A snapshot: later registrations do not show up in the returned set.
        return Set.copyOf(tools.keySet());
    }

    /**
     * Runs the handler for {@code call} and completes with the ready {@code tool_result} frame.
     * An unknown tool yields an error result rather than throwing, so the backend gets a reply for
     * every call it made. Handler and gate failures are caught here and turned into error results.
     */
    public CompletableFuture<String> dispatch(ServerMessage.ToolCall call) {
        AsyncToolHandler handler = tools.get(call.name());
        if (handler == null) {
            LOG.warn("Architect: backend called unknown tool '{}'", call.name());
            return CompletableFuture.completedFuture(
                    Protocol.toolResultError(call.callId(), "unknown tool"));
        }
        // Reads the volatile field once, so a concurrent setGate cannot change the gate between
        // the null check and the call.
        Gate g = gate;
        if (g == null) {
            return run(handler, call);
        }
        // A gate throwing synchronously completes the verdict with its failure rather than
        // throwing into dispatch's caller.
        CompletableFuture<@Nullable String> verdict;
        try {
            verdict = g.check(call);
        } catch (RuntimeException e) {
            verdict = CompletableFuture.failedFuture(e);
        }
        // Every branch yields a future, and thenCompose flattens it, so a refusal, a gate failure
        // and a handler run all end as one frame string.
        return verdict.handle((denied, error) -> {
            if (error != null) {
                // The failure is only logged; the backend gets a fixed message.
                LOG.warn("Architect: permission check for tool '{}' failed", call.name(), unwrap(error));
                return CompletableFuture.completedFuture(
                        Protocol.toolResultError(call.callId(), "the permission check failed"));
            }
            if (denied != null) {
                LOG.info("Architect: tool '{}' not run: {}", call.name(), denied);
                return CompletableFuture.completedFuture(
                        Protocol.toolResultError(call.callId(), denied));
            }
            return run(handler, call);
        }).thenCompose(f -> f);
    }

    /**
     * Invokes {@code handler} and maps its outcome to the {@code tool_result} frame. An exception
     * escaping the handler -- thrown inline or by a failed future -- is logged, reported when
     * {@link #shouldReport} allows, and turned into an error result built by {@link #errorMessage}.
     */
    private CompletableFuture<String> run(AsyncToolHandler handler, ServerMessage.ToolCall call) {
        CompletableFuture<JsonElement> result;
        try {
            result = handler.call(call.args());
            // A handler that returns null instead of a future is treated as a successful null
            // result.
            if (result == null) {
                result = CompletableFuture.completedFuture(null);
            }
        } catch (Exception | LinkageError e) {
            result = CompletableFuture.failedFuture(e);
        }
        // handle() maps both success and failure to a frame, so the returned future completes
        // normally even when the handler fails.
        return result.handle((value, error) -> {
            if (error == null) {
                return Protocol.toolResultOk(call.callId(), value);
            }
            Throwable cause = unwrap(error);
            LOG.warn("Architect: tool '{}' failed", call.name(), cause);
            // The deps status is computed once and shared by shouldReport and errorMessage, so
            // both see the same status.
            LitematicaDeps.Status deps = isDepsError(cause) ? depsStatus(cause) : null;
            if (shouldReport(cause, deps)) {
                ErrorReporter.reportError("tool", cause);
            }
            return Protocol.toolResultError(call.callId(), errorMessage(call.name(), cause, deps));
        });
    }

    /**
     * Whether the failure comes from a missing or unsupported Litematica/MaLiLib: any
     * {@code LinkageError} or a {@code LitematicaDepsException}.
     */
    private static boolean isDepsError(Throwable cause) {
        return cause instanceof LinkageError || cause instanceof LitematicaDepsException;
    }

    /**
     * The status behind a deps error: the one carried by a {@code LitematicaDepsException},
     * otherwise {@code LitematicaDeps.current()}.
     */
    private static LitematicaDeps.Status depsStatus(Throwable cause) {
        return cause instanceof LitematicaDepsException d ? d.status() : LitematicaDeps.current();
    }

    /**
     * Whether this tool failure is sent to the error reporter. {@code GhostException},
     * {@code CreativeException} and {@code IllegalArgumentException} stay local, as does a deps
     * failure whose status says the installed mods are outdated.
     */
    static boolean shouldReport(Throwable cause, LitematicaDeps.@Nullable Status deps) {
        if (cause instanceof GhostException || cause instanceof CreativeException
                || cause instanceof IllegalArgumentException) {
            return false;
        }
        // A failure that is not a deps error (deps null) is always reported.
        return deps == null || !deps.outdated();
    }

    /**
     * What the model gets on failure: for a deps error, a notice naming what Architect needs;
     * otherwise the exception's message with the home directory redacted, or its class name when
     * it has no message.
     */
    static String errorMessage(String tool, Throwable cause) {
        return errorMessage(tool, cause, isDepsError(cause) ? depsStatus(cause) : null);
    }

    static String errorMessage(String tool, Throwable cause, LitematicaDeps.@Nullable Status deps) {
        if (deps != null) {
            String needs = deps.needsText();
            return "The tool " + tool + " could not run because a mod Architect uses (Litematica or MaLiLib)"
                    + " is missing or has a version Architect doesn't support. "
                    + (needs != null ? "Architect needs " + needs + ". " : "")
                    + "Ask the player to update Architect/Litematica.";
        }
        // Only the message can carry a path; the simple class name needs no redaction.
        return cause.getMessage() != null ? redactHome(cause.getMessage()) : cause.getClass().getSimpleName();
    }

    /** Replaces the user's home directory in {@code message} with {@code ~}. */
    static String redactHome(String message) {
        return redactHome(message, System.getProperty("user.home"));
    }

    static String redactHome(String message, @Nullable String home) {
        // A home shorter than two chars, such as "/", would turn every separator in the message
        // into ~.
        if (home == null || home.length() < 2) {
            return message;
        }
        String out = message.replace(home, "~");
        // Both separator spellings, so the prefix is caught whichever slashes the path carries.
        String alt = home.indexOf('\\') >= 0 ? home.replace('\\', '/') : home.replace('/', '\\');
        return out.replace(alt, "~");
    }

    /** Drops the {@link CompletionException} / {@link ExecutionException} wrappers for a readable report. */
    private static Throwable unwrap(Throwable t) {
        // The getCause check stops at a wrapper with no cause and returns the wrapper itself
        // rather than null.
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    /**
     * Decides whether a tool call may proceed: completing with {@code null} runs the handler; a
     * message refuses the call and is sent back as the error {@code tool_result}.
     */
    @FunctionalInterface
    public interface Gate {
        CompletableFuture<@Nullable String> check(ServerMessage.ToolCall call);
    }
}
