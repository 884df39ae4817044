/*
 * Calls a backend's device-authorization endpoints and checks every reply before handing it on.
 * Each public method builds a JSON body and passes it to post, which sends it to origin + BASE +
 * op under one deadline and reads a size-capped body on a helper thread. post turns a transport
 * failure, redirect, oversized or malformed reply, or non-2xx status into an ApiException, and
 * returns the parsed object only on success. The caller then pulls each field through shaped,
 * positive, str or object, and any mismatch throws bad_response with status 200. start also reads
 * and sets the shared FirstRun flag.
 */
package dk.solmevia.account;

import dk.solmevia.sharing.IdentityProof;
import dk.solmevia.tools.SafeText;

import java.io.InputStream;

import org.jspecify.annotations.Nullable;

/**
 * JDK-HttpClient implementation of the device-authorization contract.
 *
 * <p>The JSON body is bounded before parsing, and every success body is shape-checked
 * before use. Transport exceptions are normalised and never returned as raw causes.
 */
public final class HttpDeviceApi implements DeviceApi {

    /** Hard cap on a response body, in bytes. */
    public static final int MAX_BODY = 65536;

    // Bounded connect plus a per-request deadline rather than a connect-only timeout:
    // a response that never arrives would otherwise hang the worker thread indefinitely.
    static final java.time.Duration CONNECT_TIMEOUT = java.time.Duration.ofSeconds(5);
    /**
     * Serves both as the HttpRequest timeout and as the total budget for reading the body in post.
     * If headers arrive after 7 s, the body reader gets the remaining 3 s.
     */
    static final java.time.Duration REQUEST_TIMEOUT = java.time.Duration.ofSeconds(10);

    /**
     * Every call goes to origin + BASE + op, for example origin + "/api/v1/device/start".
     */
    private static final String BASE = "/api/v1/device/";

    private final String origin;
    private final java.net.http.HttpClient http;
    private final java.time.Duration requestTimeout;

    /** @throws IllegalArgumentException if {@code origin} is not a backend origin */
    public HttpDeviceApi(final String origin) {
        // Delegates with the production deadline, so both constructors run the same origin check.
        this(origin, REQUEST_TIMEOUT);
    }

    /** Package-visible so a test can use a short deadline without waiting the production 10 s. */
    HttpDeviceApi(final String origin, final java.time.Duration requestTimeout) {
        // One shared guard for every origin this class ever talks to.
        if (!IdentityProof.isServiceOrigin(origin)) {
            // Rejected before any client is built, so an instance never exists with an unchecked
            // origin.
            throw new IllegalArgumentException("not a backend origin");
        }
        this.origin = origin;
        this.requestTimeout = requestTimeout;
        // HTTP/1.1 only, and redirects are never followed.
        this.http = java.net.http.HttpClient.newBuilder()
                .version(java.net.http.HttpClient.Version.HTTP_1_1)
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(java.net.http.HttpClient.Redirect.NEVER)
                .build();
    }

    /**
     * Opens an attempt and returns its id, nonce and lifetime, each shape-checked.
     */
    @Override
    public Started start(final String modVersion, final String mcVersion) throws ApiException {
        final var body = new com.google.gson.JsonObject();
        body.addProperty("mod_version", modVersion);
        body.addProperty("mc_version", mcVersion);
        // Flags the first authentication this install makes; marked as sent once the call succeeds.
        if (dk.solmevia.telemetry.FirstRun.pending()) {
            body.addProperty("first_run", true);
        }
        final var r = post("start", body);
        // Reached only when post returned a success, so a failed call leaves first_run pending for
        // the next start. The shape checks below run after this, so a malformed success still
        // marks it sent.
        dk.solmevia.telemetry.FirstRun.markSent();
        // attempt_id must be "att_" plus 26 characters, nonce exactly 22, and expires_in at least
        // 1.
        return new Started(shaped(r, "attempt_id", ATT), shaped(r, "nonce", NONCE),
                positive(r, "expires_in"));
    }

