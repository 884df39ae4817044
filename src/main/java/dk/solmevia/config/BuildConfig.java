package dk.solmevia.config;

/**
 * Build-time constants: whether this is a release build and the default backend endpoint.
 */
public final class BuildConfig {
	public static final boolean RELEASE = true;
	public static final String DEFAULT_BACKEND_URL = "wss://app.backend.example/ws";

	private BuildConfig() { }
}
