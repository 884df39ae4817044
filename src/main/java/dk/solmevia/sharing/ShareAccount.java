package dk.solmevia.sharing;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/** The launcher account a share upload belongs to, if any. */
public interface ShareAccount {

    /** Whether an account is currently signed in. */
    boolean signedIn();

    /** A current access token, or {@code null} when none is available. */
    CompletableFuture<@Nullable String> accessToken();

    /** Forces a refresh and completes with whether it succeeded. */
    CompletableFuture<Boolean> refresh();

    /** The account-less account: every upload is anonymous. */
    ShareAccount NONE = new ShareAccount() {
        @Override
        public boolean signedIn() {
            return false;
        }

        @Override
        public CompletableFuture<@Nullable String> accessToken() {
            // Completes at once with null, so callers always take the anonymous path.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletableFuture<Boolean> refresh() {
            // Always reports failure, so a refresh never yields a token.
            return CompletableFuture.completedFuture(false);
        }
    };
}
