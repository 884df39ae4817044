package dk.solmevia.net;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dk.solmevia.util.Gsons;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Builds client→server frames and parses server→client frames. Pure: no
 * sockets, no Minecraft types.
 *
 * <p>Every frame is {@code {"type", ...}}.
 */
public final class Protocol {
    /**
     * The class is static-only.
     */
    private Protocol() {}

    /** Wire protocol version this client speaks. */
    public static final int VERSION = 1;

    /** {@code source} values a {@code cancel} carries. */
    public static final String CANCEL_STOP = "stop";
    public static final String CANCEL_NEW = "new";
    public static final String CANCEL_SHOW_NOW = "show_now";

    /**
     * The fatal rejection codes of the opening handshake: a retry cannot change the outcome.
     */
    public static boolean isFatalHandshakeError(String code) {
        // A code in none of these sets is not fatal, so the handshake may be retried.
        return "unsupported_protocol".equals(code) || "expected_hello".equals(code)
                || "unauthorized".equals(code) || "token_expired".equals(code);
    }

    /**
     * Per-request {@code error} codes: the connection stays up, only the request is refused.
     */
    public static boolean isRejection(String code) {
        // A code outside this set is neither a rejection nor fatal; both checks return false.
        return "busy".equals(code) || "too_long".equals(code) || "no_entitlement".equals(code)
                || "moderated".equals(code) || "unexpected_message".equals(code);
    }

    /**
     * The transient subset of {@link #isRejection} — conditions expected to clear, so a retry
     * may succeed: {@code busy}, and {@code moderated} with
     * {@code architect.moderation.unavailable}. Everything else is a final refusal.
     */
    public static boolean isTransientRejection(String code, @Nullable String key) {
        // A moderated code with any other key, or with none, is a final refusal.
        return "busy".equals(code)
                || ("moderated".equals(code) && "architect.moderation.unavailable".equals(key));
    }

    private static final Gson GSON = Gsons.PLAIN;
    /** Protocol frames where `null` is a real value (clearing an optional field) — distinct from [GSON]. */
    private static final Gson GSON_NULLS = Gsons.NULLS;

    // ---- Client → server --------------------------------------------------

    /** Cap on a report-reply's free-text reason; longer reasons are truncated. */
    public static final int MAX_REPORT_REASON = 200;

    /** The provider frame's type. */
    public static final String PROVIDER_FRAME = "provider";
    /** {@code provider} values. */
    public static final String PROVIDER_ACCOUNT = "account";
    public static final String PROVIDER_OWN_KEY = "own_key";

    public static String hello(String modVersion, String mcVersion, @Nullable String token) {
        return hello(modVersion, mcVersion, token, null);
    }

    public static String hello(String modVersion, String mcVersion, @Nullable String token,
                               @Nullable String locale) {
        return hello(modVersion, mcVersion, token, null, locale);
    }

    /**
     * The opening handshake. {@code token} — this install's identifier; omitted when blank.
     * {@code access_token} — the sign-in credential; omitted when blank. The {@code features}
     * list names the frame kinds this client can receive.
     */
    public static String hello(String modVersion, String mcVersion, @Nullable String token,
                               @Nullable String accessToken, @Nullable String locale) {
        var o = frame("hello");
        o.addProperty("protocol", VERSION);
        o.addProperty("mod_version", modVersion);
        o.addProperty("mc_version", mcVersion);
        // A blank token is omitted, the same as null.
        if (token != null && !token.isBlank()) o.addProperty("token", token);
        if (accessToken != null && !accessToken.isBlank()) o.addProperty("access_token", accessToken);
        // The install's language; omitted when blank.
        if (locale != null && !locale.isBlank()) o.addProperty("locale", locale);
        // Only sent while the first-run marker is pending.
        if (dk.solmevia.telemetry.FirstRun.pending()) o.addProperty("first_run", true);
        // What this client can receive.
        var features = new com.google.gson.JsonArray();
        // These feature names are sent on every hello.
        features.add("insights_v1");
        features.add("grant_notice_v1");
        o.add("features", features);
        return GSON.toJson(o);
    }

    /** Ask the server for the studio's preview list — answered with {@code studio_list_info}. */
    public static String studioList() {
        return GSON.toJson(frame("studio_list"));
    }

    /** Open a preview at the given origin. */
    public static String studioOpen(String sendId, int x, int y, int z) {
        var o = frame("studio_open");
        o.addProperty("send_id", sendId);
        var origin = new com.google.gson.JsonObject();
        origin.addProperty("x", x); origin.addProperty("y", y); origin.addProperty("z", z);
        o.add("origin", origin);
        return GSON.toJson(o);
    }

    /** Dismiss one inbound send from the preview list. */
    public static String studioDismiss(String sendId) {
        var o = frame("studio_dismiss");
        o.addProperty("send_id", sendId);
        return GSON.toJson(o);
    }

    /** Report a message. {@code category} is sent when present; a non-blank {@code reason}
     *  is truncated to {@link #MAX_REPORT_REASON} chars. */
    public static String reportReply(String messageId, @Nullable String reason,
                                     @Nullable String category) {
        var o = frame("report_reply");
        o.addProperty("message_id", messageId);
        if (category != null) o.addProperty("category", category);
        if (reason != null && !reason.isBlank()) {
            // Cut without any marker: a 250-char reason goes out as its first 200 chars.
            o.addProperty("reason", reason.length() > MAX_REPORT_REASON
                    ? reason.substring(0, MAX_REPORT_REASON) : reason);
        }
        return GSON.toJson(o);
    }

