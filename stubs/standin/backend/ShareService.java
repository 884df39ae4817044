// Stand-in for the Architect share service (stubs/): only what Architect calls.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The share service under {@code /api/v1/}: create, fetch, revision poll (ETag {@code "r<n>"}),
 * add revision, list own, delete and report. Shares and their revisions are kept in memory; the
 * bearer is an access token of the sign-in stand-in.
 */
final class ShareService {
    private static final int MAX_PACKAGE = 3 << 20;
    private static final int MAX_OWN = 100;

    private record Revision(String pkg, String title, JsonObject shift) {}

    private static final class Share {
        final String code;
        final SignIn.Account owner;
        final JsonObject location;
        final boolean live;
        final String mc;
        final Instant created = Instant.now(), expires = created.plus(30, ChronoUnit.DAYS);
        final List<Revision> revisions = new ArrayList<>();
        int opens;
        boolean deleted;

        Share(String code, SignIn.Account owner, JsonObject location, boolean live, String mc) {
            this.code = code;
            this.owner = owner;
            this.location = location;
            this.live = live;
            this.mc = mc;
        }

        Revision last() {
            return revisions.get(revisions.size() - 1);
        }
    }

    private final SignIn signIn;
    private final Map<String, Share> shares = new LinkedHashMap<>();

    ShareService(SignIn signIn) {
        this.signIn = signIn;
    }

    /** Answers {@code /api/v1/<path>}. */
    synchronized void handle(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod();
        String[] p = path.split("/");
        if (path.equals("shares") && method.equals("POST")) create(ex);
        else if (path.equals("me/shares") && method.equals("GET")) mine(ex);
        else if (p.length >= 2 && p[0].equals("shares")) {
            Share s = shares.get(p[1]);
            if (s == null || s.deleted || Instant.now().isAfter(s.expires)) s = null;
            String rest = p.length == 2 ? "" : p[2];
            switch (method + " " + rest) {
                case "GET " -> fetch(ex, s);
                case "DELETE " -> delete(ex, s);
                case "GET revision" -> poll(ex, s);
                case "POST revisions" -> revise(ex, s);
                case "POST report" -> report(ex, s);
                default -> SignIn.error(ex, 404, "not_found", null);
            }
        } else SignIn.error(ex, 404, "not_found", null);
    }

    private void create(HttpExchange ex) throws IOException {
        SignIn.Account acc = auth(ex);
        if (acc == null) return;
        JsonObject b = SignIn.body(ex);
        String pkg = SignIn.str(b, "package"), title = SignIn.str(b, "title");
        if (badPackage(ex, pkg) || title == null && invalid(ex)) return;
        if (shares.values().stream().filter(s -> s.owner == acc && !s.deleted).count() >= MAX_OWN) {
            SignIn.error(ex, 429, "share_limit", null);
            return;
        }
        String code;
        do code = SignIn.crockford(12); while (shares.containsKey(code));
        boolean live = b.get("live") != null && b.get("live").isJsonPrimitive() && b.get("live").getAsBoolean();
        Share s = new Share(code, acc, b.get("location") instanceof JsonObject l ? l : null, live, SignIn.str(b, "mc"));
        s.revisions.add(new Revision(pkg, title, null));
        shares.put(code, s);
        System.out.println("[share] " + acc.name + " shared \"" + title + "\" as " + code + (live ? " (live)" : ""));
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("url", SignIn.origin(ex) + "/s/" + code);
        o.addProperty("expires_at", time(s.expires));
        o.addProperty("title", title);
        o.addProperty("live", live);
        SignIn.json(ex, 201, o);
    }

    private void fetch(HttpExchange ex, Share s) throws IOException {
        if (s == null) { SignIn.error(ex, 404, "not_found", null); return; }
        s.opens++;
        Revision r = s.last();
        JsonObject o = new JsonObject();
        o.addProperty("code", s.code);
        o.addProperty("title", r.title());
        o.add("author", author(s));
        o.addProperty("package", r.pkg());
        o.addProperty("expires_at", time(s.expires));
        // The location is only given on the server it was shared on.
        String hash = ex.getRequestHeaders().getFirst("X-Architect-Server-Hash");
        boolean here = s.location != null && hash != null && hash.equals(SignIn.str(s.location, "server_hash"));
        o.addProperty("has_location", here);
        if (here) {
            JsonObject l = s.location.deepCopy();
            l.remove("server_hash");
            o.add("location", l);
        }
        o.addProperty("live", s.live);
        o.addProperty("revision", s.revisions.size());
        if (s.live && r.shift() != null) o.add("shift", r.shift());
        if (s.mc != null) o.addProperty("mc", s.mc);
        SignIn.json(ex, 200, o);
    }

