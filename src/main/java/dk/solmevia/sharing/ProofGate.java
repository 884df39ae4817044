package dk.solmevia.sharing;

import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;

/**
 * A one-shot gate: {@link #arm} records an action, and {@link #consume} hands it back only if it
 * is consumed within {@link #WINDOW_MS} of arming.
 */
public final class ProofGate {

    public static final long WINDOW_MS = 30_000;

    private final LongSupplier clock;
    private @Nullable String action;
    private long armedAt;

    public ProofGate(LongSupplier clockMillis) {
        this.clock = clockMillis;
    }

    /** Open the window for {@code action}, replacing any earlier one. */
    public synchronized void arm(String action) {
        this.action = action;
        this.armedAt = clock.getAsLong();
    }

    /** The armed action if its window is still open, consuming it either way. */
    public synchronized @Nullable String consume() {
        String pending = action;
        // Cleared before the age check, so an action can be handed back at most once, even when it
        // has expired.
        action = null;
        if (pending == null) {
            return null;
        }
        long age = clock.getAsLong() - armedAt;
        // A negative age, meaning the clock went backwards, is refused. An age of exactly
        // WINDOW_MS is still accepted.
        return age < 0 || age > WINDOW_MS ? null : pending;
    }
}