    @Override
    public Verified verify(final String attemptId, final String username) throws ApiException {
        final var body = new com.google.gson.JsonObject();
        body.addProperty("attempt_id", attemptId);
        body.addProperty("username", username);
        final var r = post("verify", body);
        // mc must be a nested object holding a string name, which SafeText.clean bounds to 16
        // characters.
        return new Verified(shaped(r, "device_code", DEVICE_CODE),
                shaped(r, "user_code", USER_CODE),
                shaped(r, "verification_uri", URI_SHAPE), positive(r, "expires_in"),
                positive(r, "interval"),
                SafeText.clean(str(object(r, "mc"), "name"), 16));
    }

    @Override
    public EmailSent email(final String deviceCode, final String email) throws ApiException {
        final var body = new com.google.gson.JsonObject();
        body.addProperty("device_code", deviceCode);
        body.addProperty("email", email);
        final var r = post("email", body);
        // No shape pattern here: the masked address is only cleaned and bounded to 254 characters.
        return new EmailSent(SafeText.clean(str(r, "email_masked"), 254), positive(r, "expires_in"));
    }

    @Override
    public Tokens token(final String deviceCode) throws ApiException {
        final var body = new com.google.gson.JsonObject();
        body.addProperty("device_code", deviceCode);
        // Polling outcomes such as authorization_pending or slow_down arrive as ApiException codes
        // taken from the error object in post. LoginFlow.run switches on those codes.
        return tokens(post("token", body));
    }

    @Override
    public Authorized authorize(final String deviceCode, final String codeChallenge,
            final int redirectPort, final String state) throws ApiException {
        final var body = new com.google.gson.JsonObject();
        body.addProperty("device_code", deviceCode);
        body.addProperty("code_challenge", codeChallenge);
        // The method is fixed, and the challenge is sent exactly as given.
        body.addProperty("code_challenge_method", "S256");
        body.addProperty("redirect_port", redirectPort);
        body.addProperty("state", state);
        final var r = post("authorize", body);
        // request_id is checked against the same 22-character shape as the start nonce.
        return new Authorized(shaped(r, "request_id", NONCE), positive(r, "expires_in"));
    }

    @Override
    public Tokens exchange(final String deviceCode, final String code, final String codeVerifier) throws ApiException {
        final var body = new com.google.gson.JsonObject();
        body.addProperty("device_code", deviceCode);
        body.addProperty("code", code);
        body.addProperty("code_verifier", codeVerifier);
        return tokens(post("exchange", body));
    }

    @Override
    public Tokens refresh(final String refreshToken) throws ApiException {
        final var body = new com.google.gson.JsonObject();
        body.addProperty("refresh_token", refreshToken);
        return tokens(post("refresh", body));
    }

    @Override
    public void logout(final String refreshToken) throws ApiException {
        final var body = new com.google.gson.JsonObject();
        body.addProperty("refresh_token", refreshToken);
        // The reply is discarded, but a non-2xx status still throws. A 204 or an empty success
        // becomes an empty object that nothing reads.
        post("logout", body);
    }

    /**
     * Shared by token, exchange and refresh, so all three demand the same six fields, including
     * the nested account.email_masked and mc.name. Any one missing fails the whole call.
     */
    private static Tokens tokens(final com.google.gson.JsonObject r) throws ApiException {
        return new Tokens(shaped(r, "access_token", ACCESS), positive(r, "access_expires_in"),
                shaped(r, "refresh_token", REFRESH), shaped(r, "device_id", DEV),
                SafeText.clean(str(object(r, "account"), "email_masked"), 254),
                SafeText.clean(str(object(r, "mc"), "name"), 16));
    }

