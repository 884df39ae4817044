package dk.solmevia;

import com.google.gson.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The optional payload sources attached to a `request`, each read defensively: a field
 * that cannot be sampled is dropped, never allowed to sink the whole message. Progress
 * rides inside the ghost object.
 */
final class SendStateProviders {
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /**
     * Unset providers default to yielding null, so a missing source just leaves its field out of
     * the message.
     */
    private Supplier<@Nullable JsonObject> state = () -> null;
    private Supplier<CompletableFuture<@Nullable JsonObject>> progress
        = () -> CompletableFuture.completedFuture(null);
    private Supplier<@Nullable JsonObject> areaMarks = () -> null;
    /**
     * No-op until a marks-sent callback is set.
     */
    private Runnable areaMarksSent = () -> {};
    private Supplier<@Nullable JsonObject> target = () -> null;
    private Supplier<@Nullable JsonObject> anchor = () -> null;

    void setProgressProvider(Supplier<CompletableFuture<@Nullable JsonObject>> progress) {
        this.progress = progress;
    }

    void setMarksProvider(Supplier<@Nullable JsonObject> marks) {
        this.areaMarks = marks;
    }

    void setMarksSent(Runnable sent) {
        this.areaMarksSent = sent;
    }

    Runnable areaMarksSent() {
        return areaMarksSent;
    }

    void setTargetProvider(Supplier<@Nullable JsonObject> target) {
        this.target = target;
    }

    void setAnchorProvider(Supplier<@Nullable JsonObject> anchor) {
        this.anchor = anchor;
    }

    void setStateProvider(Supplier<@Nullable JsonObject> state) {
        this.state = state;
    }

    /** The player's area marks for the next message. */
    @Nullable JsonObject readAreaMarks() {
        try {
            return areaMarks.get();
        } catch (RuntimeException | LinkageError e) {
            // A provider that cannot read its part drops the field, it never fails the message.
            LOG.warn("Architect: could not read the area marks for the message", e);
            return null;
        }
    }

    /** The ghost's built progress for the next message, as a future that completes with
     * null when the measurement fails. */
    CompletableFuture<@Nullable JsonObject> readProgress() {
        try {
            CompletableFuture<@Nullable JsonObject> f = progress.get();
            // A supplier that returns no future is treated as no progress.
            if (f == null) {
                return CompletableFuture.completedFuture(null);
            }
            // An exceptional completion becomes null, so callers never see this future fail.
            return f.handle((p, e) -> {
                if (e != null) {
                    LOG.warn("Architect: could not measure the built progress for the message", e);
                    return null;
                }
                return p;
            });
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not measure the built progress for the message", e);
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Folds the progress into the ghost it measured, dropped when the ghost's version
     * differs from the measured one. */
    static @Nullable JsonObject withProgress(@Nullable JsonObject state, @Nullable JsonObject progress) {
        // Returns the state untouched when either part is null or the ghost is missing or not an
        // object.
        if (state == null || progress == null || !state.has("ghost") || !state.get("ghost").isJsonObject()) {
            return state;
        }
        JsonObject ghost = state.getAsJsonObject("ghost");
        // Progress is attached only when both sides carry the same version. For example, ghost
        // version 3 with measured version 2 gets no progress field, and a version missing on
        // either side also drops it. The ghost object is changed in place, and the same state
        // instance is returned.
        if (ghost.has("version") && progress.has("version")
            && ghost.get("version").getAsInt() == progress.get("version").getAsInt()) {
            ghost.add("progress", progress);
        }
        return state;
    }

    /** The player's position for the next message. */
    @Nullable JsonObject readAnchor() {
        try {
            return anchor.get();
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not read the player's position for the message", e);
            return null;
        }
    }

    /** The crosshair target for the next message. */
    @Nullable JsonObject readTarget() {
        try {
            return target.get();
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not read the crosshair target for the message", e);
            return null;
        }
    }

    /** The game state for the next message. */
    @Nullable JsonObject readState() {
        try {
            return state.get();
        } catch (RuntimeException | LinkageError e) {
            // A provider that cannot read its part drops the field: the message goes out
            // without state rather than not at all.
            LOG.warn("Architect: could not read the game state for the message", e);
            return null;
        }
    }
}
