package dk.solmevia.account;

import org.jspecify.annotations.Nullable;

/**
 * The pure decisions behind the external-login flow.
 *
 * <p>These decide whether a link belongs to this service. They carry no Minecraft
 * dependency, so the tests can exercise them without booting the game.
 */
public final class LoginLinks {

    private LoginLinks() {}

    /**
     * Whether {@code uri} is a page on this service.
     *
     * <p>We compare origins, not a bare prefix: a message prefix is exactly what a
     * {@code javascript:} or {@code file:} URI can imitate.
     *
     * @param uri        the URI that would otherwise be opened
     * @param configured the configured server origin, or {@code null} when none is set
     * @return {@code true} only for an http(s) link on the configured service's origin
     */
    public static boolean isOwnPage(final @Nullable String uri, final @Nullable String configured) {
        // A missing link or a missing configured origin is never treated as ours.
        if (uri == null || configured == null) {
            return false;
        }
        final String scheme;
        try {
            final var u = new java.net.URI(uri);
            // Lowercased so "HTTPS" and "Http" pass the scheme check below.
            scheme = u.getScheme() == null ? null : u.getScheme().toLowerCase(java.util.Locale.ROOT);
            // "https:code@host" parses as an opaque URI: no host, scheme https. Anything that
            // cannot be compared origin-for-origin is not considered ours.
            if (u.isOpaque()) {
                return false;
            }
        } catch (final java.net.URISyntaxException e) {
            return false;
        }
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            return false;
        }
        final var own = dk.solmevia.sharing.IdentityProof.originOf(configured);
        // The origin is compared on the link with its query and fragment cut off, so nothing after
        // ? or # takes part.
        return own != null && own.equals(dk.solmevia.sharing.IdentityProof.originOf(withoutQueryAndFragment(uri)));
    }

    /** Drops the query and fragment by cutting at the first {@code ?} or {@code #}. */
    private static String withoutQueryAndFragment(final String uri) {
        // The first of either character wins: "a?b#c" and "a#b?c" both become "a".
        var cut = uri.length();
        final var q = uri.indexOf('?');
        final var f = uri.indexOf('#');
        if (q >= 0) {
            cut = Math.min(cut, q);
        }
        if (f >= 0) {
            cut = Math.min(cut, f);
        }
        return uri.substring(0, cut);
    }

}