    public static String userMessage(String id, String text) {
        return userMessage(id, text, null);
    }

    public static String userMessage(String id, String text, @Nullable JsonArray attachments) {
        return userMessage(id, text, attachments, null);
    }

    public static String userMessage(String id, String text, @Nullable JsonArray attachments,
                                     @Nullable JsonObject state) {
        return userMessage(id, text, attachments, state, "builder");
    }

    /**
     * A user turn. The {@code builder} mode is the default and is omitted from the frame.
     * `state` is the player's picks; null when nothing is picked.
     */
    public static String userMessage(String id, String text,
                                     @Nullable JsonArray attachments,
                                     @Nullable JsonObject state,
                                     String mode) {
        var o = frame("user_message");
        // A null mode is not equal to "builder", so it reaches addProperty.
        if (!"builder".equals(mode)) o.addProperty("mode", mode);
        o.addProperty("id", id);
        o.addProperty("text", text);
        // An empty attachments array is omitted, the same as null.
        if (attachments != null && !attachments.isEmpty()) o.add("attachments", attachments);
        if (state != null) o.add("state", state);
        return GSON.toJson(o);
    }

    /** Save the account-level quality controls together. */
    public static String settings(@Nullable String model, boolean screenshots) {
        return settings(model, screenshots, null);
    }

    /** As {@link #settings(String, boolean)}, optionally carrying the generation style.
     *  {@code null} goes over the wire as an explicit JSON null. */
    public static String settings(@Nullable String model, boolean screenshots, @Nullable String style) {
        return settings(model, screenshots, style, null);
    }

    /** {@code instantBuild} is a ternary: {@code null} leaves the saved preference untouched,
     *  while true/false set it. */
    public static String settings(@Nullable String model, boolean screenshots,
                                  @Nullable String style, @Nullable Boolean instantBuild) {
        return settings(model, screenshots, style, instantBuild, null);
    }

    /** Full settings control. {@code instantBuild} and {@code planFirst} are ternary fields:
     *  null leaves them untouched. */
    public static String settings(@Nullable String model, boolean screenshots,
                                  @Nullable String style, @Nullable Boolean instantBuild,
                                  @Nullable Boolean planFirst) {
        var o = frame("settings");
        // Sent only when chosen: absent means "keep mine".
        if (model != null) o.addProperty("model", model);
        o.addProperty("screenshots", screenshots);
        // Always explicit: a null style is sent as JSON null, which is why settings uses GSON_NULLS.
        o.add("style", style == null ? com.google.gson.JsonNull.INSTANCE : new JsonPrimitive(style));
        if (instantBuild != null) o.addProperty("instant_build", instantBuild);
        if (planFirst != null) o.addProperty("plan_first", planFirst);
        // Serialized with GSON_NULLS so the explicit style null survives into the output.
        return GSON_NULLS.toJson(o);
    }

    /** Select the provider tier, with the default {@code anthropic} vendor. `apiKey` is only
     *  sent with `own_key`. `switched` is sent only when true. */
    public static String provider(String provider, @Nullable String apiKey, boolean switched) {
        // This overload always names the default vendor.
        return provider(provider, "anthropic", apiKey, switched);
    }

    /** Select the provider tier; with `own_key` and a key, the vendor and key ride along. */
    public static String provider(String provider, String vendor,
                                  @Nullable String apiKey, boolean switched) {
        var o = frame("provider");
        o.addProperty("provider", provider);
        if (switched) o.addProperty("switched", true);
        // The key and vendor are sent only with own_key. With any other provider both are ignored,
        // even when a key is given.
        if (apiKey != null && PROVIDER_OWN_KEY.equals(provider)) {
            o.addProperty("vendor", vendor);
            o.addProperty("api_key", apiKey);
        }
        return GSON.toJson(o);
    }

    /** Ask for the material manifest of the last build — `materials_info` answers. */
    public static String materialsRequest() {
        return GSON.toJson(frame("materials_request"));
    }

    /** The world-memory ops (`memory_request`), answered with `memory_info`. */
    public static String memoryList() {
        return memoryRequest("list", null, null);
    }

    public static String memoryAdd(String text) {
        return memoryRequest("add", text, null);
    }

    public static String memoryForget(int index) {
        return memoryRequest("forget", null, index);
    }

    public static String memoryUndo() {
        return memoryRequest("undo", null, null);
    }

    private static String memoryRequest(String op, @Nullable String text, @Nullable Integer index) {
        var o = frame("memory_request");
        o.addProperty("op", op);
        if (text != null) o.addProperty("text", text);
        // Only null is omitted. The index itself is sent as given, unchecked.
        if (index != null) o.addProperty("index", index);
        return GSON.toJson(o);
    }

    /**
     * One 👍/👎 on the last reply. `state` is the snapshot the reply answered. `note` is an
     * optional free-text why; blank/absent is omitted.
     */
    public static String rate(String rating, @Nullable String note, @Nullable JsonObject state) {
        var o = frame("rate");
        o.addProperty("rating", rating);
        if (note != null && !note.isBlank()) o.addProperty("note", note);
        if (state != null) o.add("state", state);
        return GSON.toJson(o);
    }

