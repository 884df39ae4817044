// Stand-in for the Architect backend's WebSocket sessions (stubs/): only what Architect sends and expects.
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The backend's WebSocket side: the hello/welcome handshake, settings and status, per-world
 * conversations and memory, streamed replies made from each message and the state it carried,
 * tool calls typed as {@code tool <name> <json args>}, builds kept from {@code update_ghost}
 * (materials, studio, import, sharing) and the console commands. Every frame is handled on one
 * logic thread, and printed one line each ({@code <} received, {@code >} sent).
 */
final class Sessions extends WebSocketServer {
    private static final Set<String> MODELS = Set.of("apprentice", "builder", "master");
    private static final Set<String> STYLES = Set.of("base", "desert", "end", "fantasy", "japanese", "medieval",
            "modern", "nether_dark", "nordic", "rustic_cabin");
    private static final Set<String> SECRET = Set.of("api_key", "token", "access_token");
    /** The plan's allowance per session and the context window, in characters. */
    private static final long PLAN_CHARS = 200_000, CONTEXT_CHARS = 400_000;
    private static final int PAGE = 10;
    private static final DateTimeFormatter SENT_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    /** A kept build: one version sent with update_ghost. */
    private static final class Build {
        final String sendId, lineage, name;
        final byte[] data;
        final long sentAt = Instant.now().getEpochSecond();
        String buildId;
        int version;
        JsonObject origin;
        boolean cleared;

        Build(String sendId, String lineage, String name, byte[] data) {
            this.sendId = sendId;
            this.lineage = lineage;
            this.name = name;
            this.data = data;
        }
    }

    private static final class Conversation {
        final String id, worldId;
        String dimension;
        final long started = Instant.now().getEpochSecond();
        long updated = started;
        final List<JsonObject> turns = new ArrayList<>();
        final List<Build> builds = new ArrayList<>();

        Conversation(String id, String worldId, String dimension) {
            this.id = id;
            this.worldId = worldId;
            this.dimension = dimension;
        }

        long chars() {
            return turns.stream().mapToLong(t -> SignIn.str(t, "text").length()).sum();
        }
    }

    /** A reply being streamed. */
    private static final class Reply {
        final String id;
        final long begun = System.currentTimeMillis();
        final StringBuilder text = new StringBuilder();
        final Map<String, JsonObject> steps = new LinkedHashMap<>();
        ScheduledFuture<?> stream;
        boolean done;

        Reply(String id) {
            this.id = id;
        }
    }

    private record Call(String name, JsonObject args, Consumer<JsonObject> done) {}

    private static final class Conn {
        final WebSocket ws;
        final int n;
        final long opened = Instant.now().getEpochSecond();
        boolean welcomed;
        SignIn.Account account;
        String model, style, worldId, dimension;
        boolean screenshots = true, ownKey;
        long usedChars;
        Conversation conv;
        Reply reply;
        final Map<String, Call> calls = new HashMap<>();

        Conn(WebSocket ws, int n) {
            this.ws = ws;
            this.n = n;
        }
    }

    private final SignIn signIn;
    private final ScheduledExecutorService logic = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-logic");
        t.setDaemon(true);
        return t;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<Conn> conns = new ArrayList<>();
    private final List<Conversation> conversations = new ArrayList<>();
    private final Map<String, Conversation> current = new HashMap<>();
    private final Map<String, List<String>> memory = new HashMap<>();
    private final Map<String, Deque<List<String>>> undo = new HashMap<>();
    private final List<Build> builds = new ArrayList<>();
    private final Set<String> dismissed = new HashSet<>();
    private final Map<String, JsonObject> previews = new HashMap<>();
    private Build lastBuild;
    /** Set by the console's {@code release}: the mod version later welcomes offer, and the oldest one served. */
    private String release, minRelease;
    private int seq;

    Sessions(InetSocketAddress address, SignIn signIn) {
        super(address);
        this.signIn = signIn;
        setReuseAddr(true);
        setDaemon(true);
    }

