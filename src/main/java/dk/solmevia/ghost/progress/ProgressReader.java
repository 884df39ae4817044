package dk.solmevia.ghost.progress;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.limits.ModLimits;
import dk.solmevia.litematica.GhostHandle;
import dk.solmevia.litematica.GhostSchematicReader;
import dk.solmevia.tools.ToolRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Measures how much of the active build's live ghost is built in the world: for the message state
 * ({@code state.ghost.progress}), the {@value #TOOL} tool and the materials sidebar. The ghost's
 * schematic is decoded off the client thread through {@link GhostSchematicReader}; the world is
 * compared on the client thread.
 */
public final class ProgressReader {

    /** The tool the backend calls for the built progress of the shown ghost. */
    public static final String TOOL = "build_progress";

    /** The ghost measured: which build and version, and the figures (null when too large to read). */
    private record Measured(@Nullable String buildId, String name, int version,
                            BuiltProgress.@Nullable Figures figures, long volume) {
    }

    /** The live ghost and its version, read on the client thread. */
    private record Live(@Nullable String buildId, GhostHandle ghost, GhostManager.Version version) {
    }

    /** The last decoded schematic; version files never change, so file, rotation and mirror key it. */
    private record Cached(GhostHandle ghost, BuiltProgress.Schematic schematic) {
    }

    private static volatile @Nullable Cached cache;

    private ProgressReader() {
    }

    /** The progress object for the message: the measured ghost version plus its figures; null without a ghost. */
    public static CompletableFuture<@Nullable JsonObject> forMessage(Minecraft mc) {
        return measure(mc).thenApply(m -> m == null || m.figures() == null ? null : figures(m));
    }

    /** Registers {@value #TOOL} (no arguments). */
    public static void register(ToolRegistry tools) {
        tools.registerAsync(TOOL, args -> measure(Minecraft.getInstance()).thenApply(m -> {
            if (m == null) {
                throw new IllegalStateException("no ghost is shown: there is no build to measure");
            }
            BuiltProgress.Figures f = m.figures();
            if (f == null) {
                throw new IllegalStateException("the ghost is too large to measure (" + m.volume()
                        + " cells, the limit is " + ModLimits.current().terrainVolume() + ")");
            }
            JsonObject o = figures(m);
            if (m.buildId() != null) o.addProperty("build_id", m.buildId());
            o.addProperty("name", m.name());
            // What is left per block, most first.
            List<String> ids = new ArrayList<>(f.needed().keySet());
            ids.sort((a, b) -> Integer.compare(left(f, b), left(f, a)));
            JsonArray blocks = new JsonArray();
            for (String id : ids) {
                if (left(f, id) == 0) continue;
                JsonObject row = new JsonObject();
                row.addProperty("block", id);
                row.addProperty("needed", f.needed().get(id));
                row.addProperty("built", f.builtPerBlock().get(id));
                blocks.add(row);
            }
            o.add("blocks_left", blocks);
            return o;
        }));
    }

    /** Whether the active build has a live ghost that is shown. */
    public static boolean ghostShown() {
        GhostManager m = Ghosts.manager();
        return m != null && m.liveGhost() != null && m.isShown();
    }

    /** Correctly built cells per block id of the live ghost; null without a ghost or when it is too large. */
    public static CompletableFuture<BuiltProgress.@Nullable BlockCounts> builtPerBlock(Minecraft mc) {
        return measure(mc).thenApply(m -> m == null || m.figures() == null ? null
                : new BuiltProgress.BlockCounts(m.version(), m.figures().builtPerBlock()));
    }

    private static int left(BuiltProgress.Figures f, String id) {
        return f.needed().get(id) - f.builtPerBlock().get(id);
    }

    private static JsonObject figures(Measured m) {
        BuiltProgress.Figures f = m.figures();
        JsonObject o = new JsonObject();
        o.addProperty("version", m.version());
        o.addProperty("total", f.total());
        o.addProperty("built", f.built());
        o.addProperty("missing", f.missing());
        o.addProperty("wrong", f.wrong());
        o.addProperty("percent", f.percent());
        return o;
    }

    /** Reads the live ghost on the client thread, decodes its schematic, then compares it with the world there. */
    private static CompletableFuture<@Nullable Measured> measure(Minecraft mc) {
        Supplier<@Nullable Live> lookup = ProgressReader::live;
        CompletableFuture<@Nullable Live> live = mc.isSameThread()
                ? CompletableFuture.completedFuture(lookup.get()) : CompletableFuture.supplyAsync(lookup, mc);
        return live.thenCompose(l -> {
            if (l == null) return CompletableFuture.completedFuture(null);
            return CompletableFuture.supplyAsync(() -> read(l.ghost())).thenApplyAsync(r -> {
                BuiltProgress.Schematic s = r.schematic();
                ClientLevel level = mc.level;
                if (level == null) return null;
                BuiltProgress.Figures f = s == null ? null : BuiltProgress.measure(s, transform(l.ghost()), world(level));
                return new Measured(l.buildId(), l.version().name(), l.version().number(), f, r.volume());
            }, mc);
        });
    }

    private static @Nullable Live live() {
        GhostManager m = Ghosts.manager();
        if (m == null) return null;
        GhostHandle ghost = m.liveGhost();
        Optional<GhostManager.Version> v = m.currentVersion();
        // Only a ghost that shows the current version's file is that version.
        if (ghost == null || v.isEmpty() || !ghost.file().equals(v.get().file())) return null;
        return new Live(m.buildId(), ghost, v.get());
    }

    private static GhostSchematicReader.Read read(GhostHandle ghost) {
        Cached c = cache;
        if (c != null && c.ghost().file().equals(ghost.file()) && c.ghost().rotation() == ghost.rotation()
                && c.ghost().mirror() == ghost.mirror()) {
            return new GhostSchematicReader.Read(c.schematic(), (long) c.schematic().cells().length);
        }
        try {
            GhostSchematicReader.Read r = GhostSchematicReader.read(ghost.file(), ghost.mirror(), ghost.rotation(),
                    ModLimits.current().terrainVolume());
            if (r.schematic() != null) cache = new Cached(ghost, r.schematic());
            return r;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static PlacementTransform transform(GhostHandle ghost) {
        BlockPos o = ghost.origin();
        return new PlacementTransform(o.getX(), o.getY(), o.getZ(), ghost.rotation().name(), ghost.mirror().name());
    }

    /** The client level as serialized states, each state instance serialized once. */
    private static BuiltProgress.World world(ClientLevel level) {
        Map<BlockState, String> names = new IdentityHashMap<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        return (x, y, z) -> {
            BlockState s = level.getBlockState(pos.set(x, y, z));
            return s.isAir() ? null : names.computeIfAbsent(s, BlockStateParser::serialize);
        };
    }
}