    /** The feedback popup's submit. `build` is truncated to 128 chars; `version` is only
     *  sent when at least 1. */
    public static String feedback(int rating, @Nullable String text, boolean auto,
                                  @Nullable String build, @Nullable Integer version,
                                  @Nullable JsonObject state) {
        var o = frame("feedback");
        o.addProperty("rating", rating);
        if (text != null && !text.isBlank()) o.addProperty("text", text);
        o.addProperty("source", "popup");
        o.addProperty("trigger", auto ? "auto" : "manual");
        // Cut at 128 chars with no marker; a blank build is omitted.
        if (build != null && !build.isBlank())
            o.addProperty("build", build.length() > 128 ? build.substring(0, 128) : build);
        // A version of 0 or below is omitted, not sent.
        if (version != null && version >= 1) o.addProperty("version", version);
        if (state != null) o.add("state", state);
        return GSON.toJson(o);
    }

    /** The improvement-data consent toggle. */
    public static String improvementData(boolean enabled) {
        var o = frame("improvement_data");
        o.addProperty("enabled", enabled);
        return GSON.toJson(o);
    }

    /** The share-conversations toggle, sent on the improvement_data frame. */
    public static String shareConversations(boolean enabled) {
        // Each improvement_data sender sets only its own field on the frame.
        var o = frame("improvement_data");
        o.addProperty("share_conversations", enabled);
        return GSON.toJson(o);
    }

    /** Answer the consent re-ask, sent on the improvement_data frame. */
    public static String reask(boolean accepted) {
        var o = frame("improvement_data");
        o.addProperty("reask", accepted ? "accepted" : "declined");
        return GSON.toJson(o);
    }

    /** Panel-usage telemetry. `event` names what happened; `state` is optional context. */
    public static String feedbackEvent(String event, @Nullable JsonObject state) {
        return feedbackEvent(event, state, null);
    }

    /** As above, with an optional `detail`, truncated to {@link #MAX_EVENT_DETAIL} chars. */
    public static String feedbackEvent(String event, @Nullable JsonObject state,
                                       @Nullable String detail) {
        var o = frame("feedback_event");
        o.addProperty("event", event);
        if (state != null) o.add("state", state);
        if (detail != null && !detail.isBlank()) {
            o.addProperty("detail",
                    detail.length() > MAX_EVENT_DETAIL
                            ? detail.substring(0, MAX_EVENT_DETAIL - 1) + "…"
                            : detail);
        }
        return GSON.toJson(o);
    }

    /** Event-detail cap. */
    public static final int MAX_EVENT_DETAIL = 256;

    /** Reconnect-resume request for the given world and dimension. */
    public static String resumeRequest(String worldId, String dimension) {
        var o = frame("resume_request");
        o.addProperty("world_id", worldId);
        o.addProperty("dimension", dimension);
        return GSON.toJson(o);
    }

    /** The player's explicit fresh-conversation gesture. */
    public static String newSession() {
        return GSON.toJson(frame("new_session"));
    }

    /** Remove a saved version. */
    public static String clearBuild(String buildId) {
        return clearBuild(buildId, null);
    }

    /** Version removal, optionally addressed by a build key. */
    public static String clearBuild(String buildId, @Nullable String key) {
        var o = frame("clear_build");
        o.addProperty("build_id", buildId);
        // Only null is omitted, so an empty key is still sent.
        if (key != null) o.addProperty("build_key", key);
        return GSON.toJson(o);
    }

    /** Restore a build, sent as `restore_build`. */
    public static String restoreBuild(String buildId) {
        var o = frame("restore_build");
        o.addProperty("build_id", buildId);
        return GSON.toJson(o);
    }

    /** One history page request, optionally scoped to `worldId` and filtered by a non-blank
     *  `query`. A negative page is sent as 0. */
    public static String historyRequest(@Nullable String worldId, @Nullable String query, int page) {
        var o = frame("history_request");
        // Only null is omitted, so an empty world id is still sent.
        if (worldId != null) o.addProperty("world_id", worldId);
        // The query is stripped of surrounding whitespace; a blank query is omitted.
        if (query != null && !query.isBlank()) o.addProperty("query", query.strip());
        // A page of -2 is sent as 0.
        o.addProperty("page", Math.max(0, page));
        return GSON.toJson(o);
    }

    /** Open a conversation from the history browser. */
    public static String openConversation(String conversationId) {
        var o = frame("open_conversation");
        o.addProperty("conversation_id", conversationId);
        return GSON.toJson(o);
    }

    /** Build a saved version into this world at the given origin. */
    public static String importBuild(String conversationId, int version,
                                     int x, int y, int z) {
        return importBuild(conversationId, null, version, x, y, z);
    }

    /** As above, optionally naming the build. */
    public static String importBuild(String conversationId, @Nullable String build,
                                     int version, int x, int y, int z) {
        var o = frame("import_build");
        o.addProperty("conversation_id", conversationId);
        if (build != null) o.addProperty("build", build);
        o.addProperty("version", version);
        var origin = new JsonObject();
        origin.addProperty("x", x);
        origin.addProperty("y", y);
        origin.addProperty("z", z);
        o.add("origin", origin);
        return GSON.toJson(o);
    }

    /** Ask for the session's context — answered with `context_info`. */
    public static String contextRequest() {
        return GSON.toJson(frame("context_request"));
    }

