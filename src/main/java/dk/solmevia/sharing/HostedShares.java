package dk.solmevia.sharing;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the hosted share service. Endpoints are built from a configured origin, requests
 * go through a small {@link Transport}, and anything that can go wrong collapses to the
 * handful of reasons the UI knows how to explain. Nothing in here decides to apply anything.
 */
public final class HostedShares {
	/** The largest body accepted back from a share fetch. */
	public static final int MAX_SHARE_BODY = 4 * 1024 * 1024;
	private static final Logger LOG = LoggerFactory.getLogger("architect");
	/** A misconfigured version is rare enough that one line in the log is plenty. */
	private static final AtomicBoolean WARNED = new AtomicBoolean();
	/** Allowed form of a Minecraft version sent to the service. */
	static final Pattern MC = Pattern.compile("^[0-9a-z.\\-]{1,16}$");
	/** The largest body accepted back from any other call. */
	public static final int MAX_BODY = 64 * 1024;
	/** The API base path. A configured origin with anything after it is rejected by {@link IdentityProof#isServiceOrigin}. */
	static final String BASE = "/api/v1/";
	/** Header carrying the server hash on a share fetch. */
	static final String SERVER_HASH_HEADER = "X-Architect-Server-Hash";

	private final String origin;
	private final Transport transport;
	private final @Nullable String mc;

	public HostedShares(String origin, Transport transport) {
		this(origin, transport, null);
	}

	/**
	 * The Minecraft version sent with every share ({@code null} to send none). A value not
	 * matching {@link #MC} is dropped, with a one-time warning.
	 */
	public HostedShares(String origin, Transport transport, @Nullable String mc) {
		// Every request URL is origin + BASE + path, so the origin is checked once, here, and
		// never again.
		if (!IdentityProof.isServiceOrigin(origin)) throw new IllegalArgumentException("not a share service origin");
		this.origin = origin;
		this.transport = transport;
		this.mc = mc != null && MC.matcher(mc).matches() ? mc : null;
		// WARNED is static, so only the first bad version across all instances is logged.
		if (mc != null && this.mc == null && WARNED.compareAndSet(false, true)) {
			LOG.warn("Minecraft version \"{}\" does not match the allowed pattern; not sent to the share service", mc);
		}
	}

	public static HostedShares http(String origin, @Nullable String mc) {
		return new HostedShares(origin, new HttpTransport(), mc);
	}

	public @Nullable String mc() {
		return mc;
	}

	/** Adds the configured version, if any, to a JSON object body. */
	private String withMc(String json) {
		if (mc == null) return json;
		// The body must be a JSON object. An existing "mc" property is overwritten.
		com.google.gson.JsonObject o = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
		o.addProperty("mc", mc);
		return o.toString();
	}

	public String origin() {
		return origin;
	}

	/** POSTs {@code POST /api/v1/shares}, expecting a 201. */
	public JsonObject create(String token, SharingProtocol.Packed packed) throws Failure {
		return create(token, packed, false);
	}

	public JsonObject create(String token, SharingProtocol.Packed packed, boolean live) throws Failure {
		return call("POST", "shares", token, withMc(SharingProtocol.uploadBody(packed, live)), null, MAX_BODY, 201);
	}

	/**
	 * GETs {@code GET /api/v1/shares/{code}} and returns the whole record. The configured
	 * version goes along as a query, and a non-empty {@code serverHash} as a header.
	 */
	public JsonObject fetch(String code, String serverHash) throws Failure {
		String c = SharingProtocol.canonicalCode(code);
		// MC allows only digits, lowercase letters, dots and hyphens, so the value goes into the
		// query unencoded.
		String query = mc == null ? "" : "?mc=" + mc;
		return call("GET", "shares/" + c + query, null, null, serverHash.isEmpty() ? null : serverHash, MAX_SHARE_BODY, 200);
	}

	/** The opaque version tag for a share revision. */
	static String etag(int revision) {
		// Revision 7 gives the quoted tag "r7", quotes included.
		return "\"r" + revision + "\"";
	}

	/**
	 * Asks the revision endpoint what is there, conditionally to what the caller already has.
	 * {@code knownRevision <= 0} asks unconditionally. A 304 answers with an unchanged
	 * {@link Poll}.
	 */
	public Poll poll(String code, int knownRevision) throws Failure {
		String c = SharingProtocol.canonicalCode(code);
		Reply r;
		try {
			// A tag is sent only for a positive revision. Otherwise the request is unconditional
			// and cannot get a 304.
			r = transport.poll(origin + BASE + "shares/" + c + "/revision", knownRevision > 0 ? etag(knownRevision) : null, MAX_BODY);
		} catch (java.io.IOException | RuntimeException e) {
			throw new Failure("unavailable"); // transports are not held to java.io.IOException alone
		}
		// A 304 is handled before answer, which would turn any 3xx into bad_reply.
		if (r.status() == 304) return new Poll(null);
		return new Poll(answer(r, 200));
	}

