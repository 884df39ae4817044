package dk.solmevia.creative.builds;

import java.util.concurrent.CompletableFuture;

/**
 * user-facing feedback around a paste. [NONE] is the no-op.
 */
public interface Feedback {

    /**
     * beforePaste completes at once, so the paste never waits; afterPaste does nothing.
     */
    Feedback NONE = new Feedback() {
        @Override
        public CompletableFuture<Void> beforePaste() {
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void afterPaste() {
        }
    };

    /**
     * runs before a paste; the paste waits for the returned future
     */
    CompletableFuture<Void> beforePaste();

    /**
     * called when a paste finishes
     */
    void afterPaste();

}
