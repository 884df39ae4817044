package dk.solmevia.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import dk.solmevia.markers.Markers;
import dk.solmevia.provider.SecretFile;
import dk.solmevia.settings.Settings;
import dk.solmevia.sharing.IdentityProof;
import dk.solmevia.util.Gsons;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persisted client configuration — the backend URL, the last model choice, screenshot and
 * build toggles, sharing and display preferences. A missing or broken file yields the defaults.
 */
public final class ArchitectConfig {

	/** The default backend: what {@link #load} writes and what an invalid value falls back to. */
	public static final String DEFAULT_BACKEND_URL = BuildConfig.DEFAULT_BACKEND_URL;

	/** The default share service origin; an invalid persisted value falls back to it on load. */
	public static final String DEFAULT_SHARE_SERVICE = "https://app.backend.example";

	private static final Logger LOG = LoggerFactory.getLogger("architect");
	private static final Gson GSON = Gsons.PRETTY;

	/** The backend endpoint; checked on load and reset to the default when invalid. */
	public String backendUrl = DEFAULT_BACKEND_URL;

	/** Attach a screenshot before every run. */
	public boolean autoScreenshots = true;

	/** The last-used model tier; nullable, validated against the tier list on load. */
	public @Nullable String model;

	/** The last-used AI provider, or null for the server's default. */
	public @Nullable String aiProvider;

	/** The bearer token. Absent until first login. */
	public @Nullable String token;

	/** The schematic library over the local schematics folder (/library on|off). Off by default. */
	public boolean schematicLibrary = false;

	/** The "your API key stays on your machine" hint has been shown. */
	public boolean openKeyHintShown = false;

	/** Set at the first successful login. */
	public boolean loggedInOnce = false;

	/** The chat-text size; null = the default. */
	public @Nullable String fontSize;

	/** Instant-build toggle (on = instant fill; off = block-by-block timed writes). */
	public boolean instantBuild = true;

	/** Plan-first toggle (on = propose a plan, then confirm; off = run straight through). */
	public boolean planFirst = true;

	/** Show an OS notification when a run settles. Default on. */
	public boolean notifications = true;

	/** Play a short sound alongside those notifications. Default on. */
	public boolean notificationSound = true;

	/** Show the rotating tip. Default on. */
	public boolean tipsEnabled = true;

	/** Show the feedback prompt. Default on. */
	public boolean feedbackPopup = true;

	/** Allow saving your own builds into the account library for sharing. */
	public boolean sharingEnabled = true;

	/** The share service origin; a bad persisted value falls back to the default on load. */
	public String shareServiceUrl = DEFAULT_SHARE_SERVICE;

	/** One-shot migration marker: set once the sharing default has been applied to a parsed config,
	 *  so every later choice is respected. */
	public boolean sharingDefaultApplied = false;

	/** Send anonymous error reports. Off by default. */
	public boolean errorReports = false;

	/** Video mode. Off by default. */
	public boolean videoMode = false;

	/** Marking-highlight opacity; clamped on load. */
	public int markingOpacity = 100;

	/** The live-materials panel. Default off. */
	public boolean materialsPanel = false;

	/** Terminal-window width as a fraction of the game window (0-1]; null = the built-in default.
	 *  Read leniently: a non-numeric or non-finite value becomes null. */
	@JsonAdapter(LenientDouble.class)
	public @Nullable Double terminalWidth;

	/** Per-action permission overrides; {@code null} or a missing key means ask every time. */
	public @Nullable Map<String, String> permissions;

