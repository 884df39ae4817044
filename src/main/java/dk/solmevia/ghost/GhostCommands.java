package dk.solmevia.ghost;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.compat.Levels;
import dk.solmevia.i18n.Tr;
import dk.solmevia.limits.ModLimits;
import dk.solmevia.litematica.BackendSchematicGuard;
import dk.solmevia.litematica.GhostHandle;
import dk.solmevia.tools.ToolRegistry;
import dk.solmevia.world.AreaBounds;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

/**
 * Commands and the {@code update_ghost} tool for the {@link GhostManager}.
 */
public final class GhostCommands {
    /** Tool: adds a new build version from a {@code .litematic} file given as {@code litematic_base64} (base64 of gzip data). */
    public static final String TOOL_UPDATE_GHOST = "update_ghost";

    /** Visible build name ({@code name} argument) capped in code points. */
    static final int MAX_NAME_LENGTH = 64;
    /** Default name when the request supplies nothing useful. */
    static final String DEFAULT_NAME = "Build";
    /** Marker in front of the build version shown now. */
    static final String CURRENT_MARK = "\u25B6 ";

    /** Ceiling for the accepted Litematica input bytes, resolved per call from the current limits. */
    static long maxLitematicBytes() { return ModLimits.current().litematicBytes(); }

    /** Description when the Litematica dependency is not available. */
    public static final Tr NO_LITEMATICA = Tr.of("architect.ghost.no_litematica");
    /** Description when the installed Litematica is not compatible. */
    public static final Tr LITEMATICA_INCOMPATIBLE = Tr.of("architect.ghost.litematica_incompatible");

    /** Bound for a ghost origin's horizontal coordinates. */
    static final int MAX_HORIZONTAL = 30_000_000;

    /** Error key for too many builds; such errors are also passed to the player notice. */
    static final String TOO_MANY = "architect.ghost.too_many";
    /** Hint to the player; silent by default. */
    private static java.util.function.Consumer<Tr> playerNotice = t -> {};
    public static void setPlayerNotice(java.util.function.Consumer<Tr> notice) { playerNotice = notice; }

    /** The world's Y range; an origin outside it is rejected. */
    public record HeightRange(int minY, int maxY) {}

    /** Called after a new version is created; its result is merged into the tool reply. */
    public interface NewVersionHook { CompletableFuture<JsonObject> afterNewVersion(GhostManager g, GhostManager.Version v); }

    private interface GhostAction { void run(GhostManager g); }

    private GhostCommands() {}

    /**
     * Without a description for a missing manager, the Litematica-missing hint is used.
     */
    public static void register(SlashCommands commands, ToolRegistry tools, Supplier<@Nullable GhostManager> ghosts) {
        register(commands, tools, ghosts, NO_LITEMATICA);
    }

    /** Like {@link #register(SlashCommands, ToolRegistry, Supplier)}, but with a specific description when there is no ghost manager. */
    public static void register(SlashCommands commands, ToolRegistry tools,
                                Supplier<@Nullable GhostManager> ghosts, Tr unavailable) {
        // With no hook supplier, update_ghost replies with the upload result alone.
        register(commands, tools, ghosts, unavailable, () -> null);
    }

