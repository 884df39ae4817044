/*
 * Serves two tools over the client's world: a synchronous position report and an asynchronous area
 * read. playerPosition and readArea both start on whatever thread calls them, reject the call when
 * no level or player exists, and take their position from the message anchor through anchoring.
 * readArea picks a box from explicit arguments, the Litematica selection or the player position,
 * clamps it to the world height and checks its size. It then hands the read to CachedAreaReader.
 * All later work runs on the single EXPORT worker: saving the cache, building the summary, writing
 * the litematic file and assembling the reply with timing stats.
 */
package dk.solmevia.world;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.solmevia.compat.Keys;
import dk.solmevia.compat.Levels;
import dk.solmevia.litematica.export.LitematicExport;
import dk.solmevia.litematica.export.LitematicaSelection;
import dk.solmevia.state.SendAnchor;
import dk.solmevia.tools.ToolRegistry;
import dk.solmevia.world.cache.AreaCaches;
import dk.solmevia.world.cache.CachedAreaReader;
import dk.solmevia.world.structures.BlockTagHints;
import dk.solmevia.world.structures.StructureDetector;
import dk.solmevia.world.structures.StructureSummary;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The read side of the connection with the world: where the player is and what
 * the area around them looks like.
 * Answers are facts, coordinates and block ids, and never instructions.
 */
public final class WorldTools {

    /**
     * Tool names that register binds to the two handlers; callers reach the tools by these
     * strings.
     */
    public static final String POSITION = "player_position";
    public static final String READ_AREA = "read_area";