    void startAndWait() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new IOException("the WebSocket server did not start");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    void shutdown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        logic.shutdownNow();
    }

    // ---- WebSocketServer ------------------------------------------------------------------

    @Override
    public void onStart() {
        setConnectionLostTimeout(0);
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        logic.execute(() -> {
            Conn c = new Conn(ws, ++seq);
            ws.setAttachment(c);
            conns.add(c);
            System.out.println("[ws " + c.n + "] open " + handshake.getResourceDescriptor());
        });
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        logic.execute(() -> {
            Conn c = ws.getAttachment();
            if (c == null) return;
            conns.remove(c);
            if (c.reply != null && c.reply.stream != null) c.reply.stream.cancel(false);
            System.out.println("[ws " + c.n + "] closed " + code + " " + reason);
        });
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        logic.execute(() -> {
            Conn c = ws.getAttachment();
            try {
                if (c != null) handle(c, text);
            } catch (RuntimeException e) {
                System.out.println("[ws " + c.n + "] failed on a frame: " + e);
                error(c, "bad_frame", "the frame could not be handled: " + e.getMessage(), null, null);
            }
        });
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        System.out.println("[ws] error: " + e);
    }

    // ---- frames ---------------------------------------------------------------------------

    private void handle(Conn c, String text) {
        JsonObject f;
        try {
            f = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            System.out.println("[ws " + c.n + "] < (not a JSON object) " + text.substring(0, Math.min(200, text.length())));
            error(c, "bad_frame", "a frame must be a JSON object", null, null);
            return;
        }
        System.out.println("[ws " + c.n + "] < " + brief(f));
        String type = SignIn.str(f, "type");
        if (!c.welcomed) {
            if ("hello".equals(type)) hello(c, f);
            else reject(c, "expected_hello", "the first frame must be hello", null);
            return;
        }
        switch (type == null ? "" : type) {
            case "settings" -> settings(c, f);
            case "provider" -> provider(c, f);
            case "resume_request" -> resume(c, str(f, "world_id", "unknown"), str(f, "dimension", "minecraft:overworld"));
            case "new_session" -> newSession(c);
            case "open_conversation" -> openConversation(c, f);
            case "history_request" -> history(c, f);
            case "user_message" -> userMessage(c, f);
            case "cancel" -> cancel(c, SignIn.str(f, "message_id"));
            case "tool_result" -> toolResult(c, f);
            case "tool_waiting" -> toolWaiting(c, f);
            case "materials_request" -> materials(c);
            case "context_request" -> context(c);
            case "memory_request" -> memory(c, f);
            case "improvement_data" -> improvement(c, f);
            case "report_reply", "rate", "feedback", "feedback_event", "client_error" -> { } // printed above only
            case "clear_build", "restore_build" -> clearBuild(c, f, type.equals("clear_build"));
            case "studio_list" -> studioList(c);
            case "studio_open" -> studioOpen(c, f);
            case "studio_dismiss" -> {
                dismissed.add(str(f, "send_id", ""));
                studioList(c);
            }
            case "import_build" -> importBuild(c, f);
            case "share_pack" -> sharePack(c, f);
            case "share_preview" -> sharePreview(c, f);
            case "share_open" -> shareOpen(c, f);
            case "share_update" -> shareUpdate(c, f);
            default -> error(c, "unknown_type", "unknown frame type: " + type, null, null);
        }
    }

    private void hello(Conn c, JsonObject f) {
        if (!(f.get("protocol") instanceof JsonPrimitive p) || !p.isNumber() || p.getAsInt() != 1) {
            reject(c, "unsupported_protocol", "protocol " + f.get("protocol") + " is not supported; this backend speaks 1", null);
            return;
        }
        String access = SignIn.str(f, "access_token"), token = SignIn.str(f, "token");
        if (access != null) {
            switch (signIn.check(access)) {
                case VALID -> c.account = signIn.account(access);
                case EXPIRED -> { reject(c, "token_expired", "the access token has expired", null); return; }
                case REVOKED -> { reject(c, "unauthorized", "the access token was revoked", "architect.account.revoked"); return; }
                case UNKNOWN -> { reject(c, "unauthorized", "unknown access token", null); return; }
            }
        } else if (token == null || token.isBlank()) {
            reject(c, "unauthorized", "no token: sign in, or set a development token", null);
            return;
        }
        c.welcomed = true;
        JsonObject w = frame("welcome");
        w.addProperty("session_id", "sess_" + SignIn.urlSafe(16));
        w.addProperty("protocol", 1);
        w.addProperty("error_reports", true);
        w.addProperty("engineer", true);
        if (release != null) {
            w.addProperty("latest_mod_version", release);
            w.addProperty("latest_mod_file", "architect-" + release + "+" + str(f, "mc_version", "unknown") + ".jar");
        }
        if (minRelease != null) w.addProperty("min_mod_version", minRelease);
        send(c, w);
        if (c.account != null) send(c, accountInfo(c));
    }

    private void settings(Conn c, JsonObject f) {
        String model = SignIn.str(f, "model");
        if (model != null && MODELS.contains(model)) c.model = model;
        if (f.get("screenshots") instanceof JsonPrimitive p && p.isBoolean()) c.screenshots = p.getAsBoolean();
        String style = SignIn.str(f, "style");
        if (style != null && !STYLES.contains(style)) {
            JsonObject n = notice("architect.style.unknown", null);
            n.add("args", array(style));
            send(c, n);
            style = null;
        }
        c.style = style;
        send(c, status(c));
    }

    private void provider(Conn c, JsonObject f) {
        String key = SignIn.str(f, "api_key");
        c.ownKey = "own_key".equals(SignIn.str(f, "provider")) && key != null && !key.isBlank();
        send(c, status(c));
        if (c.account != null) send(c, accountInfo(c));
    }

    private void resume(Conn c, String worldId, String dimension) {
        stopReply(c);
        c.worldId = worldId;
        c.dimension = dimension;
        Conversation conv = current.get(worldId);
        if (conv == null) conv = newConversation(worldId, dimension);
        conv.dimension = dimension;
        c.conv = conv;
        JsonObject r = resumed(conv, !conv.turns.isEmpty());
        r.addProperty("dimension", dimension);
        send(c, r);
    }

    private void newSession(Conn c) {
        stopReply(c);
        String world = c.worldId != null ? c.worldId : "unknown";
        c.conv = newConversation(world, c.dimension != null ? c.dimension : "minecraft:overworld");
        send(c, resumed(c.conv, false));
    }

    private Conversation newConversation(String worldId, String dimension) {
        Conversation conv = new Conversation("conv_" + SignIn.urlSafe(12), worldId, dimension);
        conversations.add(conv);
        current.put(worldId, conv);
        return conv;
    }

    private JsonObject resumed(Conversation conv, boolean resumed) {
        JsonObject r = frame("session_resumed");
        r.addProperty("resumed", resumed);
        r.addProperty("world_id", conv.worldId);
        r.addProperty("dimension", conv.dimension);
        r.addProperty("conversation_id", conv.id);
        r.addProperty("world_label", label(conv.worldId));
        JsonArray h = new JsonArray();
        conv.turns.forEach(h::add);
        r.add("history", h);
        r.add("builds", buildRefs(conv));
        return r;
    }

    private void openConversation(Conn c, JsonObject f) {
        String id = SignIn.str(f, "conversation_id");
        Conversation conv = conversations.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
        if (conv == null) {
            error(c, "not_found", "no conversation " + id, null, null);
            return;
        }
        // One of this world's conversations becomes the live one again; another world's is only shown.
        if (conv.worldId.equals(c.worldId)) {
            stopReply(c);
            c.conv = conv;
            current.put(conv.worldId, conv);
            send(c, resumed(conv, true));
            return;
        }
        JsonObject r = resumed(conv, true);
        r.addProperty("read_only", true);
        send(c, r);
    }

    private void history(Conn c, JsonObject f) {
        String world = SignIn.str(f, "world_id"), query = SignIn.str(f, "query");
        String q = query == null ? null : query.toLowerCase(Locale.ROOT);
        List<Conversation> hits = new ArrayList<>();
        for (Conversation conv : conversations) {
            if (conv.turns.isEmpty() || world != null && !world.isEmpty() && !world.equals(conv.worldId)) continue;
            if (q != null && !label(conv.worldId).toLowerCase(Locale.ROOT).contains(q) && conv.turns.stream()
                    .noneMatch(t -> SignIn.str(t, "text").toLowerCase(Locale.ROOT).contains(q))) continue;
            hits.add(conv);
        }
        hits.sort((a, b) -> Long.compare(b.updated, a.updated));
        int pages = Math.max(1, (hits.size() + PAGE - 1) / PAGE);
        int page = Math.min(pages - 1, Math.max(0, f.get("page") instanceof JsonPrimitive p && p.isNumber() ? p.getAsInt() : 0));
        JsonArray items = new JsonArray();
        for (Conversation conv : hits.subList(page * PAGE, Math.min(hits.size(), (page + 1) * PAGE))) {
            JsonObject i = new JsonObject();
            i.addProperty("conversation_id", conv.id);
            i.addProperty("world_id", conv.worldId);
            i.addProperty("world_label", label(conv.worldId));
            i.addProperty("dimension", conv.dimension);
            i.addProperty("started", conv.started);
            i.addProperty("updated", conv.updated);
            String first = SignIn.str(conv.turns.get(0), "text");
            i.addProperty("summary", first.length() > 80 ? first.substring(0, 79) + "…" : first);
            i.add("builds", buildRefs(conv));
            i.addProperty("current", conv == c.conv);
            items.add(i);
        }
        JsonArray worlds = new JsonArray();
        conversations.stream().filter(x -> !x.turns.isEmpty()).map(x -> x.worldId).distinct().forEach(w -> {
            JsonObject o = new JsonObject();
            o.addProperty("world_id", w);
            o.addProperty("world_label", label(w));
            worlds.add(o);
        });
        JsonObject r = frame("history_info");
        r.add("items", items);
        r.add("worlds", worlds);
        r.addProperty("page", page);
        r.addProperty("pages", pages);
        r.addProperty("total", hits.size());
        send(c, r);
    }

    // ---- replies --------------------------------------------------------------------------

    private void userMessage(Conn c, JsonObject f) {
        String id = SignIn.str(f, "id"), text = str(f, "text", "");
        if (id == null) {
            error(c, "bad_frame", "user_message needs an id", null, null);
        } else if (c.conv == null) {
            error(c, "unexpected_message", "no conversation yet: send resume_request first", id, null);
        } else if (c.reply != null && !c.reply.done) {
            error(c, "busy", "a reply is still running", id, null);
        } else if (c.account != null && !c.ownKey) {
            // A signed-in account has no plan here; only the player's own key gives the AI.
            error(c, "no_entitlement", "this account has no plan", id, "architect.account.need_plan_or_key");
        } else {
            JsonObject state = f.get("state") instanceof JsonObject s ? s : new JsonObject();
            JsonArray attachments = f.get("attachments") instanceof JsonArray a ? a : new JsonArray();
            JsonObject turn = turn("user", text, id);
            long images = attachments.asList().stream().filter(e -> e.isJsonObject() && "image".equals(SignIn.str(e.getAsJsonObject(), "kind"))).count();
            if (images > 0) turn.addProperty("images", images);
            if (state.get("area_marks") instanceof JsonObject m && m.get("marks") instanceof JsonArray marks) turn.addProperty("marks", marks.size());
            c.conv.turns.add(turn);
            c.conv.updated = Instant.now().getEpochSecond();
            c.usedChars += text.length();
            Reply r = c.reply = new Reply(id);
            JsonObject start = frame("reply_start");
            start.addProperty("message_id", id);
            if ("engineer".equals(SignIn.str(f, "mode"))) start.addProperty("mode", "engineer");
            send(c, start);
            if (text.strip().startsWith("tool ")) toolTurn(c, r, text.strip().substring(5).strip());
            else {
                progress(c, r, "read", "reading your message", "running");
                stream(c, r, compose(c, text, state, attachments));
            }
        }
    }

    /** The reply text: what the message said and what the state it carried shows. */
    private String compose(Conn c, String text, JsonObject s, JsonArray attachments) {
        StringBuilder b = new StringBuilder("You wrote: \"" + text.strip() + "\".");
        if (SignIn.str(s, "dimension") != null) b.append(" You are in ").append(SignIn.str(s, "dimension"))
                .append(" of ").append(label(str(s, "world_id", "unknown"))).append(", in ").append(str(s, "game_mode", "unknown")).append(" mode.");
        if (s.get("anchor") instanceof JsonObject a) b.append(" You stand at ").append(xyz(a.get("pos")))
                .append(" facing ").append(str(a, "facing", "somewhere")).append(".");
        if (s.get("target") instanceof JsonObject t) b.append(" You look at ").append(str(t, "block", "a block"))
                .append(" at ").append(xyz(t.get("pos"))).append(t.has("distance") ? ", " + t.get("distance") + " blocks away." : ".");
        if (s.get("ghost") instanceof JsonObject g) b.append(" Your ghost \"").append(str(g, "name", "?")).append("\" shows version ")
                .append(g.get("version")).append(" of ").append(g.get("versions_total")).append(" at ").append(xyz(g.get("origin")))
                .append(", rotation ").append(str(g, "rotation", "none")).append(".");
        if (s.get("builds") instanceof JsonArray bs && !bs.isEmpty()) b.append(" There are ").append(bs.size()).append(" builds in this world.");
        if (s.get("area_marks") instanceof JsonObject m && m.get("marks") instanceof JsonArray marks)
            b.append(" You marked ").append(marks.size()).append(marks.size() == 1 ? " area" : " areas").append(" on ").append(str(m, "build_id", "a build")).append(".");
        for (JsonElement e : attachments) {
            if (!e.isJsonObject()) continue;
            JsonObject a = e.getAsJsonObject();
            b.append(" You attached ").append(str(a, "kind", "a file"));
            if (a.has("width")) b.append(" ").append(a.get("width")).append("x").append(a.get("height"));
            if (SignIn.str(a, "name") != null) b.append(" \"").append(SignIn.str(a, "name")).append("\"");
            if ("litematic".equals(SignIn.str(a, "kind"))) {
                try {
                    Litematic l = Litematic.read(Base64.getDecoder().decode(str(a, "data", "")));
                    b.append(", ").append(l.sizeX).append("x").append(l.sizeY).append("x").append(l.sizeZ).append(" with ").append(l.blocks()).append(" blocks");
                } catch (IOException | RuntimeException bad) {
                    b.append(", which I could not read");
                }
            }
            b.append(".");
        }
        List<String> rules = memory.getOrDefault(c.worldId, List.of());
        if (!rules.isEmpty()) b.append(" I keep ").append(rules.size()).append(" memory rules for this world.");
        return b.toString();
    }

    /** Sends {@code text} as reply_delta pieces of a few words, then reply_end with usage. */
    private void stream(Conn c, Reply r, String text) {
        List<String> pieces = new ArrayList<>(List.of(text.split("(?<=\\s)(?=\\S)")));
        int[] at = {0};
        r.stream = logic.scheduleAtFixedRate(() -> {
            if (r.done) return;
            if (at[0] == 0 && r.steps.containsKey("read")) progress(c, r, "read", null, "done");
            if (at[0] >= pieces.size()) {
                end(c, r, true);
                return;
            }
            StringBuilder piece = new StringBuilder();
            for (int i = 0; i < 3 && at[0] < pieces.size(); i++) piece.append(pieces.get(at[0]++));
            r.text.append(piece);
            JsonObject d = frame("reply_delta");
            d.addProperty("message_id", r.id);
            d.addProperty("text", piece.toString());
            send(c, d);
        }, 30, 30, TimeUnit.MILLISECONDS);
    }

    private void end(Conn c, Reply r, boolean complete) {
        if (r.done) return;
        r.done = true;
        if (r.stream != null) r.stream.cancel(false);
        JsonObject e = frame("reply_end");
        e.addProperty("message_id", r.id);
        c.usedChars += r.text.length();
        if (complete) {
            JsonObject usage = new JsonObject();
            usage.addProperty("input_tokens", (c.conv.chars() + 3) / 4);
            usage.addProperty("output_tokens", (r.text.length() + 3) / 4);
            e.add("usage", usage);
        }
        send(c, e);
        JsonObject turn = turn("assistant", r.text.toString(), r.id);
        JsonArray steps = new JsonArray();
        r.steps.values().forEach(steps::add);
        JsonObject prog = new JsonObject();
        prog.add("steps", steps);
        prog.addProperty("ms", System.currentTimeMillis() - r.begun);
        turn.add("progress", prog);
        c.conv.turns.add(turn);
        c.conv.updated = Instant.now().getEpochSecond();
        send(c, status(c));
    }

    private void cancel(Conn c, String id) {
        if (c.reply != null && !c.reply.done && c.reply.id.equals(id)) {
            c.reply.steps.values().forEach(s -> {
                // A question still open stays running: the client shows it unanswered.
                if ("running".equals(SignIn.str(s, "state")) && !"architect.progress.ask".equals(SignIn.str(s, "key"))) progress(c, c.reply, SignIn.str(s, "step_id"), null, "failed");
            });
            end(c, c.reply, false);
        }
    }

    /** Ends a running reply without frames (the client left the conversation). */
    private void stopReply(Conn c) {
        if (c.reply != null && c.reply.stream != null) c.reply.stream.cancel(false);
        if (c.reply != null) c.reply.done = true;
    }

    private void progress(Conn c, Reply r, String step, String note, String state) {
        JsonObject p = frame("progress");
        p.addProperty("message_id", r.id);
        p.addProperty("step_id", step);
        JsonObject old = r.steps.get(step);
        // The client's step keys where one fits; other remarks are notes. Without a note the step keeps its key.
        String key = note == null ? SignIn.str(old, "key") : switch (step) {
            case "tool_ask_player" -> "architect.progress.ask";
            case "tool_observe_area" -> "architect.progress.farm_test";
            case "tool_update_ghost" -> state.equals("running") ? "architect.progress.note" : "architect.progress.build_done";
            default -> "architect.progress.note";
        };
        p.addProperty("key", key);
        p.add("args", note != null ? array(note) : old.get("args"));
        p.addProperty("state", state);
        if (key.equals("architect.progress.build_done") && state.equals("failed")) p.addProperty("reason_key", "architect.progress.reason.build");
        JsonObject kept = p.deepCopy();
        kept.remove("type");
        kept.remove("message_id");
        r.steps.put(step, kept);
        send(c, p);
    }

    /** {@code tool <name> <json args>}: sends the tool call and replies with its result. */
    private void toolTurn(Conn c, Reply r, String rest) {
        int sp = rest.indexOf(' ');
        String name = sp < 0 ? rest : rest.substring(0, sp);
        JsonObject args;
        try {
            String json = sp < 0 ? "" : rest.substring(sp + 1).strip();
            args = json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
            args = files(args).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            stream(c, r, "I could not make the tool call " + name + ": " + e.getMessage());
            return;
        }
        String step = "tool_" + name;
        progress(c, r, step, "calling " + name, "running");
        call(c, name, args, res -> {
            if (r.done) return;
            boolean ok = res.get("ok") instanceof JsonPrimitive p && p.isBoolean() && p.getAsBoolean();
            // A question the player cancelled stays running: the reply ends with it unanswered.
            if (!(name.equals("ask_player") && res.get("result") instanceof JsonObject o && o.has("cancelled")))
                progress(c, r, step, "calling " + name, ok ? "done" : "failed");
            stream(c, r, ok ? name + " succeeded: " + brief(res.has("result") ? res.get("result") : new JsonObject())
                    : name + " failed: " + str(res, "error", "no reason given"));
        });
    }

    /** Replaces every string {@code @file:<path>} by the base64 of that file. */
    private static JsonElement files(JsonElement e) throws IOException {
        if (e instanceof JsonPrimitive p && p.isString() && p.getAsString().startsWith("@file:")) {
            return new JsonPrimitive(Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(p.getAsString().substring(6)))));
        }
        if (e instanceof JsonObject o) {
            JsonObject out = new JsonObject();
            for (var entry : o.entrySet()) out.add(entry.getKey(), files(entry.getValue()));
            return out;
        }
        if (e instanceof JsonArray a) {
            JsonArray out = new JsonArray();
            for (JsonElement x : a) out.add(files(x));
            return out;
        }
        return e;
    }

    private void call(Conn c, String name, JsonObject args, Consumer<JsonObject> done) {
        String id = "call_" + SignIn.urlSafe(12);
        c.calls.put(id, new Call(name, args, done));
        JsonObject t = frame("tool_call");
        t.addProperty("call_id", id);
        t.addProperty("name", name);
        t.add("args", args);
        send(c, t);
    }

    private void toolResult(Conn c, JsonObject f) {
        Call call = c.calls.remove(str(f, "call_id", ""));
        if (call == null) return;
        if ("update_ghost".equals(call.name()) && f.get("ok") instanceof JsonPrimitive ok && ok.getAsBoolean()
                && f.get("result") instanceof JsonObject res) keep(c, call.args(), res);
        call.done().accept(f);
    }

    private void toolWaiting(Conn c, JsonObject f) {
        Call call = c.calls.get(str(f, "call_id", ""));
        if (call != null && c.reply != null && !c.reply.done && c.reply.steps.containsKey("tool_" + call.name())) {
            progress(c, c.reply, "tool_" + call.name(), "waiting for the player's " + str(f, "reason", "answer"), "running");
        }
    }

    /** Keeps the build an update_ghost placed: the latest build, the conversation's and the studio's, whose new count it sends. */
    private void keep(Conn c, JsonObject args, JsonObject result) {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(str(args, "litematic_base64", ""));
        } catch (IllegalArgumentException e) {
            return;
        }
        String key = str(args, "build_key", str(result, "build_key", "")), target = SignIn.str(args, "build_id");
        String lineage = key.indexOf('.') > 0 ? key.substring(key.indexOf('.') + 1) : builds.stream()
                .filter(b -> target != null && target.equals(b.buildId)).map(b -> b.lineage).findFirst().orElse("b" + (builds.size() + 1));
        Build b = new Build("send_" + (builds.size() + 1), lineage, str(args, "name", "build"), data);
        b.buildId = SignIn.str(result, "build_id");
        b.version = result.get("version") instanceof JsonPrimitive v && v.isNumber() ? v.getAsInt() : 1;
        b.origin = result.get("origin") instanceof JsonObject o ? o : null;
        builds.add(b);
        if (c.conv != null) c.conv.builds.add(b);
        lastBuild = b;
        JsonObject changed = frame("studio_changed");
        changed.addProperty("count", builds.stream().filter(x -> !dismissed.contains(x.sendId)).map(x -> x.lineage).distinct().count());
        send(c, changed);
    }

    /** Sends a kept build with update_ghost; {@code target} adds build_id or new_build. */
    private void sendGhost(Conn c, byte[] data, String name, String lineage, JsonObject origin, JsonObject target, Consumer<JsonObject> done) {
        JsonObject args = target.deepCopy();
        args.addProperty("litematic_base64", Base64.getEncoder().encodeToString(data));
        args.add("origin", origin);
        args.addProperty("name", name);
        if (c.conv != null && !args.has("build_id")) args.addProperty("build_key", c.conv.id + "." + lineage);
        call(c, "update_ghost", args, done);
    }

    /** {@code target} plus the build's own box at {@code origin} as the approved area: the player chose the spot. */
    private static JsonObject approvedHere(JsonObject target, byte[] data, JsonObject origin) {
        try {
            Litematic l = Litematic.read(data);
            int[] size = {l.sizeX, l.sizeY, l.sizeZ};
            String[] axes = {"x", "y", "z"};
            JsonObject area = new JsonObject(), min = new JsonObject(), max = new JsonObject();
            for (int a = 0; a < 3; a++) {
                int lo = origin.get(axes[a]).getAsInt() + l.min[a];
                min.addProperty(axes[a], lo);
                max.addProperty(axes[a], lo + size[a] - 1);
            }
            area.add("min", min);
            area.add("max", max);
            target.add("approved_area", area);
        } catch (IOException | RuntimeException unreadable) {
            // sent without one: shown as a ghost only
        }
        return target;
    }

    // ---- requests -------------------------------------------------------------------------

    private void materials(Conn c) {
        JsonObject m = frame("materials_info");
        Build last = c.conv == null ? null : c.conv.builds.stream().filter(b -> !b.cleared).reduce((a, b) -> b).orElse(null);
        if (last != null) {
            m.addProperty("build_name", last.name);
            m.addProperty("version", last.version);
            JsonArray items = new JsonArray();
            try {
                Litematic.read(last.data).materials().forEach((item, n) -> {
                    JsonObject i = new JsonObject();
                    i.addProperty("item", item);
                    i.addProperty("count", n);
                    items.add(i);
                });
            } catch (IOException e) {
                System.out.println("[ws " + c.n + "] the last build is not readable: " + e.getMessage());
            }
            m.add("items", items);
        }
        send(c, m);
    }

    private void context(Conn c) {
        JsonArray lines = new JsonArray();
        Conversation conv = c.conv;
        if (conv == null) lines.add("No conversation yet.");
        else {
            lines.add("Conversation " + conv.id + " in " + label(conv.worldId) + " (" + conv.dimension + ")");
            lines.add(conv.turns.size() + " turns, " + conv.chars() + " characters, " + conv.builds.size() + " builds");
            lines.add("Model " + (c.model != null ? c.model : "builder") + ", style " + (c.style != null ? c.style : "none")
                    + ", screenshots " + (c.screenshots ? "on" : "off"));
            lines.add(memory.getOrDefault(c.worldId, List.of()).size() + " memory rules for this world");
        }
        JsonObject o = frame("context_info");
        o.add("lines", lines);
        send(c, o);
    }

    private void memory(Conn c, JsonObject f) {
        String world = c.worldId != null ? c.worldId : "unknown";
        List<String> rules = memory.computeIfAbsent(world, w -> new ArrayList<>());
        Deque<List<String>> history = undo.computeIfAbsent(world, w -> new ArrayDeque<>());
        String op = str(f, "op", "");
        switch (op) {
            case "add" -> {
                String text = str(f, "text", "").strip();
                if (!text.isEmpty()) {
                    history.push(List.copyOf(rules));
                    rules.add(text);
                }
            }
            case "forget" -> {
                int i = f.get("index") instanceof JsonPrimitive p && p.isNumber() ? p.getAsInt() : 0;
                if (i >= 1 && i <= rules.size()) {
                    history.push(List.copyOf(rules));
                    rules.remove(i - 1);
                }
            }
            case "undo" -> {
                if (!history.isEmpty()) {
                    rules.clear();
                    rules.addAll(history.pop());
                }
            }
            default -> { }
        }
        JsonObject m = frame("memory_info");
        JsonArray items = new JsonArray();
        for (int i = 0; i < rules.size(); i++) {
            JsonObject it = new JsonObject();
            it.addProperty("n", i + 1);
            it.addProperty("text", rules.get(i));
            it.addProperty("scope", "world");
            items.add(it);
        }
        m.add("items", items);
        send(c, m);
    }

    private void improvement(Conn c, JsonObject f) {
        if (c.account == null) return;
        if (f.get("enabled") instanceof JsonPrimitive p && p.isBoolean()) c.account.improvementData = p.getAsBoolean();
        if (f.get("share_conversations") instanceof JsonPrimitive p && p.isBoolean()) c.account.shareConversations = p.getAsBoolean();
        if ("accepted".equals(SignIn.str(f, "reask"))) c.account.shareConversations = true;
        send(c, accountInfo(c));
    }

    private void clearBuild(Conn c, JsonObject f, boolean clear) {
        String id = SignIn.str(f, "build_id");
        if (c.conv != null) c.conv.builds.stream().filter(b -> id != null && id.equals(b.buildId)).forEach(b -> b.cleared = clear);
    }

    // ---- studio and import ----------------------------------------------------------------

    private void studioList(Conn c) {
        Map<String, Build> latest = new LinkedHashMap<>();
        for (Build b : builds) if (!dismissed.contains(b.sendId)) latest.put(b.lineage, b);
        JsonArray items = new JsonArray();
        for (Build b : latest.values()) {
            try {
                Litematic l = Litematic.read(b.data);
                JsonObject i = new JsonObject();
                i.addProperty("send_id", b.sendId);
                i.addProperty("name", b.name);
                i.addProperty("version", b.version);
                i.add("size", array(l.sizeX, l.sizeY, l.sizeZ));
                i.addProperty("blocks", l.blocks());
                i.addProperty("sent_at", SENT_AT.format(Instant.ofEpochSecond(b.sentAt)));
                items.add(i);
            } catch (IOException unreadable) {
                // not offered
            }
        }
        JsonObject o = frame("studio_list_info");
        o.add("items", items);
        send(c, o);
    }

    private void studioOpen(Conn c, JsonObject f) {
        String id = SignIn.str(f, "send_id");
        Build b = builds.stream().filter(x -> x.sendId.equals(id)).findFirst().orElse(null);
        if (b == null || !(f.get("origin") instanceof JsonObject origin)) {
            error(c, "not_found", "no studio build " + id, null, null);
            return;
        }
        sendGhost(c, b.data, b.name, b.lineage, origin, approvedHere(newBuild(), b.data, origin), r -> { });
    }

    private void importBuild(Conn c, JsonObject f) {
        String id = SignIn.str(f, "conversation_id"), lineage = SignIn.str(f, "build");
        int version = f.get("version") instanceof JsonPrimitive p && p.isNumber() ? p.getAsInt() : -1;
        Build found = null;
        for (Conversation conv : conversations) {
            if (!conv.id.equals(id)) continue;
            for (Build b : conv.builds) {
                if ((lineage == null || lineage.equals(b.lineage)) && (version < 1 || version == b.version)) found = b;
            }
        }
        if (found == null || !(f.get("origin") instanceof JsonObject origin)) {
            error(c, "not_found", "no such saved version in " + id, null, null);
            return;
        }
        sendGhost(c, found.data, found.name, found.lineage, origin, approvedHere(newBuild(), found.data, origin), r -> { });
    }

    // ---- sharing --------------------------------------------------------------------------

    private void sharePack(Conn c, JsonObject f) {
        String lineage = SignIn.str(f, "build");
        int version = f.get("version") instanceof JsonPrimitive p && p.isNumber() ? p.getAsInt() : -1;
        Build found = lineage == null ? lastBuild : null;
        for (Build b : builds) {
            if (lineage != null && lineage.equals(b.lineage) && (version < 1 || version == b.version)) found = b;
        }
        if (found == null) {
            error(c, "not_found", "no build to share", null, null);
            return;
        }
        JsonObject o = frame("share_packed");
        o.addProperty("package", Base64.getEncoder().encodeToString(found.data));
        o.addProperty("title", str(f, "title", found.name));
        if (f.get("location") instanceof JsonObject l) o.add("location", l);
        if (found.origin != null) o.add("anchor", found.origin);
        send(c, o);
    }

    private void sharePreview(Conn c, JsonObject f) {
        String code = str(f, "code", "");
        JsonObject share = f.get("share") instanceof JsonObject s ? s : new JsonObject();
        Litematic l;
        try {
            l = Litematic.read(Base64.getDecoder().decode(str(share, "package", "")));
        } catch (IOException | RuntimeException e) {
            error(c, "invalid_share", "the shared build is not readable", null, "architect.share.error.invalid");
            return;
        }
        previews.put(code, share);
        JsonObject o = frame("share_preview_info");
        o.addProperty("code", code);
        o.addProperty("title", str(share, "title", "Untitled build"));
        o.add("author", share.get("author") instanceof JsonObject a ? a : new JsonObject());
        o.add("size", array(l.sizeX, l.sizeY, l.sizeZ));
        o.addProperty("blocks", l.blocks());
        JsonObject flags = new JsonObject();
        flags.addProperty("tnt", l.count("minecraft:tnt"));
        flags.addProperty("lava", l.count("minecraft:lava"));
        flags.addProperty("fire", l.count("minecraft:fire", "minecraft:soul_fire"));
        o.add("flags", flags);
        JsonObject loc = share.get("location") instanceof JsonObject x && str(x, "dimension", "").equals(SignIn.str(f, "dimension")) ? x : null;
        o.addProperty("has_location", loc != null);
        if (loc != null) o.add("location", loc);
        o.addProperty("expires_at", str(share, "expires_at", ""));
        send(c, o);
    }

    private void shareOpen(Conn c, JsonObject f) {
        String code = str(f, "code", "");
        JsonObject share = previews.get(code);
        if (share == null || !(f.get("origin") instanceof JsonObject origin)) {
            error(c, "not_found", "share " + code + " was not previewed", null, null);
            return;
        }
        if (f.get("use_location") instanceof JsonPrimitive u && u.getAsBoolean() && share.get("location") instanceof JsonObject l
                && l.get("origin") instanceof JsonObject o) origin = o;
        sendGhost(c, Base64.getDecoder().decode(str(share, "package", "")), str(share, "title", "Shared build"),
                "s" + code.substring(0, Math.min(8, code.length())), origin, newBuild(), res -> {
                    if (ghostFailed(c, res, "architect.share.error.invalid")) return;
                    JsonObject r = res.getAsJsonObject("result");
                    JsonObject o = frame("share_opened");
                    o.addProperty("code", code);
                    o.addProperty("build_id", str(r, "build_id", "build"));
                    o.add("origin", r.get("origin"));
                    send(c, o);
                });
    }

    private void shareUpdate(Conn c, JsonObject f) {
        String code = str(f, "code", ""), buildId = str(f, "build_id", "");
        JsonObject share = f.get("share") instanceof JsonObject s ? s : new JsonObject();
        int revision = f.get("revision") instanceof JsonPrimitive p && p.isNumber() ? p.getAsInt() : 1;
        byte[] data;
        try {
            data = Base64.getDecoder().decode(str(share, "package", ""));
        } catch (IllegalArgumentException e) {
            error(c, "invalid_share", "the revision is not readable", null, "architect.share.update_failed");
            return;
        }
        previews.put(code, share);
        JsonObject target = new JsonObject();
        target.addProperty("build_id", buildId);
        JsonObject origin = f.get("origin") instanceof JsonObject o ? o : new JsonObject();
        sendGhost(c, data, str(share, "title", "Shared build"), "", origin, target, res -> {
            if (ghostFailed(c, res, "architect.share.update_failed")) return;
            JsonObject o = frame("share_updated");
            o.addProperty("code", code);
            o.addProperty("build_id", str(res.getAsJsonObject("result"), "build_id", buildId));
            o.addProperty("revision", revision);
            send(c, o);
        });
    }

    private boolean ghostFailed(Conn c, JsonObject res, String key) {
        if (res.get("ok") instanceof JsonPrimitive p && p.getAsBoolean() && res.get("result") instanceof JsonObject) return false;
        error(c, "share_failed", "the build could not be placed: " + str(res, "error", "no result"), null, key);
        return true;
    }

    private static JsonObject newBuild() {
        JsonObject t = new JsonObject();
        t.addProperty("new_build", true);
        return t;
    }

    // ---- console --------------------------------------------------------------------------

    /**
     * {@code notice <key> [args…]}, {@code account_info [field=value…]}, {@code close <code> [reason]},
     * {@code release <version> [<min_version>]} (offered by the welcomes after it).
     */
    void command(String line) {
        logic.execute(() -> {
            String[] w = line.split("\\s+");
            List<Conn> open = conns.stream().filter(c -> c.welcomed).toList();
            switch (w[0]) {
                case "notice" -> {
                    if (w.length < 2 || !w[1].startsWith("architect.")) {
                        System.out.println("[console] usage: notice architect.<key> [args…]");
                        return;
                    }
                    JsonObject n = notice(w[1], null);
                    JsonArray args = new JsonArray();
                    for (int i = 2; i < w.length; i++) args.add(w[i]);
                    if (!args.isEmpty()) n.add("args", args);
                    open.forEach(c -> send(c, n));
                }
                case "account_info" -> open.forEach(c -> {
                    JsonObject a = accountInfo(c);
                    for (int i = 1; i < w.length; i++) {
                        int eq = w[i].indexOf('=');
                        if (eq > 0) a.add(w[i].substring(0, eq), value(w[i].substring(eq + 1)));
                    }
                    send(c, a);
                });
                case "release" -> {
                    if (w.length < 2) {
                        System.out.println("[console] usage: release <version> [<min_version>]");
                        return;
                    }
                    release = w[1];
                    minRelease = w.length > 2 ? w[2] : null;
                }
                case "close" -> {
                    int code = w.length > 1 && w[1].matches("\\d{4}") ? Integer.parseInt(w[1]) : 1012;
                    String reason = w.length > 2 ? line.substring(line.indexOf(w[2], line.indexOf(w[1]) + w[1].length())) : "";
                    conns.forEach(c -> {
                        System.out.println("[ws " + c.n + "] > close " + code + " " + reason);
                        c.ws.close(code, reason);
                    });
                }
                default -> System.out.println("[console] commands: notice <key> [args…] | account_info [field=value…] | close <code> [reason] | release <version> [<min_version>]");
            }
            System.out.println("[console] " + line + " -> " + open.size() + " session(s)");
        });
    }

    private static JsonElement value(String v) {
        if (v.equals("true") || v.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(v));
        if (v.matches("-?\\d+")) return new JsonPrimitive(Long.parseLong(v));
        return new JsonPrimitive(v);
    }

    // ---- frame helpers --------------------------------------------------------------------

    private JsonObject status(Conn c) {
        JsonObject s = frame("status");
        s.addProperty("provider", c.ownKey ? "byok" : "account");
        s.addProperty("model", c.model != null ? c.model : "builder");
        s.addProperty("screenshots", c.screenshots);
        if (c.style != null) s.addProperty("style", c.style);
        s.addProperty("tier", c.model != null ? c.model : "builder");
        if (!c.ownKey) {
            int used = (int) Math.min(100, c.usedChars * 100 / PLAN_CHARS);
            s.addProperty("plan_used_pct", used);
            s.addProperty("plan_state", used >= 100 ? "limit" : "ok");
            s.addProperty("plan_resets_at", c.opened + 5 * 3600);
        }
        if (c.conv != null) s.addProperty("context_used_pct", Math.min(100, c.conv.chars() * 100 / CONTEXT_CHARS));
        return s;
    }

    private JsonObject accountInfo(Conn c) {
        JsonObject a = frame("account_info");
        SignIn.Account acc = c.account;
        a.addProperty("email_masked", acc != null ? acc.emailMasked() : "d***@dev.invalid");
        if (acc != null) a.addProperty("mc_name", acc.name);
        boolean ai = acc == null || c.ownKey;
        a.addProperty("ai", ai);
        if (!ai) a.addProperty("reason_key", "architect.account.need_plan_or_key");
        a.addProperty("improvement_data", acc == null || acc.improvementData);
        a.addProperty("share_conversations", acc != null && acc.shareConversations);
        // A signed-in account that hasn't turned conversation sharing on is asked once.
        if (acc != null && !acc.shareConversations && !acc.askedShare) {
            acc.askedShare = true;
            a.addProperty("ask_share_conversations", true);
        }
        return a;
    }

    private JsonArray buildRefs(Conversation conv) {
        JsonArray out = new JsonArray();
        for (Build b : conv.builds) {
            if (b.cleared) continue;
            JsonObject r = new JsonObject();
            r.addProperty("name", b.name);
            r.addProperty("version", b.version);
            r.addProperty("build", b.lineage);
            out.add(r);
        }
        return out;
    }

    private void reject(Conn c, String code, String message, String key) {
        error(c, code, message, null, key);
        c.ws.close(1008, message);
    }

    private void error(Conn c, String code, String message, String messageId, String key) {
        JsonObject e = frame("error");
        e.addProperty("code", code);
        e.addProperty("message", message);
        if (messageId != null) e.addProperty("message_id", messageId);
        if (key != null) e.addProperty("key", key);
        send(c, e);
    }

    private static JsonObject notice(String key, String messageId) {
        JsonObject n = frame("notice");
        n.addProperty("key", key);
        if (messageId != null) n.addProperty("message_id", messageId);
        return n;
    }

    private static JsonObject turn(String role, String text, String id) {
        JsonObject t = new JsonObject();
        t.addProperty("role", role);
        t.addProperty("text", text);
        t.addProperty("message_id", id);
        return t;
    }

    private void send(Conn c, JsonObject frame) {
        System.out.println("[ws " + c.n + "] > " + brief(frame));
        if (c.ws.isOpen()) c.ws.send(frame.toString());
    }

    private static JsonObject frame(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        return o;
    }

    private static JsonArray array(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            if (v instanceof Number n) a.add(n);
            else a.add(String.valueOf(v));
        }
        return a;
    }

    private static String str(JsonObject o, String key, String fallback) {
        String s = SignIn.str(o, key);
        return s != null ? s : fallback;
    }

    private static String xyz(JsonElement e) {
        return e instanceof JsonObject o ? o.get("x") + " " + o.get("y") + " " + o.get("z") : "?";
    }

    /** "singleplayer:My World" → "My World". */
    private static String label(String worldId) {
        return worldId.substring(worldId.indexOf(':') + 1);
    }

    /** A one-line copy for printing: long strings shortened, secrets masked. */
    private static String brief(JsonElement e) {
        return shorten(e, null).toString();
    }

    private static JsonElement shorten(JsonElement e, String key) {
        if (e instanceof JsonPrimitive p && p.isString()) {
            if (key != null && SECRET.contains(key)) return new JsonPrimitive("***");
            String s = p.getAsString();
            return s.length() > 160 ? new JsonPrimitive(s.substring(0, 60) + "…(" + s.length() + " chars)") : p;
        }
        if (e instanceof JsonObject o) {
            JsonObject out = new JsonObject();
            o.entrySet().forEach(x -> out.add(x.getKey(), shorten(x.getValue(), x.getKey())));
            return out;
        }
        if (e instanceof JsonArray a) {
            JsonArray out = new JsonArray();
            a.forEach(x -> out.add(shorten(x, key)));
            return out;
        }
        return e;
    }
}
