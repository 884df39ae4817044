package dk.solmevia.sharing;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The pieces of an account link proof: the serverId a link is approved under, and the
 * share service origins a link or a share may name.
 */
public final class IdentityProof {
	/** Domain prefix of the hashed serverId input. */
	public static final String LINK_DOMAIN = "architect-link-v1:";

	/** Reason given when a link request is malformed. */
	static final String INVALID = "invalid_request";

	/** Allowed form of a link nonce. */
	static final Pattern NONCE = Pattern.compile("[A-Za-z0-9_-]{22,64}");

	/** Longest accepted origin or URL. */
	static final int MAX_SERVICE = 200;
	/** The only hosts allowed under plain http; every other origin must be https. */
	private static final java.util.Set<String> LOOPBACK = java.util.Set.of("127.0.0.1", "localhost", "[::1]", "::1");

	private IdentityProof() {}

	/** The preimage of a link's serverId. */
	static String hashInput(String prefix, String service, String nonce) {
		// The prefix, the origin and a colon come first, with the nonce last. NONCE allows no
		// colon, so the last colon always marks where the nonce starts, even when the origin
		// carries a port.
		return prefix + service + ":" + nonce;
	}

	/**
	 * The serverId a link with this {@code nonce} against {@code origin} will be approved under.
	 * Throws {@link IllegalArgumentException} for a malformed nonce or origin.
	 */
	public static String linkServerId(String origin, String nonce) {
		// The origin must already be canonical. Nothing here normalizes it, so a different
		// spelling of the same host gives a different serverId.
		if (!NONCE.matcher(nonce).matches() || !isServiceOrigin(origin)) throw new IllegalArgumentException(INVALID);
		return McDigest.hexDigest(hashInput(LINK_DOMAIN, origin, nonce));
	}

	/**
	 * The canonical share service origin of {@code url}, or {@code null}. {@code ws} and
	 * {@code wss} map to {@code http} and {@code https}, the host is lowercased and a default
	 * port is dropped. A URL carrying user info, a query or a fragment, or with a port out of
	 * range, has no origin.
	 */
	public static @Nullable String originOf(@Nullable String url) {
		// The length is capped before the URI parser ever sees the string.
		if (url == null || url.isEmpty() || url.length() > MAX_SERVICE) return null;
		java.net.URI u;
		try {
			u = new java.net.URI(url);
		} catch (java.net.URISyntaxException e) {
			return null;
		}
		String scheme = u.getScheme() == null ? null : u.getScheme().toLowerCase(java.util.Locale.ROOT);
		String host = u.getHost();
		// getHost is also null when the authority does not parse as a server-based host.
		if (scheme == null || host == null) return null; // no authority at all
		// Everything the origin does not carry is refused rather than dropped.
		if (u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null) return null;

		String mapped = switch (scheme) {
			case "wss", "https" -> "https";
			case "ws", "http" -> "http";
			default -> null;
		};
		int port = u.getPort();
		// getPort is -1 when no port is given, which passes. A port of 0 or above 65535 is
		// refused.
		if (mapped == null || port == 0 || port > 65535) return null;
		// An explicit default port names the same origin as none.
		boolean isDefault = port == defaultPort(mapped);
		String origin = mapped + "://" + host.toLowerCase(java.util.Locale.ROOT) + (port < 0 || isDefault ? "" : ":" + port);
		return isServiceOrigin(origin) ? origin : null;
	}

	/** The port an origin of this scheme (https or http) has when none is written. */
	private static int defaultPort(String scheme) {
		return "https".equals(scheme) ? 443 : 80;
	}

	/**
	 * Whether this is exactly a share service origin in canonical form: lowercase, scheme and
	 * host with an optional port, nothing else, https or loopback http.
	 */
	public static boolean isServiceOrigin(String service) {
		if (service.isEmpty() || service.length() > MAX_SERVICE || !service.equals(service.toLowerCase(java.util.Locale.ROOT))) {
			return false;
		}
		java.net.URI u;
		try {
			u = new java.net.URI(service);
		} catch (java.net.URISyntaxException e) {
			return false;
		}
		String scheme = u.getScheme();
		String host = u.getHost();
		if (scheme == null || host == null || u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null || (u.getRawPath() != null && !u.getRawPath().isEmpty())) {
			return false;
		}
		// Reassembling the origin from its parts must give back the very same string.
		String expected = scheme + "://" + host + (u.getPort() >= 0 ? ":" + u.getPort() : "");
		// A written-out default port is not canonical, since originOf drops it.
		if (!expected.equals(service) || u.getPort() == 0 || u.getPort() == defaultPort(scheme)) return false;
		// && binds tighter than ||, so this reads as https, or http to a loopback host.
		return "https".equals(scheme) || "http".equals(scheme) && LOOPBACK.contains(host);
	}
}
