// Stand-in for the Architect sign-in (device login) service (stubs/): only what Architect calls.
package standin.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The device sign-in under {@code /api/v1/device/}: start, verify (the Minecraft name), e-mail
 * link, token polling, the browser authorize/exchange pair (PKCE S256), refresh and logout; plus
 * the pages a player opens: {@code /link/<user code>} confirms a code, {@code /link/authorize?r=}
 * issues the code for the exchange and redirects to the game's loopback listener. Everything is
 * kept in memory.
 */
final class SignIn {
    static final String CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";
    static final int ACCESS_SECONDS = 3600;
    private static final int CODE_SECONDS = 600;
    private static final int INTERVAL = 2;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A signed-in player, found again by Minecraft name. */
    static final class Account {
        final String name;
        String email;
        boolean improvementData;
        boolean shareConversations;
        boolean askedShare;

        Account(String name) {
            this.name = name;
        }

        String emailMasked() {
            String e = email != null ? email : name.toLowerCase() + "@players.invalid";
            int at = e.indexOf('@');
            return e.charAt(0) + "***" + e.substring(Math.max(1, at));
        }
    }

    /** What an access token stands for. */
    enum Check { VALID, EXPIRED, REVOKED, UNKNOWN }

    private record Attempt(String nonce, long expires) {}

    private static final class Device {
        final String code, userCode;
        final long expires;
        final Account account;
        boolean confirmed, used;
        String challenge, state, requestId, authCode;
        int port;

        Device(String code, String userCode, long expires, Account account) {
            this.code = code;
            this.userCode = userCode;
            this.expires = expires;
            this.account = account;
        }
    }

    private static final class Grant {
        final Account account;
        final String refresh;
        final long expires;
        boolean revoked;

        Grant(Account account, String refresh, long expires) {
            this.account = account;
            this.refresh = refresh;
            this.expires = expires;
        }
    }

    private final Map<String, Attempt> attempts = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Grant> access = new HashMap<>();
    private final Map<String, Account> refresh = new HashMap<>();

    /** Whether {@code token} is a live access token, and whose. */
    synchronized Check check(String token) {
        Grant g = access.get(token);
        if (g == null) return Check.UNKNOWN;
        if (g.revoked) return Check.REVOKED;
        return System.currentTimeMillis() >= g.expires ? Check.EXPIRED : Check.VALID;
    }

    synchronized Account account(String token) {
        Grant g = access.get(token);
        return g == null ? null : g.account;
    }