    /** A successful tool result. `result` is the tool's structured JSON or null. */
    public static String toolResultOk(String callId, @Nullable JsonElement result) {
        var o = frame("tool_result");
        o.addProperty("call_id", callId);
        o.addProperty("ok", true);
        if (result != null) o.add("result", result);
        return GSON.toJson(o);
    }

    public static String toolResultError(String callId, String error) {
        var o = frame("tool_result");
        o.addProperty("call_id", callId);
        o.addProperty("ok", false);
        o.addProperty("error", error);
        return GSON.toJson(o);
    }

    /** Tells the server a tool call is still waiting, and why. */
    public static String toolWaiting(String callId, String reason) {
        var o = frame("tool_waiting");
        o.addProperty("call_id", callId);
        o.addProperty("reason", reason);
        return GSON.toJson(o);
    }

    /**
     * Cancel the live turn or a queued item. `source` is one of the {@code CANCEL_*} values.
     */
    public static String cancel(String messageId, String source) {
        var o = frame("cancel");
        o.addProperty("message_id", messageId);
        o.addProperty("source", source);
        return GSON.toJson(o);
    }

    // ---- Server → client --------------------------------------------------

    public static ServerMessage parse(String json) throws ProtocolException {
        JsonObject o;
        try {
            var element = JsonParser.parseString(json);
            // A top-level array or primitive fails the frame here, before any field is read.
            if (!element.isJsonObject()) throw new ProtocolException("frame is not a JSON object");
            o = element.getAsJsonObject();
        } catch (JsonParseException e) {
            // Only parse failures are wrapped here. The ProtocolException for a non-object top
            // level passes through this catch unchanged.
            throw new ProtocolException("invalid JSON", e);
        }
        // A missing or non-string type fails the frame before dispatch, so the switch never sees
        // null.
        String type = str(o, "type");
        return switch (type) {
            // session_id and protocol are required. The feature flags read as false when absent or
            // non-boolean.
            case "welcome" -> new ServerMessage.Welcome(
                    str(o, "session_id"), integer(o, "protocol"),
                    flag(o, "error_reports"), flag(o, "engineer"),
                    optStr(o, "latest_mod_version"), optStr(o, "latest_mod_file"),
                    optStr(o, "min_mod_version"));
            case "reply_start" -> new ServerMessage.ReplyStart(
                    str(o, "message_id"), optStr(o, "mode"));
            case "reply_delta" -> new ServerMessage.ReplyDelta(
                    str(o, "message_id"), str(o, "text"));
            case "reply_end" -> new ServerMessage.ReplyEnd(
                    str(o, "message_id"), optObject(o, "usage"));
            case "reply_retracted" -> {
                var keyed = tr(o);
                // A retraction without a valid key fails the frame, not just the key.
                if (keyed == null) throw new ProtocolException("reply_retracted needs a valid 'key'");
                yield new ServerMessage.ReplyRetracted(str(o, "message_id"), keyed);
            }
            case "tool_call" -> {
                var args = optObject(o, "args");
                // A missing or non-object args becomes an empty object, so ToolCall never holds
                // null.
                yield new ServerMessage.ToolCall(str(o, "call_id"), str(o, "name"),
                        args != null ? args : new JsonObject());
            }
            // `message_id` ties this error to the reply it answers, when present.
            case "error" -> new ServerMessage.Error(str(o, "code"), str(o, "message"),
                    optStr(o, "message_id"), tr(o));
            // screenshots is strict, so a status frame without it fails. The optional numeric
            // fields become null when invalid.
            case "status" -> new ServerMessage.Status(
                    str(o, "provider"), str(o, "model"), bool(o, "screenshots"),
                    optPercent(o, "plan_used_pct"), optStr(o, "plan_state"),
                    optStr(o, "style"),
                    optStr(o, "tier"), optDouble(o, "tier_cost_ratio"),
                    optEpochSeconds(o, "plan_resets_at"),
                    optPercent(o, "context_used_pct"));
            // An invalid notice object gives a null notice; unlike the notice frame, it does not
            // fail.
            case "memory_info" -> new ServerMessage.MemoryInfo(
                    memoryItems(o),
                    optTr(o, "notice"));
            // `plan_first` is ternary-on-wire. Absence must remain distinct from false.
            case "settings_changed" -> new ServerMessage.SettingsChanged(
                    optBool(o, "plan_first"));
            case "materials_info" -> new ServerMessage.MaterialsInfo(
                    optStr(o, "build_name"), optInt(o, "version"), materialItems(o));
            case "context_info" -> new ServerMessage.ContextInfo(
                    // Structured rows when present; otherwise the plain `lines` as literals.
                    o.has("items") ? items(o, "items") : literals(strings(o, "lines")));
            // As in context_info, an items key that is present but not an array fails the frame.
            // Missing history and builds only give empty lists.
            case "session_resumed" -> new ServerMessage.SessionResumed(
                    bool(o, "resumed"), optStr(o, "world_id"), optStr(o, "dimension"),
                    o.has("items") ? items(o, "items") : List.of(), history(o),
                    // absent = 0
                    Math.max(0, Objects.requireNonNullElse(optInt(o, "pending"), 0)),
                    optStr(o, "conversation_id"),
                    // absent or non-boolean = false
                    o.get("read_only") instanceof JsonPrimitive p
                            && p.isBoolean() && p.getAsBoolean(),
                    optStr(o, "world_label"), buildRefs(o));
            // history_info never throws. Malformed parts are dropped instead.
            case "history_info" -> historyInfo(o);
            // A notice without a valid key fails the frame.
            case "notice" -> {
                var noticeKey = tr(o);
                if (noticeKey == null) throw new ProtocolException("notice needs a valid 'key'");
                yield new ServerMessage.Notice(noticeKey, optStr(o, "message_id"));
            }
            // Like notice: a step without a valid key fails the frame.
            case "progress" -> new ServerMessage.Progress(str(o, "message_id"), progressStep(o));
            // Share-studio frames carry their type and the raw frame.
            case "share_packed", "share_preview_info", "share_opened", "share_updated"
                    -> new ServerMessage.Share(type, o);
            case "account_info" -> new ServerMessage.AccountInfo(
                    // the masked e-mail is length-capped before display
                    dk.solmevia.tools.SafeText.clean(str(o, "email_masked"), 254),
                    optStr(o, "mc_name"), bool(o, "ai"), optKey(o, "reason_key"),
                    // optional; null when absent
                    optBool(o, "improvement_data"),
                    optPercent(o, "usage_pct"), optEpochSeconds(o, "usage_resets_at"),
                    // absent = null, negative clamps to 0
                    nonNegative(optInt(o, "extra_credits")),
                    optBool(o, "share_conversations"),
                    // absent / false when no question is pending
                    Boolean.TRUE.equals(optBool(o, "ask_share_conversations")));
            case "studio_list_info" -> new ServerMessage.StudioListInfo(studioItems(o));
            case "studio_changed" -> new ServerMessage.StudioChanged(
                    Math.max(0, integer(o, "count")));
            // Missing kind = credits. Unknown kinds land in Unknown. The credit count is
            // clamped to 1..1000000.
            case "account_notice" -> "credits".equals(o.has("kind") ? o.get("kind").getAsString() : "credits")
                    ? new ServerMessage.AccountNotice(
                            Math.max(1, Math.min(1000000, integer(o, "credits"))),
                            o.has("text") && o.get("text").isJsonPrimitive()
                                    ? o.get("text").getAsString() : "")
                    : new ServerMessage.Unknown(type);
            // Unknown types decode to Unknown instead of failing, so new server frame kinds do not
            // break older clients.
            default -> new ServerMessage.Unknown(type);
        };
    }