    /** Full variant: registers {@code /undo}, {@code /redo}, {@code /versions}, {@code /ghost}, {@code /new} and the {@code update_ghost} tool, which runs the hook after each new version. */
    public static void register(SlashCommands commands, ToolRegistry tools,
                                Supplier<@Nullable GhostManager> ghosts, Tr unavailable,
                                Supplier<@Nullable NewVersionHook> hook) {
        // Each slash command reads the manager again on every call, so a manager that appears or
        // goes away later is picked up.
        commands.register("undo", (ctx, args) -> withGhosts(ctx, ghosts, unavailable, g -> {
            undo(ctx, g);
        }));
        commands.register("redo", (ctx, args) -> withGhosts(ctx, ghosts, unavailable, g -> {
            redo(ctx, g);
        }));
        commands.register("versions", (ctx, args) -> withGhosts(ctx, ghosts, unavailable, g -> {
            listVersions(ctx, g);
        }));
        commands.register("ghost", (ctx, args) -> withGhosts(ctx, ghosts, unavailable, g -> {
            ghost(ctx, g, args);
        }), SlashCommands.ArgSpec.choices(java.util.List.of("show", "hide")));
        // /new: ends the current version cycle so the next update_ghost starts a fresh build.
        // Wraps any previously registered /new handler so it still runs first.
        SlashCommands.Handler previousNew = commands.handler("new");
        // previousNew is read once, at registration time; a /new handler registered after this one
        // replaces this one.
        commands.register("new", (ctx, args) -> {
            if (previousNew != null) previousNew.run(ctx, args);
            GhostManager g = ghosts.get();
            // With no manager, /new only runs the earlier handler; no build cycle is reset.
            if (g != null) g.startNewBuild();
        });

        tools.registerAsync(TOOL_UPDATE_GHOST, argsJson -> {
            GhostManager g = ghosts.get();
            // Thrown on the calling thread, so the tool fails before any argument is read.
            if (g == null) throw new GhostException(unavailable);
            JsonObject result;
            try {
                // The height range is looked up on every call, so a dimension change between
                // uploads is respected; requireSafe sees the decoded bytes before any version
                // exists.
                result = updateGhost(g, argsJson, currentHeightRange(), BackendSchematicGuard::requireSafe);
            } catch (GhostException e) {
                // Only the too-many-builds error also reaches the player; every GhostException is
                // still rethrown to the tool caller.
                if (TOO_MANY.equals(e.text().key())) playerNotice.accept(e.text());
                throw e;
            }
            // The hook supplier is read after the version exists, so a hook installed later still
            // applies.
            return withHook(g, result, hook.get());
        });
    }

    /**
     * Runs the hook for the current version, if any, and adds its fields to the same reply.
     */
    static CompletableFuture<JsonElement> withHook(GhostManager g, JsonObject result,
                                                   @Nullable NewVersionHook hook) {
        // The hook receives the version current after the upload, not necessarily the returned
        // one.
        Optional<GhostManager.Version> v = g.currentVersion();
        if (hook == null || v.isEmpty()) {
            // With no hook or no current version, the reply is already complete.
            return CompletableFuture.completedFuture(result);
        }
        return hook.afterNewVersion(g, v.get()).<JsonElement>handle((extra, err) -> {
            // A failing hook is ignored; the upload result is returned as is.
            if (extra != null) extra.entrySet().forEach(e -> result.add(e.getKey(), e.getValue()));
            // Hook fields are added to the same object, so a hook key that matches an upload key
            // replaces its value.
            return result;
        });
    }

    /** Resolves the world's Y range via the client level, or {@code null} if there is no world. */
    private static @Nullable HeightRange currentHeightRange() {
        Minecraft mc = Minecraft.getInstance();
        // Outside a world (or before the client exists) this yields null, and parseOrigin then
        // skips the vertical check.
        ClientLevel level = mc == null ? null : mc.level;
        return level == null ? null : new HeightRange(Levels.minY(level), Levels.maxY(level));
    }

    /** Runs a ghost action: the unavailable hint when there is no manager, {@link GhostException} as a chat message. */
    private static void withGhosts(CommandContext ctx, Supplier<@Nullable GhostManager> ghosts, Tr unavailable,
                                   GhostAction action) {
        GhostManager g = ghosts.get();
        if (g == null) {
            // The unavailable text is shown as a chat message, not thrown, so slash commands never
            // fail for lack of Litematica.
            ctx.showSystemMessage(unavailable);
            return;
        }
        try {
            action.run(g);
        } catch (GhostException e) {
            // Only GhostException becomes a chat message; any other exception propagates to the
            // command dispatcher.
            ctx.showSystemMessage(e.text());
        }
    }

