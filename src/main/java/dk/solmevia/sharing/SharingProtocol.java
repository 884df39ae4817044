package dk.solmevia.sharing;

import dk.solmevia.net.ProtocolException;
import dk.solmevia.tools.SafeText;

import net.minecraft.core.BlockPos;

/**
 * The share service's wire format: the messages the plugin sends and the replies it
 * expects back, each checked against an exact shape.
 *
 * <p>Replies are validated on the way in: only canonical codes, hex server hashes,
 * known rotations/mirrors, bounded sizes and a clean title get through. Everything
 * else becomes a {@link ProtocolException}.
 *
 * <p>This class only builds and parses JSON.
 */
public final class SharingProtocol {
    /**
     * Static helpers only; this class is never instantiated.
     */
    private SharingProtocol() {
    }

    /**
     * Outgoing message types; frame writes one of these as the "type" field.
     */
    public static final String PACK = "share_pack";
    public static final String PREVIEW = "share_preview";
    public static final String OPEN = "share_open";
    /** Reply: the package to upload. */
    public static final String PACKED = "share_packed";
    /** Reply to a preview. */
    public static final String PREVIEW_INFO = "share_preview_info";
    /** Send a patched revision of a share. */
    public static final String UPDATE = "share_update";
    /** Reply to an open: the code, build id and origin. */
    public static final String OPENED = "share_opened";
    /** Reply to an update: the code, build id and revision. */
    public static final String UPDATED = "share_updated";

    /** The reply types. */
    public static final java.util.Set<String> REPLIES = java.util.Set.of(
            PACKED, PREVIEW_INFO, OPENED, UPDATED);

    /** The largest shift per axis. */
    public static final int MAX_SHIFT = 4096;
    /** What a reply may carry as a package at most. */
    public static final int MAX_PACKAGE_CHARS = 3 << 20;
    /** The longest title kept. */
    public static final int MAX_TITLE = 40;
    /** What a build id may be. */
    public static final int MAX_BUILD = 16;
    /** What a dimension may be (a resource id: namespace:path). */
    public static final int MAX_DIMENSION = 64;
    /** The longest report reason. */
    public static final int MAX_REASON = 200;
    /** The longest share URL. */
    public static final int MAX_URL = 200;
    /** The most items a listing may hold. */
    public static final int MAX_LIST = 100;
    /** The largest side of a shared build. */
    static final int MAX_SIDE = 4096;

    /**
     * What cleanTitle returns when a title is null or cleans down to nothing, so a sent or parsed
     * title is never empty.
     */
    public static final String UNTITLED = "Untitled build";

    /**
     * The only rotation names accepted, both when a location is parsed and when locationJson
     * writes one.
     */
    public static final java.util.Set<String> ROTATIONS = java.util.Set.of(
            "none", "cw_90", "cw_180", "ccw_90");
    public static final java.util.Set<String> MIRRORS = java.util.Set.of(
            "none", "left_right", "front_back");

    /**
     * An author name must match this in full to be kept; otherwise it becomes null, or an empty
     * string in fetchedShare.
     */
    private static final java.util.regex.Pattern MC_NAME =
            java.util.regex.Pattern.compile("[A-Za-z0-9_]{3,16}");
    /**
     * Exactly 64 lowercase hex digits; uppercase hex is rejected.
     */
    private static final java.util.regex.Pattern HEX64 =
            java.util.regex.Pattern.compile("[0-9a-f]{64}");
    /**
     * The longest match here is 32 + 1 + 64 = 97 chars, so MAX_DIMENSION (64) is the tighter bound
     * and is checked as well.
     */
    private static final java.util.regex.Pattern DIMENSION =
            java.util.regex.Pattern.compile("[a-z0-9_.-]{1,32}:[a-z0-9_./-]{1,64}");
    /** Path-safe and short. */
    private static final java.util.regex.Pattern BUILD_ID =
            java.util.regex.Pattern.compile("[A-Za-z0-9_-]{1,16}");

