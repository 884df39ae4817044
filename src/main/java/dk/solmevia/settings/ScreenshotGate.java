package dk.solmevia.settings;

import dk.solmevia.tools.AsyncToolHandler;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/**
 * Wraps the screenshot handler behind the player's opt-in: off, every capture fails with a clear
 * reason instead of taking the image. The switch is read fresh per call so toggling takes effect at
 * once.
 */
public final class ScreenshotGate {

    /** The failure reason handed back while screenshots are off. */
    public static final String REFUSED = "Screenshots are turned off by the player (/screenshots on turns them on).";

    private ScreenshotGate() {}

    /** {@code enabled}: whether captures may run. {@code inner}: the actual screenshot handler. */
    public static AsyncToolHandler gated(BooleanSupplier enabled, AsyncToolHandler inner) {
        // enabled is read on each call, not when the handler is built. While off, inner is never
        // called, and the refusal arrives as a failed future rather than a thrown exception.
        return args -> enabled.getAsBoolean()
                ? inner.call(args)
                : CompletableFuture.failedFuture(new IllegalStateException(REFUSED));
    }
}