    /**
     * Decode a translatable line off {@code o}'s {@code key} + {@code args} arms.
     * The key must start with {@link #KEY_PREFIX}. {@code args} may be absent or null;
     * otherwise it must be an array of primitives (taken as strings) and nested key
     * objects. Anything else yields null.
     */
    static dk.solmevia.i18n.@Nullable Tr tr(JsonObject o) {
        var k = o.get("key");
        // The key must be a JSON string starting with KEY_PREFIX. "architect.x" is accepted, while
        // a number or "other.x" yields null.
        if (k == null || !k.isJsonPrimitive() || !k.getAsJsonPrimitive().isString()
                || !k.getAsString().startsWith(KEY_PREFIX)) return null;
        var a = o.get("args");
        // An absent or null args yields a key with no arguments.
        if (a == null || a.isJsonNull()) return dk.solmevia.i18n.Tr.of(k.getAsString());
        if (!a.isJsonArray()) return null;

        List<Object> out = new ArrayList<>();
        for (JsonElement v : a.getAsJsonArray()) {
            if (v.isJsonPrimitive()) {
                // Numbers and booleans are taken as their text, for example true becomes "true".
                out.add(v.getAsString());
            } else if (v.isJsonObject()) {
                var nested = tr(v.getAsJsonObject());
                // Nested objects are decoded recursively with the same rules, so they need the
                // prefix too.
                if (nested == null) return null; // one bad child leaves the parent null
                out.add(nested);
            } else return null; // arrays and nulls are not valid args
        }
        return dk.solmevia.i18n.Tr.of(k.getAsString(), out.toArray());
    }

    static final String KEY_PREFIX = "architect.";

    /**
     * One progress step. A valid step key is required; a reason key is kept only when it
     * carries {@link #KEY_PREFIX}.
     */
    private static ServerMessage.ProgressStep progressStep(JsonObject o) throws ProtocolException {
        dk.solmevia.i18n.Tr text = tr(o);
        if (text == null) throw new ProtocolException("progress needs a valid 'key'");
        String reasonKey = optStr(o, "reason_key");
        // A reason key without the prefix is dropped silently. It does not fail the step the way a
        // bad step key does.
        dk.solmevia.i18n.Tr reason = reasonKey != null && reasonKey.startsWith(KEY_PREFIX)
                ? dk.solmevia.i18n.Tr.of(reasonKey) : null;
        return new ServerMessage.ProgressStep(str(o, "step_id"), text,
                str(o, "state"), reason);
    }

    /** An optional key field, kept only when it carries {@link #KEY_PREFIX}. */
    private static @Nullable String optKey(JsonObject o, String field) {
        String key = optStr(o, field);
        return key != null && key.startsWith(KEY_PREFIX) ? key : null;
    }

    /**
     * A preview listing. Each object row needs a 3-number `size` and its required fields,
     * otherwise the frame fails. Non-object rows and rows beyond the cap are skipped. Name
     * and sent-at text are cleaned and capped at 40 chars.
     */
    private static final int MAX_STUDIO_ITEMS = 50;