    private static final com.google.gson.Gson GSON = dk.solmevia.util.Gsons.PLAIN;

    /** Where a build stands in a world. */
    public record Location(String dimension, BlockPos origin, String rotation, String mirror) {
    }

    /** A share link that was just issued — by the service, for us. */
    public record Created(String code, String display, String url, java.time.Instant expiresAt,
                          String title, boolean live) {
        /** A share that is not live. */
        public Created(String code, String display, String url, java.time.Instant expiresAt, String title) {
            this(code, display, url, expiresAt, title, false);
        }
    }

    /** The metadata of a download, without its package. */
    public record LiveMeta(String code, boolean live, int revision,
                           @org.jspecify.annotations.Nullable BlockPos shift, String title,
                           @org.jspecify.annotations.Nullable String authorName) {
    }

    /**
     * What a converted download says about its version: the Minecraft version it was
     * made on, whether it was converted, and how many block types were replaced.
     */
    public record VersionNote(String madeOn, boolean converted, int replacedTypes) {
    }

    /** A live revision's identity: code, live flag, revision counter, title and author. */
    public record RevisionInfo(String code, boolean live, int revision, String title,
                               @org.jspecify.annotations.Nullable String authorName) {
    }

    public record Opened(String code, String buildId, BlockPos origin) {
    }

    public record Updated(String code, String buildId, int revision) {
    }

    /** What answers a preview: geometry and what it holds, plus the location when given. */
    public record PreviewInfo(String code, String display, String title, @org.jspecify.annotations.Nullable String authorName, boolean authorVerified,
                              int sizeX, int sizeY, int sizeZ, long blocks, int tnt, int lava, int fire,
                              boolean hasLocation, @org.jspecify.annotations.Nullable Location location, java.time.Instant expiresAt) {
    }

    /** One kept list line: identity, title, when made and how often opened. */
    public record ListItem(String code, String display, String title, java.time.Instant createdAt,
                           java.time.Instant expiresAt, int opens, boolean live) {
        /** A share that is not live. */
        public ListItem(String code, String display, String title, java.time.Instant createdAt,
                        java.time.Instant expiresAt, int opens) {
            this(code, display, title, createdAt, expiresAt, opens, false);
        }
    }

    /** A validated listing. */
    public record ListInfo(java.util.List<ListItem> items) {
    }

    /** What a {@link #PACKED} reply carries: the archive, its title, the location and the anchor when given. */
    public record Packed(String packageB64, String title, com.google.gson.@org.jspecify.annotations.Nullable JsonObject location, @org.jspecify.annotations.Nullable BlockPos anchor) {
        /** A reply without an anchor. */
        public Packed(String packageB64, String title, com.google.gson.@org.jspecify.annotations.Nullable JsonObject location) {
            this(packageB64, title, location, null);
        }
    }

    /** Build the share_pack message. */
    public static String pack(@org.jspecify.annotations.Nullable String build, @org.jspecify.annotations.Nullable Integer version, String title,
                              @org.jspecify.annotations.Nullable Location location, @org.jspecify.annotations.Nullable String serverHash) {
        // Optional fields are left out of the JSON when null rather than written as null.
        com.google.gson.JsonObject o = frame(PACK);
        if (build != null) {
            // A build id here is 1 to 16 letters, digits, underscores or hyphens.
            if (!BUILD_ID.matcher(build).matches()) throw new IllegalArgumentException("invalid build id");
            o.addProperty("build", build);
        }
        if (version != null) {
            // A null version means the field is absent; zero or negative throws.
            if (version < 1) throw new IllegalArgumentException("version must be ≥ 1");
            o.addProperty("version", version);
        }
        o.addProperty("title", cleanTitle(title));
        if (location != null) {
            // A location is only sent with a 64-hex server hash. A hash given without a location
            // is not written.
            if (serverHash == null || !HEX64.matcher(serverHash).matches())
                throw new IllegalArgumentException("a location needs the server hash");
            // locationJson checks rotation, mirror and dimension again, so an invalid Location
            // throws IllegalArgumentException here.
            com.google.gson.JsonObject loc = locationJson(location);
            loc.addProperty("server_hash", serverHash);
            o.add("location", loc);
        }
        return GSON.toJson(o);
    }