    private static final Logger LOG = LoggerFactory.getLogger("architect");
    /**
     * The stamp goes into each file name, and the file is opened with CREATE_NEW, so names must
     * differ between reads; millisecond precision keeps reads started in different milliseconds
     * apart.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");

    /**
     * Export work leaves the client thread through this single daemon worker
     * thread, one export at a time.
     */
    private static final ExecutorService EXPORT = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "architect-area-export");
        // A daemon worker does not keep the JVM alive when the game exits with an export still
        // queued.
        t.setDaemon(true);
        return t;
    });

    private WorldTools() {
    }

    public static void register(ToolRegistry tools) {
        // TickTasks.install is guarded by a flag, so repeated registration adds no second tick
        // hook; both installs run before the tools can be called.
        dk.solmevia.world.TickTasks.install();
        dk.solmevia.world.cache.AreaCaches.install(FabricLoader.getInstance().getGameDir());
        tools.register(POSITION, WorldTools::playerPosition);
        // The read tool is registered as async because readArea returns a future that completes on
        // the export worker.
        tools.registerAsync(READ_AREA, WorldTools::readArea);
    }

    public static JsonObject playerPosition(JsonObject args) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            throw new IllegalStateException("the player is not in a world");
        }
        BlockPos live = player.blockPosition();
        Anchoring at = anchoring(args, level, player);
        BlockPos pos = new BlockPos(at.x(), at.y(), at.z());
        SendAnchor a = at.anchor();
        JsonObject o = new JsonObject();
        o.addProperty("x", pos.getX());
        o.addProperty("y", pos.getY());
        o.addProperty("z", pos.getZ());
        // Without an anchor the live yaw is wrapped into -180..180 first; round1 then keeps one
        // decimal, so 93.46 becomes 93.5.
        o.addProperty("yaw", a != null ? round1(a.yaw()) : round1(Mth.wrapDegrees(player.getYRot())));
        o.addProperty("pitch", a != null ? round1(a.pitch()) : round1(player.getXRot()));
        o.addProperty("facing", a != null ? a.facing() : player.getDirection().getSerializedName());
        o.addProperty("dimension", Keys.id(level.dimension()).toString());
        o.addProperty("biome", level.getBiome(pos).unwrapKey()
                .map(k -> Keys.id(k).toString()).orElse("unknown"));
        // With an anchor away from the live position, sample the block below the
        // anchor; otherwise the block the player stands on.
        BlockPos below = a != null && !pos.equals(live) ? pos.below() : player.getOnPos();
        o.addProperty("block_below", BuiltInRegistries.BLOCK.getKey(
                level.getBlockState(below).getBlock()).toString());
        // Position within the day cycle, so task timing is not guessed from the sky
        long day = Math.floorMod(Levels.dayTime(level), 24000L);
        // floorMod keeps the value in 0..23999 even for large or negative day times, so 50000
        // reports as 2000.
        o.addProperty("time_of_day", day);
        // Phases by tick: below 12000 day, 12000 to 13799 sunset, 13800 to 22199 night, otherwise
        // sunrise; 13000 reads as sunset.
        o.addProperty("time_phase", day < 12000 ? "day" : day < 13800 ? "sunset"
                : day < 22200 ? "night" : "sunrise");
        // Distances to other players are measured from the reported position, which is the anchor
        // when one was chosen, not the live one.
        o.add("nearby_players", NearbyPlayers.toJson(
                NearbyPlayers.snapshot(level, player), player.getUUID(), pos.getX(), pos.getY(), pos.getZ()));
        if (at.anchored()) {
            o.addProperty("at", "message_sent");
        }
        // The live block is added only when the anchor and the current block differ, so the caller
        // can see how far the player walked since sending.
        if (at.anchored() && !pos.equals(live)) {
            JsonObject now = new JsonObject();
            now.addProperty("x", live.getX());
            now.addProperty("y", live.getY());
            now.addProperty("z", live.getZ());
            now.addProperty("facing", player.getDirection().getSerializedName());
            o.add("live", now);
            // The floor of 1 keeps a small move from reading as zero: a move of 0.3 rounds to 0
            // and is reported as 1.
            o.addProperty("moved_blocks", Math.max(1, Math.round(at.moved())));
        }
        if (at.note() != null) {
            o.addProperty("note", at.note());
        }
        return o;
    }

    /**
     * Where to look: the anchor sent with the message when there is one,
     * otherwise the player's current position.
     */
    private static Anchoring anchoring(JsonObject args, ClientLevel level, LocalPlayer player) {
        BlockPos b = player.blockPosition();
        // Both the block and the exact coordinates go to Anchoring.choose, together with the
        // dimension id, so the anchor can be compared against where the player is now.
        return Anchoring.choose(SendAnchor.parse(args.get("anchor")),
                Keys.id(level.dimension()).toString(),
                b.getX(), b.getY(), b.getZ(), player.getX(), player.getY(), player.getZ());
    }

    private static double round1(float v) {
        // Widening to double before scaling avoids float rounding at the tenth: -12.34 becomes
        // -123.4, rounds to -123 and returns -12.3.
        return Math.round(v * 10.0) / 10.0;
    }

    /** Area resolved from the arguments, the Litematica selection or the player position. */
    record Resolved(AreaBounds bounds, String source, @Nullable String note) {
    }

    public static CompletableFuture<JsonElement> readArea(JsonObject args) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        if (level == null || player == null) {
            throw new IllegalStateException("the player is not in a world");
        }
        // The refresh argument is parsed before any reading starts, so an invalid value fails the
        // call without touching the world or the cache.
        boolean full = fullRefresh(args);
        Resolved r = resolve(args, anchoring(args, level, player));
        // Clamping comes before the limit check, so a box reaching past the build limits is
        // measured by the part that exists.
        AreaBounds bounds = r.bounds().clampY(Levels.minY(level), Levels.maxY(level));
        bounds.requireWithinLimit();
        // Directory and file name are fixed here on the calling thread; the export worker only
        // uses them.
        Path dir = mc.gameDirectory.toPath().resolve("architect").resolve("areas");
        String name = "architect-area-" + LocalDateTime.now().format(STAMP);

        // Taken before the cache is opened, so total_ms in finish covers the cache open, the read
        // and the whole export.
        long started = System.nanoTime();
        dk.solmevia.world.cache.AreaCaches.Handle cache =
                dk.solmevia.world.cache.AreaCaches.open(mc);
        // Players in the box are listed before the read starts: by
        // the time the file is written they may have moved.
        String players = playersLine(level, player, bounds);

        // Everything after the read runs on the export worker.
        return CachedAreaReader.read(level, cache, bounds, full)
                .thenApplyAsync(g -> {
                    // Store the read cells in the disk cache for later reads.
                    dk.solmevia.world.cache.AreaCaches.save(g.handle(), g.saveSnapshot());
                    try {
                        // finish throws a checked IOException, which cannot leave the lambda;
                        // wrapping it completes the future exceptionally with the message.
                        JsonObject result = finish(g, r, dir, name, started);
                        // players is null when the listing failed, and the summary then has no
                        // players key.
                        if (players != null) {
                            result.getAsJsonObject("summary").addProperty("players", players);
                        }
                        return result;
                    } catch (IOException e) {
                        throw new UncheckedIOException(
                                "could not write the litematic: " + e.getMessage(), e);
                    }
                }, EXPORT);
    }

    /**
     * The summary line of players in the box, or nothing: a listing that cannot be
     * produced must not fail a read that worked.
     */
    private static @Nullable String playersLine(
            ClientLevel level, LocalPlayer player, AreaBounds bounds) {
        try {
            // Only runtime exceptions are caught here; errors still propagate to the caller.
            return NearbyPlayers.inBoxLine(
                    NearbyPlayers.snapshot(level, player), player.getUUID(), bounds);
        } catch (RuntimeException e) {
            LOG.warn("Architect: could not list nearby players", e);
            return null;
        }
    }

    /**
     * Whether the caller asked for a full refresh rather than the default
     * "changes" refresh.
     */
    static boolean fullRefresh(JsonObject args) {
        JsonElement e = args.get("refresh");
        // An absent or JSON null refresh means the default "changes" read.
        if (e == null || e.isJsonNull()) {
            return false;
        }
        // A non-string value such as true or 1 becomes the empty string and lands in the throwing
        // default branch; matching is case-sensitive, so "FULL" is rejected too.
        String v = e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                ? e.getAsString() : "";
        return switch (v) {
            case "changes" -> false;
            case "full" -> true;
            default -> throw new IllegalArgumentException(
                    "'refresh' must be \"changes\" or \"full\"");
        };
    }

    private static Resolved resolve(JsonObject args, Anchoring at) {
        // Uses the anchored position and its note, with the live Litematica selection as the
        // supplier.
        return resolve(args, new BlockPos(at.x(), at.y(), at.z()), at.note(),
                LitematicaSelection::current);
    }

    /**
     * Explicit arguments first, then the current Litematica selection, then the
     * box around the player.
     * The Litematica selection only counts
     * when it plausibly belongs to the player's position.
     */
    static Resolved resolve(JsonObject args, BlockPos player,
            Supplier<LitematicaSelection.@Nullable Bounds> selection) {
        return resolve(args, player, null, selection);
    }

    static Resolved resolve(JsonObject args, BlockPos player, @Nullable String anchorNote,
            Supplier<LitematicaSelection.@Nullable Bounds> selection) {
        // Explicit bounds win outright; this return carries no note, so an anchor note is not
        // reported in that case.
        AreaBounds fromArgs = AreaBounds.fromArgs(args);
        if (fromArgs != null) {
            return new Resolved(fromArgs, "args", null);
        }
        String note = null;
        LitematicaSelection.Bounds sel;
        try {
            // LinkageError is caught alongside runtime errors, since a missing Litematica fails at
            // class loading rather than with an exception from the call.
            sel = selection.get();
        } catch (LinkageError | RuntimeException e) {
            // Litematica is missing or incompatible: fall back to the box around the player.
            LOG.warn("Architect: could not read the Litematica selection", e);
            sel = null;
            note = "could not read the Litematica selection (Litematica missing or"
                    + " incompatible), used the box around the player";
        }
        if (sel != null) {
            AreaBounds box = new AreaBounds(sel.minX(), sel.minY(), sel.minZ(),
                    sel.maxX(), sel.maxY(), sel.maxZ());
            // A null reason means the selection fits the player's position; otherwise the reason
            // is kept in the note for the reply.
            String why = box.whyNotPlayerSelection(player.getX(), player.getZ());
            if (why == null) {
                return new Resolved(box, "litematica_selection", null);
            }
            note = "ignored the Litematica selection because " + why;
        }
        if (anchorNote != null) {
            // Notes are joined with "; ", so a rejected selection reason comes first and the
            // anchor note second.
            note = note == null ? anchorNote : note + "; " + anchorNote;
        }
        // The fallback box is centred on the anchored position passed in, not necessarily the live
        // one.
        return new Resolved(
                AreaBounds.around(player.getX(), player.getY(), player.getZ()),
                "around_player", note);
    }

    private static JsonObject finish(
            CachedAreaReader.Gathered g, Resolved r, Path dir, String name, long started)
            throws IOException {
        String source = r.source();
        long tA = System.nanoTime();
        // Assembly runs on the export worker, off the client thread, and is timed from tA.
        CachedAreaReader.Snapshot snap = CachedAreaReader.assemble(g);
        AreaBounds b = snap.grid().bounds();
        long t0 = System.nanoTime();
        // summary_ms spans t0 to t1 and so also contains the structure step and the cache block,
        // which structures_ms measures from tS.
        JsonObject summary = AreaSummary.compute(snap.grid(), source);
        if (r.note() != null) {
            summary.addProperty("note", r.note());
        }
        long tS = System.nanoTime();
        try {
            // Structure detection is optional: a failure leaves the summary without it.
            StructureSummary.attach(summary,
                    StructureDetector.detect(snap.grid(), BlockTagHints.of(snap.states())));
        } catch (RuntimeException e) {
            LOG.warn("Architect: structure detection failed", e);
        }
        // Cache info, plus the changes since the previous read when there was one.
        summary.add("cache", g.info().toJson(System.currentTimeMillis()));
        // Changes are reported only when the cache held an earlier read of the area to compare
        // with.
        if (g.info().hasPrevious()) {
            summary.add("changes", g.changes().toJson());
        }
        long t1 = System.nanoTime();
        byte[] bytes = LitematicExport.write(name, "Architect",
                "Area read by Architect (" + source + ")",
                new BlockPos(b.minX(), b.minY(), b.minZ()),
                new BlockPos(b.maxX(), b.maxY(), b.maxZ()), snap.cells(), snap.states());
        long t2 = System.nanoTime();
        Files.createDirectories(dir);
        Path file = dir.resolve(name + ".litematic");
        // CREATE_NEW refuses to replace an existing file and throws instead, which reaches the
        // caller as the UncheckedIOException from readArea.
        try (OutputStream out = Files.newOutputStream(file,
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            out.write(bytes);
        }
        // Pruning runs after the new file is written, with a limit of 20.
        AreaFiles.prune(dir, 20);
        // The same bytes are written to disk and encoded into the reply, so both copies match.
        String b64 = Base64.getEncoder().encodeToString(bytes);
        long t3 = System.nanoTime();

        JsonObject result = new JsonObject();
        result.add("summary", summary);
        result.addProperty("litematic", b64);
        // The path is given relative to the game directory, matching the architect/areas directory
        // built in readArea.
        result.addProperty("file", "architect/areas/" + file.getFileName());
        JsonObject stats = new JsonObject();
        stats.addProperty("litematic_bytes", bytes.length);
        stats.addProperty("base64_chars", b64.length());
        stats.addProperty("read_ticks", g.ticks());
        stats.addProperty("read_ms", ms(g.readNanos()));
        stats.addProperty("assemble_ms", ms(t0 - tA));
        stats.addProperty("summary_ms", ms(t1 - t0));
        stats.addProperty("structures_ms", ms(t1 - tS));
        stats.addProperty("export_ms", ms(t2 - t1));
        stats.addProperty("total_ms", ms(t3 - started));
        result.add("stats", stats);
        LOG.info("Architect: read area {} ({} blocks) in {} ticks / {} ms client-thread, cache {},"
                        + " {} changes, litematic {} bytes -> {}",
                b.toJson(), b.volume(), g.ticks(), ms(g.readNanos()), summary.get("cache"),
                g.changes().count(), bytes.length, file);
        return result;
    }

    private static double ms(long nanos) {
        // Dividing by 10,000 gives hundredths of a millisecond, which are rounded and scaled back:
        // 1,234,567 ns becomes 123.4567, then 123, then 1.23 ms.
        return Math.round(nanos / 10_000.0) / 100.0;
    }
}
