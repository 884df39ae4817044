package dk.solmevia.account;

import dk.solmevia.i18n.Tr;
import dk.solmevia.sharing.IdentityProof;
import dk.solmevia.sharing.ProofGate;
import dk.solmevia.sharing.SessionJoiner;

/**
 * Orchestrates the Minecraft-based device login: start, join, verify, poll.
 *
 * <p>Zero Minecraft and zero HTTP dependency at compile time; the network layer and the
 * join transport are injected, so the whole flow is unit-testable with stubs.
 */
public final class LoginFlow {

    /** How a login attempt can fail, each mapped to a player-facing sentence. */
    public enum Failure {
        /**
         * The key completes the translation key, so NO_SESSION reads
         * "architect.account.error.no_session".
         */
        NO_SESSION("no_session"),
        NOT_VERIFIED("not_verified"),
        BANNED("banned"),
        UNAVAILABLE("unavailable"),
        NETWORK("network"),
        RATE_LIMITED("rate_limited"),
        EXPIRED("expired"),
        DENIED("denied"),
        FAILED("failed"),
        CANCELLED("cancelled");

        private final String key;

        Failure(final String key) {
            this.key = key;
        }

        public Tr text() {
            return Tr.of("architect.account.error." + this.key);
        }
    }

    /** A login failure; carries only the {@link Failure} taxonomy, never token material. */
    public static final class LoginException extends Exception {
        private final Failure failure;

        public LoginException(final Failure failure) {
            // The message is only the enum name, so no server text or token reaches a log.
            super(failure.name());
            this.failure = failure;
        }

        public Failure failure() {
            return this.failure;
        }
    }

    /** What is shown to the player while the device code is pending. {@code toString} is redacted. */
    public record Code(String userCode, String verificationUri, int expiresIn, String mcName,
            String deviceCode) {
        @Override
        public String toString() {
            // Leaves out userCode, verificationUri and deviceCode.
            return "Code[mc=" + this.mcName + ", expiresIn=" + this.expiresIn + "]";
        }
    }

    /** Raises the code to the player. Called once the backend has issued it. */
    public interface Listener {
        void onCode(Code code);
    }

    /** Sleeps between polls; injectable so tests never wait for real. */
    public interface Pause {
        void sleep(long millis) throws InterruptedException;
    }

    private interface Call<T> {
        T run() throws ApiException;
    }

    private final DeviceApi api;
    private final SessionJoiner joiner;
    private final ProofGate gate;
    private final String origin;
    private final String modVersion;
    private final String mcVersion;
    private final Pause pause;
    private final java.util.function.LongSupplier clock;

    /** Network failures in a row tolerated while polling before the login is given up on. */
    private static final int MAX_NETWORK_FAILURES = 5;

    public LoginFlow(
            final DeviceApi api,
            final SessionJoiner joiner,
            final ProofGate gate,
            final String origin,
            final String modVersion,
            final String mcVersion,
            final Pause pause,
            final java.util.function.LongSupplier clockMillis
    ) {
        this.api = api;
        this.joiner = joiner;
        this.gate = gate;
        this.origin = origin;
        this.modVersion = modVersion;
        this.mcVersion = mcVersion;
        this.pause = pause;
        this.clock = clockMillis;
    }