    /** {@code /ghost} — status, or show/hide the ghost. */
    static void ghost(CommandContext ctx, GhostManager g, String args) {
        String sub = args.strip().toLowerCase(Locale.ROOT);
        // Checked before the argument, so even an invalid argument reports that there is no ghost.
        if (g.liveGhost() == null) {
            ctx.showSystemMessage(Tr.of("architect.ghost.none"));
            return;
        }
        if (sub.isEmpty()) {
            ctx.showSystemMessage(Tr.of(g.isShown()
                    ? "architect.ghost.status.shown" : "architect.ghost.status.hidden"));
            return;
        }
        // Arguments are lower-cased first, so "SHOW" and " Hide " are accepted.
        if (!sub.equals("show") && !sub.equals("hide")) {
            ctx.showSystemMessage(Tr.of("architect.ghost.usage"));
            return;
        }
        boolean show = sub.equals("show");
        g.setShown(show);
        ctx.showSystemMessage(Tr.of(show
                ? "architect.ghost.turned.shown" : "architect.ghost.turned.hidden"));
    }

    static void undo(CommandContext ctx, GhostManager g) {
        // Captured before undo() so the reply can give the total count and the first number.
        List<GhostManager.Version> all = g.versions();
        if (all.isEmpty()) {
            ctx.showSystemMessage(Tr.of("architect.undo.no_build"));
            return;
        }
        // An empty result means the first version is already current; the reply then names that
        // first version.
        Optional<GhostManager.Version> v = g.undo();
        if (v.isEmpty()) ctx.showSystemMessage(BuildsCommand.named(g,
                Tr.of("architect.undo.at_first", all.get(0).number())));
        else ctx.showSystemMessage(BuildsCommand.named(g, Tr.of("architect.undo.done",
                v.get().number(), all.size())));
    }

    static void redo(CommandContext ctx, GhostManager g) {
        // Captured before redo() so the reply can name the last version and the total count.
        List<GhostManager.Version> all = g.versions();
        if (all.isEmpty()) {
            ctx.showSystemMessage(Tr.of("architect.redo.no_build"));
            return;
        }
        // An empty result means the last version is already current.
        Optional<GhostManager.Version> v = g.redo();
        if (v.isEmpty()) ctx.showSystemMessage(BuildsCommand.named(g,
                Tr.of("architect.redo.at_last", all.get(all.size() - 1).number())));
        else ctx.showSystemMessage(BuildsCommand.named(g, Tr.of("architect.redo.done",
                v.get().number(), all.size())));
    }

    static void listVersions(CommandContext ctx, GhostManager g) {
        List<GhostManager.Version> all = g.versions();
        if (all.isEmpty()) {
            ctx.showSystemMessage(Tr.of("architect.versions.none"));
            return;
        }
        // -1 marks "no current version"; version numbers are expected to be non-negative, so no
        // line gets the marker then.
        int shown = g.currentVersion().map(GhostManager.Version::number).orElse(-1);
        List<Tr> lines = new ArrayList<>();
        // The title explains the marker only when some line carries it.
        lines.add(shown >= 0
                ? Tr.of("architect.versions.title_marked", CURRENT_MARK.strip())
                : Tr.of("architect.versions.title"));
        for (GhostManager.Version v : all) {
            Vec3i s = v.size();
            BlockPos o = v.origin();
            // Example line data: "▶ v3", "Tower", "5×7×9", "100 64 -20".
            lines.add(Tr.of("architect.versions.line",
                    (v.number() == shown ? CURRENT_MARK : "") + "v" + v.number(),
                    v.name(),
                    s.getX() + "×" + s.getY() + "×" + s.getZ(),
                    o.getX() + " " + o.getY() + " " + o.getZ()));
        }
        ctx.showSystemMessage(BuildsCommand.named(g, Tr.lines(lines)));
    }

    /**
     * {@code update_ghost} tool: parses the arguments and {@code litematic_base64} and creates a new
     * version. Returns a compact success JSON or throws {@link IllegalArgumentException} on bad arguments.
     */
    static JsonObject updateGhost(GhostManager g, JsonObject args) {
        // No height range: only the horizontal bound is enforced on origin.
        return updateGhost(g, args, null);
    }