	/**
	 * Load the config from {@code file}. A missing or broken file never prevents the mod from
	 * starting — it yields the defaults and the problem is logged.
	 */
	public static ArchitectConfig load(Path file) {
		// Starts from the field defaults and is replaced only by a non-null parse; Gson returns
		// null for an empty file, which keeps the defaults.
		ArchitectConfig config = new ArchitectConfig();
		// Did the file deliver a parsed config? Decides the one-shot migration below.
		boolean parsed = false;
		if (Files.exists(file)) {
			try {
				// The token is in this file, so permissions are tightened before reading. A
				// failure here is only logged and loading goes on.
				SecretFile.restrict(file); // the file holds the bearer token
			} catch (IOException | RuntimeException e) {
				LOG.warn("Architect: could not restrict the permissions of {}: {}", file,
					e.getClass().getSimpleName());
			}
			try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				// Gson builds through the no-arg constructor, so any field absent from the file
				// keeps its initializer value.
				ArchitectConfig read = GSON.fromJson(r, ArchitectConfig.class);
				if (read != null) {
					config = read;
					parsed = true;
				}
			} catch (IOException | JsonParseException e) {
				LOG.warn("Architect: could not read {}, using defaults: {}", file, e.getMessage());
			}
		}
		// Runs on defaults too. An explicit JSON null for backendUrl also lands here, because
		// isValidUrl rejects null.
		if (!config.isValidUrl()) {
			LOG.warn("Architect: invalid backendUrl '{}', using {}", config.backendUrl, DEFAULT_BACKEND_URL);
			config.backendUrl = DEFAULT_BACKEND_URL;
		}
		if (config.model != null && Settings.normalizeModel(config.model) == null) {
			LOG.warn("Architect: unknown tier '{}', using the backend's default", config.model);
			config.model = null; // null = the backend's default (the same fallback as a missing field)
		}
		// By this point model is either null or a tier normalizeModel accepts; the stored form is
		// the normalized one.
		config.model = Settings.normalizeModel(config.model);
		// The negated comparisons also reject NaN. For example, 0 and 1.5 are reset, while 1.0 and
		// 0.25 are kept.
		if (config.terminalWidth != null
				&& (!(config.terminalWidth > 0) || !(config.terminalWidth <= 1))) {
			LOG.warn("Architect: invalid terminalWidth {}, using the default", config.terminalWidth);
			config.terminalWidth = null;
		}
		config.markingOpacity = Markers.clampOpacity(config.markingOpacity); // a hand-edited out-of-range value heals here
		if (IdentityProof.originOf(config.shareServiceUrl) == null) {
			LOG.warn("Architect: invalid shareServiceUrl '{}', using {}",
				config.shareServiceUrl, DEFAULT_SHARE_SERVICE);
			config.shareServiceUrl = DEFAULT_SHARE_SERVICE;
		}
		// One-shot migration: sharing defaults ON. The marker applies the default exactly once;
		// afterwards a false is a choice and is respected. Only a parsed config can predate the marker.
		boolean markerMigration = parsed && !config.sharingDefaultApplied;
		if (markerMigration) {
			config.sharingEnabled = true;
			config.sharingDefaultApplied = true;
		}
		// Persist when the file didn't exist or when the migration just changed it.
		if (!Files.exists(file) || markerMigration) config.save(file);
		return config;
	}

	/**
	 * Lenient double: accepts a number or a quoted number; anything else, or a non-finite value,
	 * reads as null. Writes null for a null or non-finite value.
	 */
	static final class LenientDouble extends TypeAdapter<Double> {
		@Override
		public void write(JsonWriter out, @Nullable Double value) throws IOException {
			// JsonWriter refuses NaN and infinities in its default mode, so they are written as
			// null.
			if (value == null || !Double.isFinite(value)) { out.nullValue(); return; }
			out.value(value);
		}

		@Override
		public @Nullable Double read(JsonReader in) throws IOException {
			JsonToken token = in.peek();
			if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
				try { // a hand-edited quoted number still deserves its value
					// nextString also returns the text of a NUMBER token, so 0.5 and "0.5" read
					// the same. "1e999" and "NaN" parse to non-finite values and become null.
					double d = Double.parseDouble(in.nextString());
					return Double.isFinite(d) ? d : null;
				} catch (NumberFormatException ignored) {
					return null; // a junk value heals to unset instead of throwing
				}
			}
			// skipValue consumes the whole value, including a nested object or array, so parsing
			// resumes at the next field.
			in.skipValue(); // a hand-edited non-number heals to unset
			return null;
		}
	}

	/** Just the live-run settings. */
	public Settings settings() {
		return new Settings(model, autoScreenshots, instantBuild, planFirst);
	}

	/** Take over a settings snapshot; <em>the caller persists</em>. */
	public void apply(Settings s) {
		// Only these four fields change; nothing is written to disk here.
		model = s.model();
		autoScreenshots = s.screenshots();
		instantBuild = s.instantBuild();
		planFirst = s.planFirst();
	}

	/** Best-effort write: a failure is logged, never thrown. */
	public void save(Path file) {
		try {
			// A path with no parent makes getParent() return null. The resulting exception is
			// caught below and logged like any write failure.
			Files.createDirectories(file.getParent());
			SecretFile.writeOwnerOnly(file, GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			LOG.warn("Architect: could not write {}: {}", file, e.getMessage());
		}
	}

	/** The stored token, or {@code null} when not logged in (a blank one counts as none). */
	public @Nullable String token() {
		// Only the returned copy is stripped; the field keeps what the file held.
		return token == null || token.isBlank() ? null : token.strip(); // trim a hand-pasted secret
	}

	/** {@link #backendUrl} as a URI; {@link #load} guarantees it parses. */
	public URI backendUri() {
		return URI.create(backendUrl);
	}

	private boolean isValidUrl() {
		if (backendUrl == null) return false;
		try {
			URI uri = URI.create(backendUrl);
			// Remote is wss only; ws is accepted for loopback hosts only.
			String scheme = uri.getScheme();
			if ("wss".equals(scheme)) return uri.getHost() != null;
			// Every other scheme, including http and https, is rejected.
			return "ws".equals(scheme) && isLoopbackHost(uri.getHost());
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** True for localhost, the IPv6 loopback, and 127.x.x.x addresses. */
	public static boolean isLoopbackHost(@Nullable String host) {
		if (host == null) return false;
		String h = host.toLowerCase(Locale.ROOT);
		// Brackets are removed so that "[::1]" compares as "::1".
		if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1); // URI keeps v6 brackets
		return h.equals("localhost")
			|| h.equals("::1") || h.equals("0:0:0:0:0:0:0:1")
			|| h.matches("127(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");
	}
}