    /** Answers {@code /api/v1/device/<op>}. */
    synchronized void device(HttpExchange ex, String op) throws IOException {
        JsonObject b = body(ex);
        long now = System.currentTimeMillis();
        switch (op) {
            case "start" -> {
                String id = "att_" + crockford(26), nonce = urlSafe(22);
                attempts.put(id, new Attempt(nonce, now + CODE_SECONDS * 1000L));
                JsonObject o = new JsonObject();
                o.addProperty("attempt_id", id);
                o.addProperty("nonce", nonce);
                o.addProperty("expires_in", CODE_SECONDS);
                json(ex, 200, o);
            }
            case "verify" -> {
                Attempt a = attempts.remove(str(b, "attempt_id"));
                String name = str(b, "username");
                if (a == null || now >= a.expires()) { error(ex, 410, "gone", null); return; }
                if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) { error(ex, 400, "invalid_request", null); return; }
                Account acc = accounts.computeIfAbsent(name, Account::new);
                Device d = new Device("arc_dc_" + urlSafe(32), crockford(4) + "-" + crockford(4), now + CODE_SECONDS * 1000L, acc);
                devices.put(d.code, d);
                String uri = origin(ex) + "/link/" + d.userCode;
                System.out.println("[sign-in] code " + d.userCode + " for " + name + ": open " + uri + " to confirm");
                JsonObject o = new JsonObject();
                o.addProperty("device_code", d.code);
                o.addProperty("user_code", d.userCode);
                o.addProperty("verification_uri", uri);
                o.addProperty("expires_in", CODE_SECONDS);
                o.addProperty("interval", INTERVAL);
                JsonObject mc = new JsonObject();
                mc.addProperty("name", name);
                o.add("mc", mc);
                json(ex, 200, o);
            }
            case "email" -> {
                Device d = live(str(b, "device_code"));
                String email = str(b, "email");
                if (d == null) { error(ex, 410, "gone", null); return; }
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { error(ex, 422, "invalid_email", null); return; }
                d.account.email = email;
                System.out.println("[sign-in] e-mail to " + email + ": open " + origin(ex) + "/link/" + d.userCode + " to confirm");
                JsonObject o = new JsonObject();
                o.addProperty("email_masked", d.account.emailMasked());
                o.addProperty("expires_in", (int) ((d.expires - now) / 1000));
                json(ex, 200, o);
            }
            case "token" -> {
                Device d = devices.get(str(b, "device_code"));
                if (d == null || d.used || now >= d.expires) error(ex, 400, "expired_token", null);
                else if (!d.confirmed) error(ex, 400, "authorization_pending", null);
                else {
                    d.used = true;
                    json(ex, 200, tokens(d.account));
                }
            }
            case "authorize" -> {
                Device d = live(str(b, "device_code"));
                if (d == null) { error(ex, 410, "gone", null); return; }
                if (!"S256".equals(str(b, "code_challenge_method")) || str(b, "code_challenge") == null
                        || str(b, "state") == null || !(b.get("redirect_port") instanceof com.google.gson.JsonPrimitive p) || !p.isNumber()) {
                    error(ex, 400, "invalid_request", null);
                    return;
                }
                d.challenge = str(b, "code_challenge");
                d.state = str(b, "state");
                d.port = p.getAsInt();
                d.requestId = urlSafe(22);
                JsonObject o = new JsonObject();
                o.addProperty("request_id", d.requestId);
                o.addProperty("expires_in", (int) ((d.expires - now) / 1000));
                json(ex, 200, o);
            }
            case "exchange" -> {
                Device d = devices.get(str(b, "device_code"));
                String verifier = str(b, "code_verifier");
                if (d == null || d.used || d.authCode == null || !d.authCode.equals(str(b, "code"))
                        || verifier == null || !challengeOf(verifier).equals(d.challenge)) {
                    error(ex, 400, "invalid_grant", null);
                    return;
                }
                d.used = true;
                json(ex, 200, tokens(d.account));
            }
            case "refresh" -> {
                Account acc = refresh.remove(str(b, "refresh_token"));
                if (acc == null) { error(ex, 401, "invalid_grant", null); return; }
                revokeRefresh(str(b, "refresh_token"));
                json(ex, 200, tokens(acc));
            }
            case "logout" -> {
                String r = str(b, "refresh_token");
                if (r != null) {
                    refresh.remove(r);
                    revokeRefresh(r);
                }
                ex.sendResponseHeaders(204, -1);
                ex.close();
            }
            default -> error(ex, 404, "not_found", null);
        }
    }

    /** Answers the browser pages: {@code /link}, {@code /link/<code>}, {@code /link/authorize?r=}. */
    synchronized void page(HttpExchange ex, String path) throws IOException {
        long now = System.currentTimeMillis();
        if (path.equals("/link/authorize")) {
            String r = query(ex).get("r");
            Device d = devices.values().stream().filter(x -> x.requestId != null && x.requestId.equals(r)
                    && !x.used && now < x.expires).findFirst().orElse(null);
            if (d == null) { html(ex, 404, "Sign-in request not found", "This sign-in request is unknown or has expired."); return; }
            d.authCode = urlSafe(32);
            System.out.println("[sign-in] browser sign-in approved for " + d.account.name);
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + d.port + "/callback?code=" + d.authCode
                    + "&state=" + java.net.URLEncoder.encode(d.state, StandardCharsets.UTF_8));
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        if (path.startsWith("/link/")) {
            String code = path.substring(6).toUpperCase();
            Device d = devices.values().stream().filter(x -> x.userCode.equals(code) && !x.used && now < x.expires)
                    .findFirst().orElse(null);
            if (d == null) { html(ex, 404, "Code not found", "This code is unknown or has expired."); return; }
            d.confirmed = true;
            System.out.println("[sign-in] code " + d.userCode + " confirmed for " + d.account.name);
            html(ex, 200, "Signed in", "Signed in as " + d.account.name + ". You can go back to the game.");
            return;
        }
        StringBuilder list = new StringBuilder();
        for (Device d : devices.values()) {
            if (!d.confirmed && now < d.expires) list.append("<a href=\"/link/").append(d.userCode).append("\">")
                    .append(d.userCode).append("</a> (").append(d.account.name).append(") ");
        }
        html(ex, 200, "Confirm a sign-in", list.isEmpty() ? "No code is waiting." : "Codes waiting: " + list);
    }

    private Device live(String code) {
        Device d = devices.get(code);
        return d == null || d.used || System.currentTimeMillis() >= d.expires ? null : d;
    }

    private void revokeRefresh(String r) {
        access.values().forEach(g -> {
            if (g.refresh.equals(r)) g.revoked = true;
        });
    }

    private JsonObject tokens(Account acc) {
        String at = "arc_at_" + urlSafe(32), rt = "arc_rt_" + urlSafe(32);
        access.put(at, new Grant(acc, rt, System.currentTimeMillis() + ACCESS_SECONDS * 1000L));
        refresh.put(rt, acc);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", at);
        o.addProperty("access_expires_in", ACCESS_SECONDS);
        o.addProperty("refresh_token", rt);
        o.addProperty("device_id", "dev_" + crockford(26));
        JsonObject a = new JsonObject();
        a.addProperty("email_masked", acc.emailMasked());
        o.add("account", a);
        JsonObject mc = new JsonObject();
        mc.addProperty("name", acc.name);
        o.add("mc", mc);
        return o;
    }

    // ---- helpers shared with the share service ----

    static String challengeOf(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String crockford(int n) {
        StringBuilder b = new StringBuilder(n);
        for (int i = 0; i < n; i++) b.append(CROCKFORD.charAt(RANDOM.nextInt(32)));
        return b.toString();
    }

    static String urlSafe(int n) {
        byte[] raw = new byte[n];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw).substring(0, n);
    }

    /** The origin the client addressed, from its Host header. */
    static String origin(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
    }

    static JsonObject body(HttpExchange ex) throws IOException {
        String s = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            var e = JsonParser.parseString(s);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException bad) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        return o.get(key) instanceof com.google.gson.JsonPrimitive p && p.isString() ? p.getAsString() : null;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        byte[] data = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    static void error(HttpExchange ex, int status, String code, String key) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        if (key != null) e.addProperty("key", key);
        JsonObject o = new JsonObject();
        o.add("error", e);
        json(ex, status, o);
    }

    static void html(HttpExchange ex, int status, String title, String body) throws IOException {
        byte[] data = ("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }
}