    private static List<ServerMessage.StudioItem> studioItems(JsonObject o)
            throws ProtocolException {
        var e = o.get("items");
        if (e == null || !e.isJsonArray()) throw new ProtocolException("studio_list_info needs 'items'");
        List<ServerMessage.StudioItem> out = new ArrayList<>();
        for (var el : e.getAsJsonArray()) {
            // Non-object rows are skipped without counting toward the cap. Once 50 rows are kept,
            // later rows are neither checked nor kept, so a malformed row past the cap does not
            // fail the frame.
            if (!el.isJsonObject() || out.size() >= MAX_STUDIO_ITEMS) continue;
            var i = el.getAsJsonObject();
            var size = i.get("size");
            // The size must be an array of exactly three entries. Two or four entries fail the
            // whole frame rather than skipping the row.
            if (size == null || !size.isJsonArray() || size.getAsJsonArray().size() != 3)
                throw new ProtocolException("studio item needs a 3-number 'size'");
            var sz = size.getAsJsonArray();
            // Only numeric conversion failures of the size entries are translated here. The
            // ProtocolException from str or integer passes through with its own field message.
            try {
                out.add(new ServerMessage.StudioItem(
                        str(i, "send_id"),
                        dk.solmevia.tools.SafeText.clean(str(i, "name"), 40),
                        integer(i, "version"),
                        sz.get(0).getAsInt(), sz.get(1).getAsInt(), sz.get(2).getAsInt(),
                        integer(i, "blocks"),
                        dk.solmevia.tools.SafeText.clean(str(i, "sent_at"), 40)));
            } catch (NumberFormatException | ClassCastException | IllegalStateException bad) {
                throw new ProtocolException("studio item size is not numeric");
            }
        }
        return out;
    }

    private static List<dk.solmevia.i18n.Tr> items(JsonObject o, String name)
            throws ProtocolException {
        JsonElement a = o.get(name);
        if (a == null || !a.isJsonArray()) throw new ProtocolException("missing array field '" + name + "'");
        // Every row must decode; one bad row fails the whole frame.
        List<dk.solmevia.i18n.Tr> out = new ArrayList<>();
        for (JsonElement e : a.getAsJsonArray()) {
            // A non-object row counts as bad and fails the frame, just like an object with an
            // invalid key.
            var t = e.isJsonObject() ? tr(e.getAsJsonObject()) : null;
            if (t == null) throw new ProtocolException(
                    "'" + name + "' must contain {key, args} objects");
            out.add(t);
        }
        // The returned list is immutable.
        return List.copyOf(out);
    }

    /**
     * The thread's replayable turns — optional (absent/null = none). A non-array fails the
     * frame; non-object items, items without text or with an unknown role are skipped, and
     * invalid progress steps are dropped.
     */
    private static List<ServerMessage.HistoryItem> history(JsonObject o)
            throws ProtocolException {
        var e = o.get("history");
        // An absent or explicit-null history means no turns. Any other non-array fails below.
        if (e == null || e.isJsonNull()) return List.of();
        if (!e.isJsonArray()) throw new ProtocolException("'history' must be an array");
        List<ServerMessage.HistoryItem> out = new ArrayList<>();
        for (var el : e.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            var h = el.getAsJsonObject();
            var role = optStr(h, "role");
            var text = optStr(h, "text");
            // A role other than user or assistant, or missing text, drops the turn quietly.
            if (text == null || !("user".equals(role) || "assistant".equals(role))) continue;
            // the turn's saved progress steps and elapsed time
            List<ServerMessage.ProgressStep> steps = new ArrayList<>();
            long timerMs = 0L;
            var prog = optObject(h, "progress");
            if (prog != null && prog.get("steps") instanceof JsonArray a) {
                // Each step is decoded on its own: a step without a valid key is dropped and its
                // siblings are kept, unlike a top-level progress frame, which fails.
                for (JsonElement s : a) try {
                    if (s.isJsonObject())
                        steps.add(progressStep(s.getAsJsonObject()));
                } catch (ProtocolException ignored) {}
                // The elapsed time is only read when a steps array exists. A missing or negative
                // ms gives 0.
                timerMs = Math.max(0, Objects.requireNonNullElse(optInt(prog, "ms"), 0));
            }
            // A missing, non-integral or negative image count gives 0.
            int images = Math.max(0, Objects.requireNonNullElse(optInt(h, "images"), 0));
            // only assistant replies can be retracted
            boolean retracted = "assistant".equals(role)
                    && Boolean.TRUE.equals(optBool(h, "retracted"));
            // user turns carry a mark count, clamped to 0..4; assistant turns carry none
            int marks = "user".equals(role)
                    ? Math.max(0, Math.min(4, Objects.requireNonNullElse(optInt(h, "marks"), 0)))
                    : 0;
            out.add(new ServerMessage.HistoryItem("user".equals(role), text,
                    // may be absent on old thread rows
                    optStr(h, "message_id"),
                    List.copyOf(steps), timerMs, images, retracted, marks));
        }
        return List.copyOf(out);
    }

