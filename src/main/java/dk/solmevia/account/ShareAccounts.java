package dk.solmevia.account;

import org.jspecify.annotations.Nullable;

/**
 * Wiring between account auth and the sharing subsystem's client.
 *
 * <ul>
 *   <li>{@link #of} exposes the manager's bearer to sharing through the
 *       {@link dk.solmevia.sharing.ShareAccount} port.</li>
 *   <li>{@link #reuseMain} decides whether the share client may reuse the main
 *       client instead of using its own. It does so only when the origins match
 *       and the account is not in Dev-mode.</li>
 * </ul>
 */
public final class ShareAccounts {
    /** Config file for the sharing plane's own client. */
    public static final String FILE = "architect-share-account";

    private ShareAccounts() {
    }

    /**
     * Reuse the main client only outside Dev-mode and for the same origin.
     *
     * @param mainOrigin   the main client's resolved origin
     * @param mainDevMode  whether the account is in Dev-mode
     * @param shareOrigin  the sharing plane's resolved origin
     */
    public static boolean reuseMain(final String mainOrigin, final boolean mainDevMode, final String shareOrigin) {
        // An exact string comparison, so origins that differ only in spelling, such as case, do
        // not match.
        return !mainDevMode && mainOrigin.equals(shareOrigin);
    }

    /** Adapts the {@code AccountManager} to the sharing plane's bearer port. */
    public static dk.solmevia.sharing.ShareAccount of(final dk.solmevia.account.AccountManager m) {
        return new dk.solmevia.sharing.ShareAccount() {
            @Override
            public boolean signedIn() {
                // Dev-mode reads as signed out to the sharing plane, even with a signed-in
                // manager.
                return !m.devMode() && m.state() == AccountManager.State.SIGNED_IN;
            }

            @Override
            public java.util.concurrent.CompletableFuture<@Nullable String> accessToken() {
                if (!signedIn()) {
                    // Completes at once with null, without calling prepare.
                    return java.util.concurrent.CompletableFuture.completedFuture(null);
                }
                // Only a bearer the manager has prepared successfully is handed back.
                return m.prepare().thenApply(ok -> ok ? m.accessToken() : null);
            }

            @Override
            public java.util.concurrent.CompletableFuture<Boolean> refresh() {
                // True only when the manager's refresh succeeded.
                return m.refresh()
                        .thenApply(r -> r == dk.solmevia.net.AccessProvider.Refresh.OK);
            }
        };
    }
}
