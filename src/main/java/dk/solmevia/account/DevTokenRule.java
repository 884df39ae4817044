package dk.solmevia.account;

import dk.solmevia.config.ArchitectConfig;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/** The dev-only account override: let it out only for a loopback backend. */
public final class DevTokenRule {

    private DevTokenRule() {
    }

    /** Whether the backend's host is a loopback host. */
    public static boolean isLocal(URI backendBase) {
        return ArchitectConfig.isLoopbackHost(backendBase.getHost());
    }

    /** The token to send: {@code null} unless the backend is loopback. */
    public static @Nullable String tokenFor(URI backendBase, @Nullable String configured) {
        // A configured token is dropped unless the backend is loopback, so it never reaches a
        // remote host.
        return configured != null && isLocal(backendBase) ? configured : null;
    }
}