    private com.google.gson.JsonObject post(final String op, final com.google.gson.JsonObject body) throws ApiException {
        final var req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(origin + BASE + op))
                .timeout(requestTimeout)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body.toString(),
                        java.nio.charset.StandardCharsets.UTF_8))
                .build();
        final int status;
        final byte[] data;
        // Taken before send, so connecting, waiting for headers and reading the body all draw on
        // one budget.
        final long deadline = System.nanoTime() + requestTimeout.toNanos();
        try {
            // ofInputStream returns as soon as headers arrive and streams the body afterwards.
            // That is why reading the body needs its own bounded wait.
            final var res = http.send(req, java.net.http.HttpResponse.BodyHandlers.ofInputStream());
            status = res.statusCode();
            try (var in = res.body()) {
                // The body is read on its own thread so the same deadline covers it.
                final var read = new java.util.concurrent.FutureTask<byte[]>(() -> readCapped(in));
                final var reader = new Thread(read, "device-api-body");
                // Daemon, so a read that never finishes cannot keep the JVM alive.
                reader.setDaemon(true);
                reader.start();
                try {
                    // Clamped at zero: once the deadline has passed, get waits no longer and
                    // throws TimeoutException unless the read is already done.
                    data = read.get(Math.max(0L, deadline - System.nanoTime()),
                            java.util.concurrent.TimeUnit.NANOSECONDS);
                } finally {
                    // Interrupts the reader whether get succeeded or timed out. The stream is then
                    // closed by the enclosing try-with-resources.
                    read.cancel(true);
                }
            }
        } catch (final java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
            // An ExecutionException wraps an IOException from readCapped, and a TimeoutException
            // means the deadline passed. Both become status 0 "network", which LoginFlow.run
            // tolerates up to five times in a row while polling.
            throw new ApiException(0, "network", null);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag was restored first, so the caller can still see the thread was
            // interrupted.
            throw new ApiException(0, "network", null);
        } catch (final java.io.IOException | RuntimeException e) {
            // Every transport failure is reported as "network", without its cause.
            throw new ApiException(0, "network", null);
        }
        // Checked before the body is parsed: some redirect responses carry no body at all, and a
        // redirect is exactly how a substituted origin presents itself.
        if (status >= 300 && status < 400) {
            // Comes before the null and parse checks, so any 3xx reports "redirect" even with no
            // body.
            throw new ApiException(status, "redirect", null);
        }
        // An oversized body.
        if (data == null) {
            // readCapped returns null only past MAX_BODY; a transport failure never reaches this
            // point.
            throw new ApiException(status, "bad_response", null);
        }
        // A 204, or any other success without a body, reads as an empty object; the shape checks
        // then reject it wherever an endpoint needs fields.
        if (status == 204 || (status >= 200 && status < 300 && data.length == 0)) {
            // An empty object, not null, so later field lookups fail as bad_response instead of
            // throwing NullPointerException.
            return new com.google.gson.JsonObject();
        }
        final com.google.gson.JsonObject json;
        try {
            // An array or bare value is rejected like unparseable text, carrying the real status,
            // error replies included.
            final var element = com.google.gson.JsonParser.parseString(new String(data, java.nio.charset.StandardCharsets.UTF_8));
            if (!element.isJsonObject()) {
                throw new ApiException(status, "bad_response", null);
            }
            json = element.getAsJsonObject();
        } catch (final com.google.gson.JsonParseException e) {
            throw new ApiException(status, "bad_response", null);
        }
        if (status >= 200 && status < 300) {
            return json; // success
        }
        final var error = json.get("error");
        // Defaults to "http_" plus the status, so a 503 with no usable error code becomes
        // "http_503". LoginFlow.map then falls back on the status itself.
        String code = "http_" + status;
        String key = null;
        int retryAfter = 0;
        if (error != null && error.isJsonObject()) {
            final var eo = error.getAsJsonObject();
            if (eo.get("code") instanceof final com.google.gson.JsonPrimitive p && p.isString()
                    && p.getAsString().matches("[a-z_]{1,40}")) {
                // Accepted only as 1 to 40 lowercase letters or underscores. "slow_down" passes;
                // "Slow-Down" leaves the http_ default.
                code = p.getAsString();
            }
            // Only a key in the mod's own namespace is accepted; anything else stays null.
            if (eo.get("key") instanceof final com.google.gson.JsonPrimitive k && k.isString()
                    && k.getAsString().startsWith("architect.")) {
                key = k.getAsString();
            }
            if (eo.get("retry_after") instanceof final com.google.gson.JsonPrimitive r && r.isNumber()) {
                // Clamped to 0..86400 seconds: -5 becomes 0, and 100000 becomes 86400. A missing
                // or non-numeric value stays 0.
                retryAfter = Math.max(0, Math.min(86_400, r.getAsInt()));
            }
        }
        throw new ApiException(status, code, key, retryAfter);
    }

    /** Reads at most {@link #MAX_BODY} bytes; returns {@code null} if the body is larger. */
    private static byte @Nullable [] readCapped(final InputStream in) throws java.io.IOException {
        // Collects the stream in 4096-byte chunks until end of stream.
        final var out = new java.io.ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            // Checked before writing, so exactly 65536 bytes are returned, while one more byte
            // gives null and the partial data is dropped.
            if (out.size() + n > MAX_BODY) {
                return null;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // The success body is shaped before use: a malformed success is reported as bad_response.
    private static com.google.gson.JsonObject object(final com.google.gson.JsonObject o, final String key) throws ApiException {
        final var e = o.get(key);
        if (e != null && e.isJsonObject()) {
            return e.getAsJsonObject();
        }
        // Reports 200 whatever the real success status was, like the other field checks.
        throw new ApiException(200, "bad_response", null);
    }

    /**
     * The id body is 26 characters from 32 symbols: digits and uppercase letters except I, L, O
     * and U. DEV uses the same rule after "dev_".
     */
    private static final java.util.regex.Pattern ATT = java.util.regex.Pattern.compile("att_[0123456789ABCDEFGHJKMNPQRSTVWXYZ]{26}");
    private static final java.util.regex.Pattern DEV = java.util.regex.Pattern.compile("dev_[0123456789ABCDEFGHJKMNPQRSTVWXYZ]{26}");
    /**
     * 22 characters from the URL-safe set: letters, digits, underscore and hyphen.
     */
    private static final java.util.regex.Pattern NONCE = java.util.regex.Pattern.compile("[A-Za-z0-9_-]{22}");
    /**
     * The prefix plus 20 to 190 characters, so a whole device code is 27 to 197 long. ACCESS and
     * REFRESH follow the same rule.
     */
    private static final java.util.regex.Pattern DEVICE_CODE = java.util.regex.Pattern.compile("arc_dc_[A-Za-z0-9_-]{20,190}");
    private static final java.util.regex.Pattern ACCESS = java.util.regex.Pattern.compile("arc_at_[A-Za-z0-9_-]{20,190}");
    private static final java.util.regex.Pattern REFRESH = java.util.regex.Pattern.compile("arc_rt_[A-Za-z0-9_-]{20,190}");
    /**
     * Two groups of four from the same 32-symbol set, for example "ABCD-1234".
     */
    private static final java.util.regex.Pattern USER_CODE = java.util.regex.Pattern.compile("[0123456789ABCDEFGHJKMNPQRSTVWXYZ]{4}-[0123456789ABCDEFGHJKMNPQRSTVWXYZ]{4}");
    /**
     * Any 1 to 300 printable non-space ASCII characters. Whether the URI points at the right
     * origin is decided later in LoginFlow.approvalUri.
     */
    private static final java.util.regex.Pattern URI_SHAPE = java.util.regex.Pattern.compile("[\\x21-\\x7e]{1,300}");

    /**
     * Uses matches(), so the whole value must fit the pattern, not just a substring.
     */
    private static String shaped(final com.google.gson.JsonObject o, final String key,
            final java.util.regex.Pattern shape) throws ApiException {
        final var v = str(o, key);
        if (!shape.matcher(v).matches()) {
            throw new ApiException(200, "bad_response", null);
        }
        return v;
    }

    /**
     * Rejects zero and negatives, so lifetimes and intervals are always at least 1.
     */
    private static int positive(final com.google.gson.JsonObject o, final String key) throws ApiException {
        final var v = integer(o, key);
        if (v < 1) {
            throw new ApiException(200, "bad_response", null);
        }
        return v;
    }

    /**
     * A missing key, null, number, object or array all count as malformed; only a JSON string
     * passes.
     */
    private static String str(final com.google.gson.JsonObject o, final String key) throws ApiException {
        final var e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            throw new ApiException(200, "bad_response", null);
        }
        return e.getAsString();
    }

    /**
     * Only a JSON number passes; a numeric string such as "30" is rejected.
     */
    private static int integer(final com.google.gson.JsonObject o, final String key) throws ApiException {
        final var e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new ApiException(200, "bad_response", null);
        }
        return e.getAsInt();
    }
}