    /**
     * Runs the entire flow and returns the minted credentials.
     *
     * @param listener told the moment a code is available
     * @param cancelled checked before and after each wait
     */
    public Tokens run(final Listener listener, final java.util.function.BooleanSupplier cancelled)
            throws LoginException {
        // A cancel during start is noticed only after start returns.
        final var started = this.call(() -> this.api.start(this.modVersion, this.mcVersion));
        if (cancelled.getAsBoolean()) {
            throw new LoginException(Failure.CANCELLED);
        }

        // The gate is consumed before the join, so each run uses up one permit even if the join
        // fails.
        if (this.gate.consume() == null) {
            // The gate yielded nothing, so no proof may be made now.
            throw new LoginException(Failure.FAILED);
        }
        final SessionJoiner.Identity id;
        try {
            // The join needs the nonce from start, so it cannot move before the start call.
            id = this.joiner.join(IdentityProof.linkServerId(this.origin, started.nonce()));
        } catch (final SessionJoiner.NoSessionException e) {
            throw new LoginException(Failure.NO_SESSION);
        } catch (final IllegalArgumentException e) {
            // An origin or nonce the server id cannot be built from: a plain failure, never a crash.
            throw new LoginException(Failure.FAILED);
        }

        final var v = this.call(() -> this.api.verify(started.attemptId(), id.username()));
        // Clamped to 1..30 seconds, so 0 becomes 1 and 45 becomes 30.
        var interval = Math.max(1, Math.min(30, v.interval()));
        // Bounded by the server's own expires_in; the loop also stops on expired_token.
        final var deadline = this.clock.getAsLong() + Math.max(1, v.expiresIn()) * 1000L;

        // Called once, on the calling thread, before the first poll.
        listener.onCode(new Code(v.userCode(),
                approvalUri(this.origin, v.verificationUri()), v.expiresIn(),
                v.mcName(), v.deviceCode()));

        // Counts only consecutive network failures.
        var networkFailures = 0;
        while (true) {
            if (cancelled.getAsBoolean()) {
                throw new LoginException(Failure.CANCELLED);
            }
            if (this.clock.getAsLong() >= deadline) {
                throw new LoginException(Failure.EXPIRED);
            }
            try {
                // The first token poll happens only after one full interval.
                this.pause.sleep(interval * 1000L);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new LoginException(Failure.CANCELLED);
            }
            if (cancelled.getAsBoolean()) {
                throw new LoginException(Failure.CANCELLED);
            }
            try {
                return this.api.token(v.deviceCode());
            } catch (final ApiException e) {
                switch (e.code()) {
                    case "authorization_pending" -> { /* keep polling */ networkFailures = 0; }
                    case "slow_down", "rate_limited" -> {
                        // +5 s, capped at 60 s.
                        interval = Math.min(60, interval + 5);
                        networkFailures = 0;
                    }
                    case "expired_token" -> throw new LoginException(Failure.EXPIRED);
                    case "access_denied" -> throw new LoginException(Failure.DENIED);
                    case "network" -> {
                        // The fifth consecutive "network" ends the flow. Any pending or slow_down
                        // reply in between resets the count.
                        if (++networkFailures >= MAX_NETWORK_FAILURES) {
                            throw new LoginException(Failure.NETWORK);
                        }
                    }
                    // Any other code ends the flow, mapped through the same table as the
                    // non-polling calls.
                    default -> throw new LoginException(map(e));
                }
            }
        }
    }

    /** The only paths an approval link may carry. */
    private static final java.util.regex.Pattern SAFE_PATH =
            java.util.regex.Pattern.compile("/[A-Za-z0-9._~/-]{0,100}");

    /**
     * Builds the approval URI the player is sent to from the configured origin and the
     * {@code verification_uri} the backend returned. Only an absolute http(s) URI on the
     * configured origin with a safe path is used; anything else falls back to the origin's
     * {@code /link} page.
     *
     * @return a safe approval URI, or {@code ""} when the configured origin is unusable
     */
    public static String approvalUri(final String origin, final String fromBackend) {
        final var base = IdentityProof.originOf(origin);
        if (base == null) {
            return "";
        }
        final var fallback = base + "/link";
        final var lower = fromBackend.toLowerCase(java.util.Locale.ROOT);
        if ((!lower.startsWith("https://") && !lower.startsWith("http://"))
                || !base.equals(IdentityProof.originOf(fromBackend))) {
            return fallback;
        }
        try {
            final var path = new java.net.URI(fromBackend).getRawPath();
            // A bare "/" or an empty path falls back. '%' is not in the allowed set, so
            // percent-encoded paths fall back too.
            if (path == null || path.length() <= 1 || !SAFE_PATH.matcher(path).matches()) {
                return fallback;
            }
            // The result is rebuilt on the configured base, and the query and fragment are
            // dropped. For example, "/link/abc" stays "/link/abc".
            return base + path;
        } catch (final java.net.URISyntaxException e) {
            return fallback;
        }
    }

    private static <T> T call(final Call<T> c) throws LoginException {
        try {
            return c.run();
        } catch (final ApiException e) {
            throw new LoginException(map(e));
        }
    }

    /**
     * Maps wire error codes to the failure taxonomy. An unknown code falls back on the
     * status: 503 is unavailable, 429 is rate limited.
     */
    static Failure map(final ApiException e) {
        return switch (e.code()) {
            case "not_verified" -> Failure.NOT_VERIFIED;
            case "banned" -> Failure.BANNED;
            case "unavailable" -> Failure.UNAVAILABLE;
            case "network" -> Failure.NETWORK;
            case "rate_limited" -> Failure.RATE_LIMITED;
            case "gone", "expired_token" -> Failure.EXPIRED;
            case "access_denied" -> Failure.DENIED;
            // Unknown codes use the status: 503 gives UNAVAILABLE, 429 gives RATE_LIMITED, and
            // everything else gives FAILED.
            default -> e.status() == 503
                    ? Failure.UNAVAILABLE
                    : (e.status() == 429 ? Failure.RATE_LIMITED : Failure.FAILED);
        };
    }
}