    static JsonObject updateGhost(GhostManager g, JsonObject args, @Nullable HeightRange heights) {
        // A no-op vet accepts any gzip-framed bytes.
        return updateGhost(g, args, heights, data -> {});
    }

    /**
     * {@code update_ghost} with a pre-parse check: {@code vet} sees the decoded gzip bytes before
     * the new version is created and may reject them by throwing.
     */
    static JsonObject updateGhost(GhostManager g, JsonObject args,
                                  @Nullable HeightRange heights, java.util.function.Consumer<byte[]> vet) {
        if (!args.has("litematic_base64") || !args.get("litematic_base64").isJsonPrimitive()) {
            throw new IllegalArgumentException("litematic_base64 is missing");
        }
        String b64 = args.get("litematic_base64").getAsString();
        // Cheap envelope bound before decoding: base64 expands 3:4, plus a little for padding.
        if (b64.length() > (maxLitematicBytes() / 3 + 1) * 4 + 1024) {
            throw new IllegalArgumentException("litematic is too large");
        }
        byte[] data;
        try {
            // The basic decoder is used, so line breaks or URL-safe characters make the input
            // invalid.
            data = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("litematic_base64 is not valid base64");
        }
        // The decoded length is the real limit; the string check above only avoids decoding huge
        // input.
        if (data.length > maxLitematicBytes()) {
            throw new IllegalArgumentException("litematic is too large");
        }
        // Gzip magic check: a .litematic file is gzip-compressed.
        if (data.length < 2 || (data[0] & 0xFF) != 0x1F || (data[1] & 0xFF) != 0x8B) {
            throw new IllegalArgumentException("litematic_base64 is not a .litematic file (expected gzip)");
        }
        // The vet runs after the size and gzip checks but before any other argument is parsed, so
        // its rejection wins over argument errors.
        vet.accept(data);

        BlockPos origin = parseOrigin(args.get("origin"), heights);
        String name = sanitizeName(args.has("name") && args.get("name").isJsonPrimitive()
                ? args.get("name").getAsString() : null);
        AreaBounds approvedArea = parseApprovedArea(args.get("approved_area"));
        // keep_base64 is preferred; passthrough_base64 is read when it is absent.
        byte[] kept = args.has("keep_base64")
                ? parseKept(args.get("keep_base64"), "keep_base64")
                : parseKept(args.get("passthrough_base64"), "passthrough_base64");
        // Parsed before newVersion so a malformed target leaves the manager untouched.
        GhostManager.Target target = parseTarget(args);
        boolean exact = parseOriginExact(args.get("origin_exact"));
        String reply = idString(args.get("reply"), "reply must be a message id string");

        // Every argument has been validated at this point; newVersion is the only step that
        // changes the manager.
        GhostManager.Version v = g.newVersion(data, origin, name, approvedArea, kept, target, exact, reply);
        GhostHandle live = g.liveGhost();
        // Rotation and mirror come from the live ghost after the new version is created; without
        // one both count as NONE.
        Rotation rotation = live == null ? Rotation.NONE : live.rotation();
        Mirror mirror = live == null ? Mirror.NONE : live.mirror();
        JsonObject out = new JsonObject();
        String buildId = g.buildId();
        if (buildId != null) out.addProperty("build_id", buildId);
        String buildKey = g.buildKey();
        if (buildKey != null) out.addProperty("build_key", buildKey);
        out.addProperty("version", v.number());
        if (g.replacedDraft()) out.addProperty("replaced_draft", true);
        if (g.buildId() != null) out.addProperty("build_id", g.buildId());
        out.add("origin", xyz(v.origin()));
        // Lets the caller compare the requested origin with the one actually used.
        out.add("requested_origin", xyz(origin));
        // True when the used origin differs from the requested one, or a rotation or mirror from
        // the live ghost was carried over.
        out.addProperty("placement_kept", !v.origin().equals(origin)
                || rotation != Rotation.NONE || mirror != Mirror.NONE);
        out.addProperty("rotation", rotationName(rotation));
        out.addProperty("mirror", mirrorName(mirror));
        out.add("size", xyz(v.size()));
        out.addProperty("rendering_enabled", g.renderingEnabled());
        if (v.approvedArea() != null) {
            JsonObject area = v.approvedArea().toJson();
            area.remove("size");    // appears directly above
            out.add("approved_area", area);
        }
        return out;
    }

