package dk.solmevia.limits;

import java.net.URI;

import org.jspecify.annotations.Nullable;

/**
 * The mod-wide size ceilings. {@link #DEFAULT} applies normally; {@link #VIDEO} applies only when the
 * video flag is set and the backend URL is a plain {@code ws} URL on the loopback host.
 *
 * <p>Resolved through {@link #configure} and read back through {@link #current()}.
 */
public record ModLimits(
        long pasteVolume,
        int pasteDistance,
        long terrainVolume,
        long litematicBytes,
        long scanNbtBytes,
        boolean video
) {

	/** The normal ceilings. */
	public static final ModLimits DEFAULT =
			new ModLimits(2L * 1024 * 1024, 96, 2L * 1024 * 1024, 8L << 20, 64L << 20, false);

	/** The widened ceilings used in video mode. */
	public static final ModLimits VIDEO = new ModLimits(
			96L * 1024 * 1024,   // paste volume, cells
			600,                 // paste distance
			96L * 1024 * 1024,   // terrain volume, cells
			128L << 20,          // litematic bytes
			512L << 20,          // scan NBT bytes
			true
	);

	/**
	 * Volatile, so a configure on one thread is seen by readers on others. Each write swaps one
	 * whole record, so a reader never gets a mix of DEFAULT and VIDEO fields.
	 */
	private static volatile ModLimits current = DEFAULT;

	/** The resolved ceilings — {@link #DEFAULT} unless {@link #configure} selected {@link #VIDEO}. */
	public static ModLimits current() {
		return current;
	}

	/**
	 * Resolve the ceilings from the video flag and the backend URL and store them for {@link #current()}.
	 *
	 * @param videoFlag  the development video flag
	 * @param backendUrl the effective backend URL, or {@code null}
	 */
	public static void configure(boolean videoFlag, @Nullable String backendUrl) {
		current = resolve(videoFlag, backendUrl);
	}

	/**
	 * {@link #VIDEO} only while the video flag is set AND {@code backendUrl} is a loopback {@code ws}
	 * URL; {@link #DEFAULT} otherwise.
	 */
	public static ModLimits resolve(boolean videoFlag, @Nullable String backendUrl) {
		// Both conditions must hold, so the flag alone never widens the ceilings.
		return videoFlag && isLoopbackWs(backendUrl) ? VIDEO : DEFAULT;
	}

	/**
	 * Whether {@code url} is a {@code ws} URL without user info whose host is {@code 127.0.0.1} or
	 * {@code localhost}. A URL that does not parse is not.
	 */
	static boolean isLoopbackWs(@Nullable String url) {
		if (url == null) {
			return false;
		}
		try {
			// A string URI.create cannot parse throws, and the catch below turns that into false.
			final URI u = URI.create(url);
			final String host = u.getHost();
			// Matching is exact and case-sensitive: "wss", "WS" or "LOCALHOST" do not count. A URI
			// with no host gives a null host, which matches neither literal.
			return "ws".equals(u.getScheme()) && u.getUserInfo() == null
					&& ("127.0.0.1".equals(host) || "localhost".equals(host));
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Drop back to {@link #DEFAULT}. */
	public static void reset() {
		current = DEFAULT;
	}
}