	/** POSTs {@code POST /api/v1/shares/{code}/revisions} with the given body. */
	public JsonObject addRevision(String token, String code, String json) throws Failure {
		return call("POST", "shares/" + SharingProtocol.canonicalCode(code) + "/revisions", token, withMc(json), null, MAX_BODY, 201);
	}

	/** GETs {@code GET /api/v1/me/shares}. */
	public JsonObject mine(String token) throws Failure {
		return call("GET", "me/shares", token, null, null, MAX_BODY, 200);
	}

	/** DELETEs {@code DELETE /api/v1/shares/{code}}. */
	public void revoke(String token, String code) throws Failure {
		call("DELETE", "shares/" + SharingProtocol.canonicalCode(code), token, null, null, MAX_BODY, 204);
	}

	/** POSTs {@code POST /api/v1/shares/{code}/report} with the reason, if any. */
	public void report(String token, String code, @Nullable String reason) throws Failure {
		call("POST", "shares/" + SharingProtocol.canonicalCode(code) + "/report", token, SharingProtocol.reportBody(reason), null, MAX_BODY, 202);
	}

	/** One round trip; a transport error becomes {@code unavailable}. */
	private JsonObject call(String method, String path, @Nullable String token, @Nullable String json, @Nullable String serverHash, int maxBody, int expected) throws Failure {
		Reply r;
		try {
			r = transport.send(method, origin + BASE + path, token, json, serverHash, maxBody);
		} catch (java.io.IOException | RuntimeException e) {
			throw new Failure("unavailable");
		}
		return answer(r, expected);
	}

	private static JsonObject answer(Reply r, int expected) throws Failure {
		int status = r.status();
		// Redirects are never followed, so a 3xx reaching here is unexpected. Poll's 304 never
		// gets this far.
		if (status >= 300 && status < 400) throw new Failure("bad_reply");
		// A body over the cap is a bad reply, unless the status already says the service is down.
		byte[] body = r.body();
		if (body == null) throw new Failure(status >= 500 ? "unavailable" : "bad_reply");
		// A 204 counts as success even when it has a body. An empty 200 or 201 that was expected
		// gives an empty object.
		if (status == expected && (status == 204 || body.length == 0)) {
			return new JsonObject(); // an empty success body is not a parse error
		}
		// Only a JSON object counts as a body: a success without one is a bad reply, while an
		// error status is mapped whether or not its body parses.
		JsonObject o = null;
		try {
			// Bytes that are not valid UTF-8 are replaced during decoding, so they end in a parse
			// failure or a garbled object, never an exception.
			com.google.gson.JsonElement e = com.google.gson.JsonParser.parseString(new String(body, java.nio.charset.StandardCharsets.UTF_8));
			if (e.isJsonObject()) o = e.getAsJsonObject();
		} catch (com.google.gson.JsonParseException | IllegalStateException ignored) {
		}
		if (status == expected) {
			if (o == null) throw new Failure("bad_reply");
			return o;
		}
		// Any other status goes to failure, including a 2xx that was not expected: a 200 where 201
		// was expected becomes invalid.
		throw failure(status, o);
	}

	/**
	 * The service's status codes and error codes, mapped to the reasons the UI knows.
	 * {@link Failure#expired} marks a 401 whose error code was token_expired.
	 */
	static Failure failure(int status, @Nullable JsonObject o) {
		String code = "";
		String key = "";
		// error.code and error.key are read only when they are strings. Anything else leaves them
		// empty and selects the generic reason.
		if (o != null && o.get("error") instanceof com.google.gson.JsonObject err) {
			if (err.get("code") instanceof com.google.gson.JsonPrimitive p && p.isString()) code = p.getAsString();
			if (err.get("key") instanceof com.google.gson.JsonPrimitive k && k.isString()) key = k.getAsString();
		}
		return switch (status) {
			case 400 -> new Failure("unsupported_version".equals(code) ? "unsupported_version" : "invalid");
			case 401 -> new Failure("signed_out", "token_expired".equals(code));
			// A moderation whose key is a pause is reported as paused.
			case 403 -> "moderated".equals(code)
					? new Failure(key.startsWith("architect.moderation.paused") ? "paused" : "moderated")
					: new Failure("invalid");
			case 404 -> new Failure("not_found");
			case 422 -> new Failure("version_incompatible".equals(code) ? "incompatible" : "invalid");
			case 413 -> new Failure("too_large");
			// How many shares you hold is a different limit from how fast you ask.
			case 429 -> new Failure("share_limit".equals(code) ? "limit" : "rate_limited");
			// Sharing switched off is told apart from the service being down.
			case 503 -> new Failure("sharing_off".equals(code) ? "disabled" : "unavailable");
			// Covers every other status: 500 or 502 is unavailable, while a 1xx, a stray 2xx or an
			// unmapped 4xx is invalid.
			default -> new Failure(status >= 500 ? "unavailable" : "invalid");
		};
	}