    /** Build the share_preview message. */
    public static String preview(String code, String dimension, com.google.gson.JsonObject share) {
        // Message builders throw IllegalArgumentException on bad input; reply parsers throw
        // ProtocolException instead.
        com.google.gson.JsonObject o = frame(PREVIEW);
        // The normalized code is sent, not the input as typed.
        o.addProperty("code", requireCode(code));
        o.addProperty("dimension", requireDimension(dimension));
        // The share object is added as given; this method does not look inside it.
        o.add("share", share);
        return GSON.toJson(o);
    }

    /** Build the share_open message. The code is used exactly as {@link #requireCode canonicalised}. */
    public static String open(String code, BlockPos origin, boolean useLocation) {
        com.google.gson.JsonObject o = frame(OPEN);
        o.addProperty("code", requireCode(code));
        o.add("origin", xyz(origin));
        o.addProperty("use_location", useLocation);
        return GSON.toJson(o);
    }

    /** Build the share_update message for a patched revision. */
    public static String update(String code, String buildId, BlockPos origin, int revision, com.google.gson.JsonObject share) {
        // This check is looser than BUILD_ID in pack: any non-blank id of up to 64 chars, the same
        // length buildId() accepts in replies.
        if (buildId == null || buildId.isBlank() || buildId.length() > 64)
            throw new IllegalArgumentException("invalid build id");
        // Revisions count from 1.
        if (revision < 1) throw new IllegalArgumentException("revision must be ≥ 1");
        com.google.gson.JsonObject o = frame(UPDATE);
        o.addProperty("code", requireCode(code));
        o.addProperty("build_id", buildId);
        o.add("origin", xyz(origin));
        o.addProperty("revision", revision);
        o.add("share", share);
        return GSON.toJson(o);
    }

    /** The upload body: the package, the title, the location if any, and the live flag when set. */
    public static String uploadBody(Packed packed) { return uploadBody(packed, false); }