    /** Saved-version cards — optional. Name + version identify the card, the `build` rides
     *  along when present; items missing either are skipped. */
    private static List<ServerMessage.BuildRef> buildRefs(JsonObject o) {
        List<ServerMessage.BuildRef> out = new ArrayList<>();
        // A missing or non-array builds field gives an empty list, never a failure.
        if (o.get("builds") instanceof JsonArray arr) {
            for (var el : arr) {
                if (!el.isJsonObject()) continue;
                var b = el.getAsJsonObject();
                var name = optStr(b, "name");
                var version = optInt(b, "version");
                // A row needs both a string name and an exact-integer version. A version of 0 or
                // below is still kept.
                if (name == null || version == null) continue;
                out.add(new ServerMessage.BuildRef(name, version, optStr(b, "build")));
            }
        }
        return List.copyOf(out);
    }

    /** The `history_info` dispatch arm. Tolerant by design: malformed rows and worlds are
     *  dropped, missing labels fall back to the world id. */
    private static ServerMessage.HistoryInfo historyInfo(JsonObject o) {
        List<ServerMessage.HistoryEntry> items = new ArrayList<>();
        // A missing or non-array items field gives an empty list; this arm never fails the frame.
        if (o.get("items") instanceof JsonArray arr) {
            for (var e : arr) {
                if (!e.isJsonObject()) continue;
                JsonObject h = e.getAsJsonObject();
                var id = optStr(h, "conversation_id");
                var world = optStr(h, "world_id");
                if (id == null || world == null) continue;
                items.add(new ServerMessage.HistoryEntry(id, world,
                        Objects.requireNonNullElse(optStr(h, "world_label"), world),
                        optStr(h, "dimension"), optLong(h, "started"),
                        optLong(h, "updated"),
                        Objects.requireNonNullElse(optStr(h, "summary"), ""),
                        buildRefs(h),
                        h.get("current") instanceof JsonPrimitive p
                                && p.isBoolean() && p.getAsBoolean()));
            }
        }
        List<ServerMessage.WorldRef> worlds = new ArrayList<>();
        if (o.get("worlds") instanceof JsonArray arr) {
            for (var e : arr) {
                // Rows that are not objects or lack a string world_id are skipped.
                var world = e.isJsonObject() ? optStr(e.getAsJsonObject(), "world_id") : null;
                if (world == null) continue;
                worlds.add(new ServerMessage.WorldRef(
                        world, Objects.requireNonNullElse(optStr(e.getAsJsonObject(),
                                "world_label"), world)));
            }
        }
        // Missing or negative gives page 0.
        int page = Math.max(0, Objects.requireNonNullElse(optInt(o, "page"), 0));
        // Never below 1, so a reported 0 pages becomes 1.
        int pages = Math.max(1, Objects.requireNonNullElse(optInt(o, "pages"), 1));
        // Without a total, the count of kept rows is used: 3 valid rows and no total give 3. A
        // negative total gives 0.
        int total = Math.max(0, Objects.requireNonNullElse(optInt(o, "total"), items.size()));
        return new ServerMessage.HistoryInfo(List.copyOf(items), page, pages, total,
                List.copyOf(worlds));
    }

    /** A numeric field as a long, or 0 when absent / non-numeric. */
    private static long optLong(JsonObject o, String name) {
        var e = o.get(name);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
                ? (long) e.getAsDouble() : 0L;
    }

    /** The optional `items` array: absent / null means no items. A non-array fails the frame;
     *  rows without a non-blank item id and a positive count are dropped. Order is preserved. */
    private static List<ServerMessage.MaterialItem> materialItems(JsonObject o)
            throws ProtocolException {
        var e = o.get("items");
        if (e == null || e.isJsonNull()) return List.of();
        if (!e.isJsonArray()) throw new ProtocolException("'items' must be an array");
        List<ServerMessage.MaterialItem> out = new ArrayList<>();
        for (var el : e.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            String item = optStr(el.getAsJsonObject(), "item");
            Integer count = optInt(el.getAsJsonObject(), "count");
            // A count of 0 or below, or a non-integral count, drops the row.
            if (item != null && !item.isBlank() && count != null && count > 0) out.add(new ServerMessage.MaterialItem(item, count));
        }
        return List.copyOf(out);
    }

    /** The world's memory rules. Absent / null means none; a non-array fails the frame.
     *  Rows without an index ≥ 1 and non-blank text are skipped. `scope` defaults to
     *  "world"; `enforced` and `auto` default to false. */
    private static List<ServerMessage.MemoryItem> memoryItems(JsonObject o)
            throws ProtocolException {
        JsonElement e = o.get("items");
        if (e == null || e.isJsonNull()) return List.of();
        if (!e.isJsonArray()) throw new ProtocolException("'items' must be an array");
        List<ServerMessage.MemoryItem> out = new ArrayList<>();
        for (var el : e.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            var m = el.getAsJsonObject();
            Integer n = optInt(m, "n");
            var text = optStr(m, "text");
            // A row with n of 0, n of 2.5, or blank text is skipped.
            if (n == null || n < 1 || text == null || text.isBlank()) continue;
            var scope = Objects.requireNonNullElse(optStr(m, "scope"), "world");
            JsonElement en = m.get("enforced"), au = m.get("auto");
            out.add(new ServerMessage.MemoryItem(n, scope, optStr(m, "base_name"), text,
                    en != null && en.isJsonPrimitive()
                            && en.getAsJsonPrimitive().isBoolean() && en.getAsBoolean(),
                    // a missing `auto` reads as a user line
                    au != null && au.isJsonPrimitive()
                            && au.getAsJsonPrimitive().isBoolean() && au.getAsBoolean()));
        }
        return List.copyOf(out);
    }