	/**
	 * One conditional GET's answer. {@code body} is what came back, and {@code null} exactly
	 * on a 304.
	 */
	public record Poll(@Nullable JsonObject body) {
		/** A 304: keep what you have and ask again later. */
		public boolean unchanged() {
			return body == null;
		}
	}

	/** A failed call, with the reason the UI explains. */
	public static final class Failure extends Exception {
		private final String reason;
		private final boolean expired;

		Failure(String reason) {
			this(reason, false);
		}

		Failure(String reason, boolean expired) {
			// Suppression and stack trace capture are off, so a Failure carries only its reason
			// and expired flag.
			super(reason, null, false, false);
			this.reason = reason;
			this.expired = expired;
		}

		public String reason() {
			return reason;
		}

		/** Only ever true for a 401 that said the token expired. */
		public boolean expired() {
			return expired;
		}
	}

	/** One reply: the status, and the body if it fit the cap ({@code null} if it didn't). */
	public record Reply(int status, byte @Nullable [] body) {}

	/** How requests reach the service; {@link HttpTransport} is the real one. */
	public interface Transport {
		/** {@code maxBody} caps the body; a larger one answers with {@code body = null}. */
		Reply send(String method, String url, @Nullable String bearer, @Nullable String json, @Nullable String serverHash, int maxBody) throws java.io.IOException;

		/**
		 * A conditional GET for the revision poll, sending {@code If-None-Match}. The default
		 * ignores the tag and falls back to a plain GET.
		 */
		default Reply poll(String url, @Nullable String ifNoneMatch, int maxBody) throws java.io.IOException {
			return send("GET", url, null, null, null, maxBody);
		}
	}

	/** The real transport: follows nothing, retries nothing, and caps what it reads. */
	static final class HttpTransport implements Transport {
		static final java.time.Duration CONNECT_TIMEOUT = java.time.Duration.ofSeconds(5);
		static final java.time.Duration REQUEST_TIMEOUT = java.time.Duration.ofSeconds(30);

		private final java.net.http.HttpClient http = java.net.http.HttpClient.newBuilder()
				.version(java.net.http.HttpClient.Version.HTTP_1_1)
				.connectTimeout(CONNECT_TIMEOUT)
				// Never follow a redirect: the Authorization header would go wherever it points.
				.followRedirects(java.net.http.HttpClient.Redirect.NEVER)
				.build();

		@Override
		public Reply poll(String url, @Nullable String ifNoneMatch, int maxBody) throws java.io.IOException {
			java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
					.timeout(REQUEST_TIMEOUT)
					.header("Accept", "application/json");
			if (ifNoneMatch != null) b.header("If-None-Match", ifNoneMatch);
			return exchange(b.GET(), maxBody);
		}

		@Override
		public Reply send(String method, String url, @Nullable String bearer, @Nullable String json, @Nullable String serverHash, int maxBody) throws java.io.IOException {
			java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url))
					.timeout(REQUEST_TIMEOUT)
					.header("Accept", "application/json");
			// The bearer token is sent on every method that has one. Only HostedShares' own URLs
			// reach here, all built on the checked origin.
			if (bearer != null) b.header("Authorization", "Bearer " + bearer);
			if (serverHash != null) b.header(SERVER_HASH_HEADER, serverHash);
			// Content-Type is set only when there is a body.
			if (json != null) {
				b.header("Content-Type", "application/json").method(method, java.net.http.HttpRequest.BodyPublishers.ofString(json, java.nio.charset.StandardCharsets.UTF_8));
			} else {
				b.method(method, java.net.http.HttpRequest.BodyPublishers.noBody());
			}
			return exchange(b, maxBody);
		}

		private Reply exchange(java.net.http.HttpRequest.Builder b, int maxBody) throws java.io.IOException {
			try {
				// A streamed body lets readCapped stop at the cap instead of buffering the whole
				// reply.
				java.net.http.HttpResponse<java.io.InputStream> res = http.send(b.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream());
				// Closing the stream also abandons the rest of an oversized body when readCapped
				// returns null early.
				try (java.io.InputStream in = res.body()) {
					return new Reply(res.statusCode(), readCapped(in, maxBody));
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored before converting, because callers only see an
				// IOException, which becomes unavailable.
				Thread.currentThread().interrupt();
				throw new java.io.IOException("interrupted");
			}
		}

		private static byte @Nullable [] readCapped(java.io.InputStream in, int max) throws java.io.IOException {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				// Checked before writing, so a body of exactly max bytes is accepted: 65536 for
				// MAX_BODY, while 65537 gives null.
				if (out.size() + n > max) return null;
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