    /**
     * Upload bodies are plain objects with no "type" field, unlike the framed messages.
     */
    public static String uploadBody(Packed packed, boolean live) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("package", packed.packageB64());
        // The title is cleaned again, so a Packed built outside parsePacked still goes out
        // bounded.
        o.addProperty("title", cleanTitle(packed.title()));
        // The location is the object parsePacked rebuilt, server_hash included.
        if (packed.location() != null) o.add("location", packed.location());
        // Written only when true; an absent flag means not live.
        if (live) o.addProperty("live", true);
        return GSON.toJson(o);
    }

    /** The revision upload body: the package, the cleaned title and the shift when in range. */
    public static String revisionBody(Packed packed, String title, @org.jspecify.annotations.Nullable BlockPos shift) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("package", packed.packageB64());
        o.addProperty("title", cleanTitle(title));
        // An out-of-range shift is left out of the body rather than rejected.
        if (shift != null && inShift(shift)) o.add("shift", xyz(shift));
        return GSON.toJson(o);
    }

    /** Whether a shift lies within MAX_SHIFT on every axis. */
    public static boolean inShift(BlockPos shift) {
        // Bounds are inclusive: (4096, -4096, 0) passes, 4097 on any axis fails.
        return Math.abs(shift.getX()) <= MAX_SHIFT && Math.abs(shift.getY()) <= MAX_SHIFT
                && Math.abs(shift.getZ()) <= MAX_SHIFT;
    }

    /** The report body: the reason, cleaned and bounded; absent when empty. */
    public static String reportBody(@org.jspecify.annotations.Nullable String reason) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        // The reason is cleaned and cut to 200 chars; if nothing remains, the body is {} with no
        // reason key.
        String r = SafeText.clean(reason, MAX_REASON);
        if (!r.isEmpty()) o.addProperty("reason", r);
        return GSON.toJson(o);
    }

    /** The canonical form of a code for the path and the wire. Throws on anything not a share code. */
    public static String canonicalCode(String code) {
        return requireCode(code);
    }

    // ---- Replies --------------------------------------------------------------

    /** Parse the PACKED answer. Rejects a missing package. */
    public static Packed parsePacked(com.google.gson.JsonObject o) throws ProtocolException {
        // The package is bounded at 3 << 20 = 3,145,728 chars before anything else is checked.
        String pkg = str(o, "package", MAX_PACKAGE_CHARS);
        if (pkg.isEmpty()) throw new ProtocolException("empty package");
        com.google.gson.JsonObject location = null;
        com.google.gson.JsonElement loc = o.get("location");
        if (loc != null && !loc.isJsonNull()) {
            if (!loc.isJsonObject()) throw new ProtocolException("location must be an object");
            // The location goes through parseLocation and locationJson, so only dimension, origin,
            // rotation and mirror survive, plus the checked server_hash below; other keys are
            // dropped.
            Location l = parseLocation(loc.getAsJsonObject());
            String hash = str(loc.getAsJsonObject(), "server_hash", 64);
            if (!HEX64.matcher(hash).matches()) throw new ProtocolException("invalid server hash");
            location = locationJson(l);
            location.addProperty("server_hash", hash);
        }
        BlockPos anchor = null;
        com.google.gson.JsonElement a = o.get("anchor");
        if (a != null && !a.isJsonNull()) {
            if (!a.isJsonObject()) throw new ProtocolException("anchor must be an object");
            // The anchor goes through pos(): x and z within ±30,000,000, y within ±MAX_SHIFT.
            anchor = pos(a.getAsJsonObject(), "anchor");
        }
        // Up to 512 raw chars are accepted, then cleaned down to MAX_TITLE.
        return new Packed(pkg, cleanTitle(str(o, "title", 512)), location, anchor);
    }

    /** Parse the metadata of a download: code/live/revision/shift/title/author — no package. */
    public static LiveMeta liveMeta(com.google.gson.JsonObject o, String expected) throws ProtocolException {
        // Exact string equality, so the expected code must already be canonical, for example from
        // canonicalCode.
        String code = code(o);
        // As in fetchedShare: the reply must be for the code that was asked for.
        if (!code.equals(expected)) throw new ProtocolException("the service answered another code");
        boolean live = optBool(o, "live");
        // An absent revision defaults to 1; a present one must be an integer of at least 1.
        int revision = o.has("revision") ? intIn(o.get("revision"), "revision", 1, Integer.MAX_VALUE) : 1;
        BlockPos shift = null;
        com.google.gson.JsonElement s = o.get("shift");
        // The shift only counts for a live share; an absent or non-object shift means none.
        if (live && s != null && s.isJsonObject()) {
            // The shift must pass both pos() ranges and inShift.
            shift = pos(s.getAsJsonObject(), "shift");
            if (!inShift(shift)) throw new ProtocolException("shift is out of range");
        }
        // The author object is required, but a bad name gives null rather than an error.
        com.google.gson.JsonObject author = obj(o, "author");
        String name = str(author, "name", 64);
        return new LiveMeta(code, live, revision, shift,
                cleanTitle(str(o, "title", 512)), MC_NAME.matcher(name).matches() ? name : null);
    }

    /**
     * The {@code mc}/{@code converted} of a converted download, or null when {@code mc}
     * is absent or not a version string.
     */
    public static @org.jspecify.annotations.Nullable VersionNote versionNote(com.google.gson.JsonObject o) {
        // This never throws; any unexpected shape gives null.
        if (!(o.get("mc") instanceof com.google.gson.JsonPrimitive p && p.isString())
                || !HostedShares.MC.matcher(p.getAsString()).matches()) {
            return null;
        }
        // Only a JSON boolean true counts; a string "true" reads as not converted.
        boolean converted = o.get("converted") instanceof com.google.gson.JsonPrimitive c
                && c.isBoolean() && c.getAsBoolean();
        // Replaced entries are only counted when converted, and the count is capped at 9999; their
        // contents are not read.
        int types = converted && o.get("replaced") instanceof com.google.gson.JsonArray a
                ? Math.min(a.size(), 9999) : 0;
        return new VersionNote(p.getAsString(), converted, types);
    }

    /** Parse a live revision's answer: code, live, revision, title, author. */
    public static RevisionInfo parseRevision(com.google.gson.JsonObject o, String expected) throws ProtocolException {
        String code = code(o);
        if (!code.equals(expected)) throw new ProtocolException("the service answered another code");
        com.google.gson.JsonObject author = obj(o, "author");
        String name = str(author, "name", 64);
        // Unlike liveMeta, live and revision are both required here.
        return new RevisionInfo(code, bool(o, "live"), intIn(o.get("revision"), "revision", 1, Integer.MAX_VALUE),
                cleanTitle(str(o, "title", 512)), MC_NAME.matcher(name).matches() ? name : null);
    }

    /** Parse the reply to an open: code, build id and origin. */
    public static Opened parseOpened(com.google.gson.JsonObject o) throws ProtocolException {
        // The origin uses pos(), whose y range of ±4096 is wider than parseLocation's ±2048.
        return new Opened(code(o), buildId(o), pos(obj(o, "origin"), "origin"));
    }

    public static Updated parseUpdated(com.google.gson.JsonObject o) throws ProtocolException {
        return new Updated(code(o), buildId(o), intIn(o.get("revision"), "revision", 1, Integer.MAX_VALUE));
    }

    /** A build id must be non-blank and already clean. */
    private static String buildId(com.google.gson.JsonObject o) throws ProtocolException {
        String id = str(o, "build_id", 64);
        // The id must come through SafeText.clean unchanged; anything cleaning would alter is
        // rejected, not stripped.
        if (id.isBlank() || !SafeText.clean(id, 64).equals(id)) throw new ProtocolException("invalid build id");
        return id;
    }

    private static BlockPos pos(com.google.gson.JsonObject p, String what) throws ProtocolException {
        // x and z are capped at ±30,000,000; y is capped at ±MAX_SHIFT (4096).
        return new BlockPos(
                intIn(p.get("x"), what + ".x", -30_000_000, 30_000_000),
                intIn(p.get("y"), what + ".y", -MAX_SHIFT, MAX_SHIFT),
                intIn(p.get("z"), what + ".z", -30_000_000, 30_000_000));
    }

    /** A flag that may be absent (= false), a boolean else. */
    private static boolean optBool(com.google.gson.JsonObject o, String key) throws ProtocolException {
        com.google.gson.JsonElement e = o.get(key);
        // An explicit JSON null counts as absent; a non-boolean such as 1 or "yes" throws.
        if (e == null || e.isJsonNull()) return false;
        if (!(e instanceof com.google.gson.JsonPrimitive p) || !p.isBoolean())
            throw new ProtocolException("'" + key + "' must be a boolean");
        return p.getAsBoolean();
    }

    /**
     * Check the service's detail answer and copy only the known fields into a fresh
     * object; anything else the answer carries is left behind.
     */
    public static com.google.gson.JsonObject fetchedShare(com.google.gson.JsonObject o, String expected) throws ProtocolException {
        String code = code(o);
        // The body must answer the code this consumer asked for — otherwise the
        // service could have that consumer placing a share of its own choosing.
        if (!code.equals(expected)) throw new ProtocolException("the service answered another code");
        // A fresh object is built so only the fields copied below reach the caller.
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        out.addProperty("code", code);
        out.addProperty("title", cleanTitle(str(o, "title", 512)));
        com.google.gson.JsonObject author = obj(o, "author");
        com.google.gson.JsonObject a = new com.google.gson.JsonObject();
        String name = str(author, "name", 64);
        // A bad name becomes "" here, not null, so the author object always has a name.
        a.addProperty("name", MC_NAME.matcher(name).matches() ? name : "");
        a.addProperty("verified", bool(author, "verified"));
        out.add("author", a);
        String pkg = str(o, "package", MAX_PACKAGE_CHARS);
        if (pkg.isEmpty()) throw new ProtocolException("empty package");
        out.addProperty("package", pkg);
        // Called only to validate the time; the original string is stored below, not a reformatted
        // one.
        instant(o, "expires_at");
        out.addProperty("expires_at", str(o, "expires_at", 40));
        out.addProperty("has_location", bool(o, "has_location"));
        // live and revision are always written, defaulting to false and 1.
        out.addProperty("live", optBool(o, "live"));
        out.addProperty("revision", o.has("revision") ? intIn(o.get("revision"), "revision", 1, Integer.MAX_VALUE) : 1);
        com.google.gson.JsonElement loc = o.get("location");
        // The location is optional here and a non-object is skipped, but an object must be valid.
        // No server_hash is copied.
        if (loc != null && loc.isJsonObject()) out.add("location", locationJson(parseLocation(loc.getAsJsonObject())));
        return out;
    }

    /** Parse the answer to an upload. */
    public static Created parseCreated(com.google.gson.JsonObject o) throws ProtocolException {
        String code = code(o);
        // The display form is computed locally from the code, not read from the reply.
        return new Created(code, ShareCodes.display(code), url(o), instant(o, "expires_at"),
                cleanTitle(str(o, "title", 512)), optBool(o, "live"));
    }

    /** Parse the preview answer. */
    public static PreviewInfo parsePreview(com.google.gson.JsonObject o) throws ProtocolException {
        String code = code(o);
        com.google.gson.JsonObject author = obj(o, "author");
        String name = str(author, "name", 64);
        com.google.gson.JsonArray size = arr(o, "size");
        // Exactly three numbers are required, one per axis.
        if (size.size() != 3) throw new ProtocolException("size needs three numbers");
        int[] s = new int[3];
        // Each side must be from 1 to MAX_SIDE.
        for (int i = 0; i < 3; i++) s[i] = intIn(size.get(i), "size", 1, MAX_SIDE);
        com.google.gson.JsonObject flags = obj(o, "flags");
        // has_location is a required boolean.
        boolean hasLocation = bool(o, "has_location");
        Location location = null;
        com.google.gson.JsonElement loc = o.get("location");
        // The location is optional; when present it must be a valid object.
        if (loc != null && !loc.isJsonNull()) {
            if (!loc.isJsonObject()) throw new ProtocolException("location must be an object");
            location = parseLocation(loc.getAsJsonObject());
        }
        // The blocks bound is 4096³ = 68,719,476,736, which needs a long; the (long) cast comes
        // before the multiplications to avoid int overflow. hasLocation is true if either the flag
        // or an object is present.
        return new PreviewInfo(code, ShareCodes.display(code), cleanTitle(str(o, "title", 512)),
                MC_NAME.matcher(name).matches() ? name : null, bool(author, "verified"),
                s[0], s[1], s[2],
                longIn(o.get("blocks"), "blocks", 0, MAX_SIDE * (long) MAX_SIDE * MAX_SIDE),
                intIn(flags.get("tnt"), "flags.tnt", 0, Integer.MAX_VALUE),
                intIn(flags.get("lava"), "flags.lava", 0, Integer.MAX_VALUE),
                intIn(flags.get("fire"), "flags.fire", 0, Integer.MAX_VALUE),
                hasLocation || location != null, location, instant(o, "expires_at"));
    }

    /** Parse the listing: at most MAX_LIST items, each canonical code, clean title, ISO times. */
    public static ListInfo parseList(com.google.gson.JsonObject o) throws ProtocolException {
        com.google.gson.JsonArray a = arr(o, "items");
        // The size is checked before any item is parsed, so 101 items reject the whole list.
        if (a.size() > MAX_LIST) throw new ProtocolException("too many shares in the list");
        java.util.List<ListItem> items = new java.util.ArrayList<>(a.size());
        for (com.google.gson.JsonElement e : a) {
            // One bad item fails the whole listing.
            if (!e.isJsonObject()) throw new ProtocolException("list item must be an object");
            com.google.gson.JsonObject it = e.getAsJsonObject();
            String code = code(it);
            items.add(new ListItem(code, ShareCodes.display(code), cleanTitle(str(it, "title", 512)),
                    instant(it, "created_at"), instant(it, "expires_at"),
                    intIn(it.get("opens"), "opens", 0, Integer.MAX_VALUE), optBool(it, "live")));
        }
        // copyOf makes the returned list unmodifiable.
        return new ListInfo(java.util.List.copyOf(items));
    }

    // ---- Titles ---------------------------------------------------------------

    /** Strip the title's section-sign formats and bound it; {@link #UNTITLED} when empty. */
    public static String cleanTitle(@org.jspecify.annotations.Nullable String title) {
        // Section codes are removed before bounding, so the 40-char limit counts visible text.
        // "§.?" removes the sign and one following char, or a lone trailing sign.
        String t = SafeText.clean(title == null ? null : SECTION_CODE.matcher(title).replaceAll(""), MAX_TITLE);
        return t.isEmpty() ? UNTITLED : t;
    }

    /** A Minecraft section sign with the format char after it — a colour/format code. */
    private static final java.util.regex.Pattern SECTION_CODE =
            java.util.regex.Pattern.compile("§.?");

    // ---- Shared validation ----------------------------------------------------

    static Location parseLocation(com.google.gson.JsonObject l) throws ProtocolException {
        // Up to MAX_DIMENSION chars, then the namespace:path shape.
        String dim = str(l, "dimension", MAX_DIMENSION);
        if (!DIMENSION.matcher(dim).matches()) throw new ProtocolException("invalid dimension");
        com.google.gson.JsonObject origin = obj(l, "origin");
        // Origin y is held to ±2048 here, narrower than pos().
        BlockPos pos = new BlockPos(
                intIn(origin.get("x"), "origin.x", -30_000_000, 30_000_000),
                intIn(origin.get("y"), "origin.y", -2048, 2048),
                intIn(origin.get("z"), "origin.z", -30_000_000, 30_000_000));
        String rotation = str(l, "rotation", 16);
        String mirror = str(l, "mirror", 16);
        if (!ROTATIONS.contains(rotation) || !MIRRORS.contains(mirror))
            throw new ProtocolException("invalid rotation or mirror");
        return new Location(dim, pos, rotation, mirror);
    }

    private static com.google.gson.JsonObject locationJson(Location l) {
        // The writing side repeats the rotation and mirror check, throwing
        // IllegalArgumentException rather than ProtocolException.
        if (!ROTATIONS.contains(l.rotation()) || !MIRRORS.contains(l.mirror()))
            throw new IllegalArgumentException("invalid rotation or mirror");
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("dimension", requireDimension(l.dimension()));
        o.add("origin", xyz(l.origin()));
        o.addProperty("rotation", l.rotation());
        o.addProperty("mirror", l.mirror());
        return o;
    }

    private static com.google.gson.JsonObject xyz(BlockPos p) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("x", p.getX());
        o.addProperty("y", p.getY());
        o.addProperty("z", p.getZ());
        return o;
    }

    // ---- Primitives -----------------------------------------------------------

    private static String requireCode(String input) {
        // A null from normalize means the input is not a share code.
        String c = ShareCodes.normalize(input);
        if (c == null) throw new IllegalArgumentException("not a share code");
        return c;
    }

    private static String requireDimension(String d) {
        if (d == null || d.length() > MAX_DIMENSION || !DIMENSION.matcher(d).matches())
            throw new IllegalArgumentException("invalid dimension");
        return d;
    }

    private static com.google.gson.JsonObject frame(String type) {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("type", type);
        return o;
    }

    private static String code(com.google.gson.JsonObject o) throws ProtocolException {
        // A reply code must already be canonical and at most 12 chars; replies are not normalized,
        // unlike requireCode.
        String c = str(o, "code", 12);
        if (!ShareCodes.isCanonical(c)) throw new ProtocolException("invalid share code");
        return c;
    }

    /** The share URL: http or https, path-clean and bounded. */
    private static String url(com.google.gson.JsonObject o) throws ProtocolException {
        String u = str(o, "url", MAX_URL);
        if ((!u.startsWith("https://") && !u.startsWith("http://"))
                || !dk.solmevia.tools.SafeText.cleanPath(u, MAX_URL).equals(u))
            throw new ProtocolException("invalid url");
        return u;
    }

    private static String str(com.google.gson.JsonObject o, String key, int max) throws ProtocolException {
        com.google.gson.JsonElement e = o.get(key);
        // Absent, null, number or object all give the same error; numbers are not converted to
        // strings.
        if (!(e instanceof com.google.gson.JsonPrimitive p) || !p.isString())
            throw new ProtocolException("missing string '" + key + "'");
        String s = p.getAsString();
        // Length is counted in UTF-16 chars.
        if (s.length() > max) throw new ProtocolException("'" + key + "' is too long");
        return s;
    }

    private static boolean bool(com.google.gson.JsonObject o, String key) throws ProtocolException {
        com.google.gson.JsonElement e = o.get(key);
        // A string "true" or a number is rejected, not coerced.
        if (!(e instanceof com.google.gson.JsonPrimitive p) || !p.isBoolean())
            throw new ProtocolException("missing boolean '" + key + "'");
        return p.getAsBoolean();
    }

    private static com.google.gson.JsonObject obj(com.google.gson.JsonObject o, String key) throws ProtocolException {
        com.google.gson.JsonElement e = o.get(key);
        if (e == null || !e.isJsonObject()) throw new ProtocolException("missing object '" + key + "'");
        return e.getAsJsonObject();
    }

    private static com.google.gson.JsonArray arr(com.google.gson.JsonObject o, String key) throws ProtocolException {
        com.google.gson.JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) throw new ProtocolException("missing array '" + key + "'");
        return e.getAsJsonArray();
    }

    private static long longIn(com.google.gson.@org.jspecify.annotations.Nullable JsonElement e, String what, long min, long max) throws ProtocolException {
        // Gson numbers are read as doubles before the range check.
        if (!(e instanceof com.google.gson.JsonPrimitive p) || !p.isNumber())
            throw new ProtocolException("'" + what + "' must be a number");
        double d = p.getAsDouble();
        // Fractions such as 2.5 are rejected. Bounds are inclusive.
        if (d != Math.rint(d) || d < min || d > max)
            throw new ProtocolException("'" + what + "' is out of range");
        // The cast is exact: the largest bound used, 68,719,476,736, is well below 2^53, so the
        // double holds the integer exactly.
        return (long) d;
    }

    private static int intIn(com.google.gson.@org.jspecify.annotations.Nullable JsonElement e, String what, int min, int max) throws ProtocolException {
        // The int bounds keep the narrowing cast exact.
        return (int) longIn(e, what, min, max);
    }

    private static java.time.Instant instant(com.google.gson.JsonObject o, String key) throws ProtocolException {
        String s = str(o, key, 40);
        try {
            // An explicit offset such as Z or +02:00 is required; a local time without one is
            // rejected.
            return java.time.OffsetDateTime.parse(s).toInstant();
        } catch (java.time.format.DateTimeParseException e) {
            throw new ProtocolException("'" + key + "' is not an ISO-8601 time");
        }
    }
}
