package dk.solmevia.creative.builds;

import dk.solmevia.world.AreaBounds;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * the support-scan step after settling
 */
public interface Supports {

    /**
     * Reports no floating blocks and completes immediately.
     */
    Supports NONE = (settle, box) -> CompletableFuture.completedFuture(List.of());

    /**
     * scan the settled area for blocks left without support
     */
    CompletableFuture<List<Floating>> scan(Settle settle, AreaBounds settledBox);

    /**
     * completes once the settled result is shown; the default completes immediately
     */
    default CompletableFuture<Void> awaitShown(Settle settle) {
        // Already complete, so anything chained on it runs at once.
        return CompletableFuture.completedFuture(null);
    }

}