    // ---- JSON helpers ----

    private static dk.solmevia.i18n.@Nullable Tr optTr(JsonObject o, String name) {
        var t = optObject(o, name);
        // An invalid key object gives null rather than failing the frame.
        return t == null ? null : tr(t);
    }

    /** A boolean or null — never throws, returns null when absent or not a boolean. */
    private static @Nullable Boolean optBool(JsonObject o, String name) {
        // A string "true" or a number yields null, not a boolean.
        return o.get(name) instanceof JsonPrimitive p && p.isBoolean() ? p.getAsBoolean() : null;
    }

    /** An exactly integral number in int range, or null. */
    private static @Nullable Integer optInt(JsonObject o, String name) {
        var e = o.get(name);
        // Exact-integer decode or nothing: a fractional value never truncates.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        try {
            // Exact decode: 3 and 3.0 give 3, while 3.5 or 3000000000 (beyond int range) give null
            // instead of being truncated or wrapped.
            return e.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException | NumberFormatException notIntegral) {
            return null;
        }
    }

    /** Plain text lines as literal descriptors. */
    private static List<dk.solmevia.i18n.Tr> literals(List<String> lines) {
        return lines.stream().map(dk.solmevia.i18n.Tr::literal).toList();
    }

    /** A 0-100 percent, rounded to a whole number and clamped, or null when the field is
     *  absent / non-numeric. */
    private static @Nullable Integer optPercent(JsonObject o, String name) {
        var e = o.get(name);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        // Rounds half up, then clamps: 99.5 gives 100, 150 gives 100, and -3 gives 0.
        return (int) Math.max(0, Math.min(100, Math.round(e.getAsDouble())));
    }

    /** Null stays null; a negative value clamps to 0. */
    private static @Nullable Integer nonNegative(@Nullable Integer n) {
        // -5 gives 0.
        return n == null ? null : Math.max(0, n);
    }

    /** Optional epoch-seconds time: absent / non-numeric / non-integral / non-positive is null. */
    private static @Nullable Long optEpochSeconds(JsonObject o, String name) {
        var e = o.get(name);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        try {
            // 1700000000 is kept, 1.5 is null because it is not integral, and 0 or a negative
            // value is null.
            long seconds = e.getAsBigDecimal().longValueExact();
            return seconds > 0 ? seconds : null;
        } catch (ArithmeticException | NumberFormatException fractionalOrUnbounded) {
            return null;
        }
    }

    /** Optional non-negative finite number, null otherwise — no rounding, unlike
     *  {@link #optPercent}. */
    private static @Nullable Double optDouble(JsonObject o, String name) {
        var e = o.get(name);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        double d = e.getAsDouble();
        // A number too large for a double reads as infinity and is rejected here, as is anything
        // negative; 0 is allowed.
        return Double.isFinite(d) && d >= 0 ? d : null;
    }

    private static JsonObject frame(String type) {
        var o = new JsonObject();
        // Gson keeps insertion order, so type is always the first key of every outgoing frame.
        o.addProperty("type", type);
        return o;
    }

    private static String str(JsonObject o, String name) throws ProtocolException {
        JsonElement v = o.get(name);
        // Numbers are not coerced: a value of 5 fails the frame.
        if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) return v.getAsString();
        throw new ProtocolException("missing string field '" + name + "'");
    }

    private static int integer(JsonObject o, String name) throws ProtocolException {
        JsonElement v = o.get(name);
        // Accepts any JSON number with no exactness check, unlike optInt. A missing or non-numeric
        // field fails the frame.
        if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) return v.getAsInt();
        throw new ProtocolException("missing number field '" + name + "'");
    }

    /** A strict boolean field — absent/non-boolean fails the frame. */
    private static boolean bool(JsonObject o, String name) throws ProtocolException {
        JsonElement v = o.get(name);
        if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean()) return v.getAsBoolean();
        throw new ProtocolException("missing boolean field '" + name + "'");
    }

    /** A strict string array — absent/non-array or a non-string item fails the frame. */
    private static List<String> strings(JsonObject o, String name) throws ProtocolException {
        JsonElement a = o.get(name);
        if (a == null || !a.isJsonArray()) throw new ProtocolException("missing array field '" + name + "'");
        List<String> out = new ArrayList<>();
        for (JsonElement e : a.getAsJsonArray()) {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) out.add(e.getAsString());
            else throw new ProtocolException("'" + name + "' must contain only strings");
        }
        return List.copyOf(out);
    }

    /** A boolean field, defaulting to false when absent (optional frame fields). */
    private static boolean flag(JsonObject o, String name) {
        JsonElement v = o.get(name);
        // Any non-boolean, including the string "true", reads as false.
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() && v.getAsBoolean();
    }

    private static @Nullable String optStr(JsonObject o, String name) {
        JsonElement v = o.get(name);
        // A number, boolean, object or explicit null gives null.
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : null;
    }

    /**
     * A sub-object field, or null when absent / not an object.
     */
    private static @Nullable JsonObject optObject(JsonObject o, String name) {
        JsonElement v = o.get(name);
        return v != null && v.isJsonObject() ? v.getAsJsonObject() : null;
    }
}