    private void poll(HttpExchange ex, Share s) throws IOException {
        if (s == null) { SignIn.error(ex, 404, "not_found", null); return; }
        String tag = "\"r" + s.revisions.size() + "\"";
        ex.getResponseHeaders().set("ETag", tag);
        if (tag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("code", s.code);
        o.addProperty("live", s.live);
        o.addProperty("revision", s.revisions.size());
        o.addProperty("title", s.last().title());
        o.add("author", author(s));
        SignIn.json(ex, 200, o);
    }

    private void revise(HttpExchange ex, Share s) throws IOException {
        SignIn.Account acc = auth(ex);
        if (acc == null) return;
        if (s == null || s.owner != acc) { SignIn.error(ex, 404, "not_found", null); return; }
        JsonObject b = SignIn.body(ex);
        String pkg = SignIn.str(b, "package"), title = SignIn.str(b, "title");
        if (badPackage(ex, pkg) || (title == null || !s.live) && invalid(ex)) return;
        s.revisions.add(new Revision(pkg, title, b.get("shift") instanceof JsonObject sh ? sh : null));
        System.out.println("[share] " + s.code + " revision " + s.revisions.size());
        JsonObject o = new JsonObject();
        o.addProperty("revision", s.revisions.size());
        SignIn.json(ex, 201, o);
    }

    private void mine(HttpExchange ex) throws IOException {
        SignIn.Account acc = auth(ex);
        if (acc == null) return;
        JsonArray items = new JsonArray();
        for (Share s : shares.values()) {
            if (s.owner != acc || s.deleted || Instant.now().isAfter(s.expires)) continue;
            JsonObject i = new JsonObject();
            i.addProperty("code", s.code);
            i.addProperty("title", s.last().title());
            i.addProperty("created_at", time(s.created));
            i.addProperty("expires_at", time(s.expires));
            i.addProperty("opens", s.opens);
            i.addProperty("live", s.live);
            items.add(i);
        }
        JsonObject o = new JsonObject();
        o.add("items", items);
        SignIn.json(ex, 200, o);
    }

    private void delete(HttpExchange ex, Share s) throws IOException {
        SignIn.Account acc = auth(ex);
        if (acc == null) return;
        if (s == null || s.owner != acc) { SignIn.error(ex, 404, "not_found", null); return; }
        s.deleted = true;
        ex.sendResponseHeaders(204, -1);
        ex.close();
    }

    private void report(HttpExchange ex, Share s) throws IOException {
        SignIn.Account acc = auth(ex);
        if (acc == null) return;
        if (s == null) { SignIn.error(ex, 404, "not_found", null); return; }
        String reason = SignIn.str(SignIn.body(ex), "reason");
        System.out.println("[share] " + acc.name + " reported " + s.code + ": " + reason);
        ex.sendResponseHeaders(202, -1);
        ex.close();
    }

    /** The bearer's account, or null after answering 401. */
    private SignIn.Account auth(HttpExchange ex) throws IOException {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String token = h != null && h.startsWith("Bearer ") ? h.substring(7) : "";
        SignIn.Check c = signIn.check(token);
        if (c == SignIn.Check.VALID) return signIn.account(token);
        SignIn.error(ex, 401, c == SignIn.Check.EXPIRED ? "token_expired" : "unauthorized", null);
        return null;
    }

    /** Answers 400/413 and returns true unless {@code pkg} is a base64 gzip of fitting size. */
    private static boolean badPackage(HttpExchange ex, String pkg) throws IOException {
        if (pkg != null && pkg.length() > MAX_PACKAGE) {
            SignIn.error(ex, 413, "too_large", null);
            return true;
        }
        try {
            byte[] d = Base64.getDecoder().decode(pkg == null ? "" : pkg);
            if (d.length >= 2 && (d[0] & 0xff) == 0x1f && (d[1] & 0xff) == 0x8b) return false;
        } catch (IllegalArgumentException notBase64) {
            // answered below
        }
        return invalid(ex);
    }

    private static boolean invalid(HttpExchange ex) throws IOException {
        SignIn.error(ex, 400, "invalid", null);
        return true;
    }

    private static JsonObject author(Share s) {
        JsonObject a = new JsonObject();
        a.addProperty("name", s.owner.name);
        a.addProperty("verified", true);
        return a;
    }

    private static String time(Instant t) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(t.truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC));
    }
}
