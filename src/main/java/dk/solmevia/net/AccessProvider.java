package dk.solmevia.net;

import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * Where WebSocket connections get their credential from.
 */
public interface AccessProvider {

    /** Outcome of {@link #refresh()}. */
    enum Refresh {
        /** The credential was renewed. */
        OK,
        /** The user is signed out. */
        SIGNED_OUT,
        /** The refresh failed. */
        FAILED
    }

    /** Whether a sign-in is needed to get a credential. */
    boolean needsLogin();

    /** The credential to open a connection with, or null when there is none right now. */
    @Nullable String accessToken();

    /** Prepares the credential; completes with whether that succeeded. */
    CompletableFuture<Boolean> prepare();

    /** Tries to renew the credential after the backend rejected it. */
    CompletableFuture<Refresh> refresh();

    /** The stored credential is unusable. */
    void revoked();

    /** A session that can never connect — no credential, no login to do. */
    AccessProvider NONE = new AccessProvider() {
        @Override
        public boolean needsLogin() {
            // No sign-in could ever yield a credential here.
            return false;
        }

        @Override
        public @Nullable String accessToken() {
            return null;
        }

        @Override
        public CompletableFuture<Boolean> prepare() {
            // Preparation reports success at once, yet accessToken() stays null.
            return CompletableFuture.completedFuture(true);
        }

        // The result is always FAILED, never OK or SIGNED_OUT.
        @Override
        public CompletableFuture<Refresh> refresh() {
            // Nothing to fix here.
            return CompletableFuture.completedFuture(Refresh.FAILED);
        }

        @Override
        public void revoked() {
            // Nothing to forget.
        }
    };
}