    /** {@code origin_exact}: omitted/null = false; otherwise must be a boolean. */
    static boolean parseOriginExact(@Nullable JsonElement e) {
        // An explicit JSON null counts as omitted.
        if (e == null || e.isJsonNull()) return false;
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("origin_exact must be true or false");
        }
        return e.getAsBoolean();
    }

    /**
     * Reads {@code build_key} plus either {@code new_build=true} or the optional {@code build_id}.
     *
     * @throws IllegalArgumentException If a field has the wrong shape.
     */
    static GhostManager.Target parseTarget(JsonObject args) {
        String key = idString(args.get("build_key"), "build_key must be a key string");
        JsonElement nb = args.get("new_build");
        // A null new_build is the same as absent; false falls through to build_id.
        if (nb != null && !nb.isJsonNull()) {
            if (!nb.isJsonPrimitive() || !nb.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("new_build must be true or false");
            }
            // With new_build=true any build_id is ignored and not validated.
            if (nb.getAsBoolean()) return new GhostManager.Target(null, true, key);
        }
        String id = idString(args.get("build_id"), "build_id must be a build id string");
        return new GhostManager.Target(id, false, key);
    }

    /** Reads an optional compact identifier. Shape errors are bad tool arguments, not ignored input. */
    private static @Nullable String idString(@Nullable JsonElement e, String error) {
        if (e == null || e.isJsonNull()) return null;
        // Blank strings and strings longer than 64 UTF-16 chars are rejected rather than dropped.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()
                || e.getAsString().isBlank() || e.getAsString().length() > MAX_BUILD_ID_LENGTH) {
            throw new IllegalArgumentException(error);
        }
        return e.getAsString();
    }

    /** Maximum accepted identifier length. */
    static final int MAX_BUILD_ID_LENGTH = 64;

    /**
     * Parses an optional base64 field with the same size bound as {@code litematic_base64}, or
     * {@code null} when absent.
     */
    static byte @Nullable [] parseKept(@Nullable JsonElement e, String field) {
        if (e == null || e.isJsonNull()) return null;
        // The same character envelope as litematic_base64 applies; the decoded length is not
        // rechecked.
        if (!e.isJsonPrimitive() || e.getAsString().length() > (maxLitematicBytes() / 3 + 1) * 4 + 1024) {
            throw new IllegalArgumentException(field + " must be a base64 string no larger than the litematic limit");
        }
        try {
            return Base64.getDecoder().decode(e.getAsString());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(field + " is not valid base64");
        }
    }

    /** Parses the approved-area argument ({@code {min:{x,y,z}, max:{x,y,z}}}), or {@code null} when absent. */
    static @Nullable AreaBounds parseApprovedArea(@Nullable JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (!e.isJsonObject()) {
            throw new IllegalArgumentException("approved_area must be {min:{x,y,z}, max:{x,y,z}}");
        }
        AreaBounds area;
        try {
            area = AreaBounds.fromArgs(e.getAsJsonObject());
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("approved_area: " + ex.getMessage());
        }
        // A null from fromArgs is treated as the wrong shape, not as an absent area.
        if (area == null) {
            throw new IllegalArgumentException("approved_area must be {min:{x,y,z}, max:{x,y,z}}");
        }
        return area;
    }

    /** Compact rotation name for the tool reply. */
    static String rotationName(Rotation r) {
        // No default branch, so the switch must list every constant.
        return switch (r) {
            case NONE -> "none";
            case CLOCKWISE_90 -> "cw_90";
            case CLOCKWISE_180 -> "cw_180";
            case COUNTERCLOCKWISE_90 -> "ccw_90";
        };
    }

    /** Compact mirror name for the tool reply. */
    static String mirrorName(Mirror m) {
        return switch (m) {
            case NONE -> "none";
            case LEFT_RIGHT -> "left_right";
            case FRONT_BACK -> "front_back";
        };
    }

    /**
     * Parses the {@code origin} argument {@code {x,y,z}}; enforces integer coordinates and the
     * horizontal bound {@link #MAX_HORIZONTAL} always, and the vertical build height when
     * {@code heights} is known.
     *
     * @throws IllegalArgumentException If it is missing, not an object, or has missing/non-integer/out-of-range coordinates.
     */
    static BlockPos parseOrigin(@Nullable JsonElement el, @Nullable HeightRange heights) {
        if (el == null || !el.isJsonObject()) {
            throw new IllegalArgumentException("origin must be an object {\"x\":int,\"y\":int,\"z\":int}");
        }
        JsonObject o = el.getAsJsonObject();
        int x = coordinate(o, "x");
        int y = coordinate(o, "y");
        int z = coordinate(o, "z");
        // The bound is inclusive: ±30,000,000 is accepted.
        if (Math.abs((long) x) > MAX_HORIZONTAL || Math.abs((long) z) > MAX_HORIZONTAL) {
            throw new IllegalArgumentException(
                    "origin x and z must be between -" + MAX_HORIZONTAL + " and " + MAX_HORIZONTAL
                            + " (got x=" + x + ", z=" + z + ")");
        }
        // Both ends are inclusive; with no known range every int y is accepted.
        if (heights != null && (y < heights.minY() || y > heights.maxY())) {
            throw new IllegalArgumentException("origin.y=" + y + " is outside the world's build height ("
                    + heights.minY() + " to " + heights.maxY() + ")");
        }
        return new BlockPos(x, y, z);
    }

    /**
     * Reads one coordinate as an integer: rejects missing/non-numeric values and numbers with a
     * fractional part or outside the int range, with a message saying which.
     */
    private static int coordinate(JsonObject o, String axis) {
        JsonElement v = o.get(axis);
        if (v == null || v.isJsonNull()) {
            throw new IllegalArgumentException("origin." + axis + " is missing (origin must be {x,y,z} integers)");
        }
        // Numeric strings such as "64" are rejected; only JSON numbers pass.
        if (!v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("origin." + axis + " must be a JSON number (integer), not " + v);
        }
        java.math.BigDecimal d;
        try {
            d = v.getAsBigDecimal();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("origin." + axis + " is not a valid number: " + v);
        }
        try {
            // A zero fraction is accepted: 64.0 and 6.4e1 both give 64; 1.5 and 3e10 are rejected.
            return d.intValueExact();
        } catch (ArithmeticException e) {
            // A non-zero fractional part gets its own message; otherwise the value is out of range.
            boolean fraction = d.signum() != 0 && d.stripTrailingZeros().scale() > 0;
            throw new IllegalArgumentException("origin." + axis
                    + (fraction ? " must be an integer without decimals"
                                : " must be an integer within -" + MAX_HORIZONTAL + " to " + MAX_HORIZONTAL)
                    + " (got " + v + ")");
        }
    }

    /** Makes a supplied build name safe to store and show: no control characters, trimmed, and bounded by code points. */
    static String sanitizeName(@Nullable String raw) {
        // A missing name falls back to "Build"; an empty or control-only one does too, below.
        if (raw == null) return DEFAULT_NAME;
        String s = raw.codePoints()
                .filter(cp -> !Character.isISOControl(cp))
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
                .toString()
                .strip();
        // Example: "\tTower\n" becomes "Tower"; "\n\n" becomes "Build".
        if (s.isEmpty()) return DEFAULT_NAME;
        // codePoint indices, not char offsets: substring(0, 64) could split a surrogate pair.
        return s.codePointCount(0, s.length()) > MAX_NAME_LENGTH
                ? s.substring(0, s.offsetByCodePoints(0, MAX_NAME_LENGTH))
                : s;
    }

    private static JsonObject xyz(Vec3i v) {
        JsonObject o = new JsonObject();
        o.addProperty("x", v.getX());
        o.addProperty("y", v.getY());
        o.addProperty("z", v.getZ());
        return o;
    }
}
