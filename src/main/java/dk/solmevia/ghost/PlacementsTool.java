/*
 * Registers the list_placements tool, which re-reads the bridge on each call and snapshots
 * Litematica's placements, the dimension, the player's position, the target block and the library
 * state on the client thread. The result is then built from that snapshot on a private background
 * thread, keeping the client thread's work to the reads. stateHint is a separate synchronous path
 * that reads the same placements for a short summary and turns any failure into null.
 */
package dk.solmevia.ghost;

import com.google.gson.JsonObject;

import dk.solmevia.compat.Keys;
import dk.solmevia.library.SchematicLibraryFeature;
import dk.solmevia.litematica.LitematicaBridge;
import dk.solmevia.litematica.PlacementList;
import dk.solmevia.litematica.PlacementSnapshot;
import dk.solmevia.state.LiveTarget;
import dk.solmevia.tools.ToolRegistry;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code list_placements} tool: snapshots Litematica's placements and the player's position on
 * the render thread, then builds the result on a background thread.
 */
public final class PlacementsTool {
    private static final Logger LOG = LoggerFactory.getLogger("architect");
    /**
     * One daemon thread: results are built one at a time, and the thread does not keep the JVM
     * alive at shutdown.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Architect-placements");
                t.setDaemon(true);
                return t;
            });

    private PlacementsTool() {}

    /**
     * Registers {@code list_placements} on the shared registry. The bridge is re-read per call.
     */
    public static void register(ToolRegistry tools, Supplier<@Nullable LitematicaBridge> bridge, Path gameDir) {
        Path schematics = gameDir.resolve("schematics");
        tools.registerAsync("list_placements", args -> {
            Minecraft mc = Minecraft.getInstance();
            // On the client thread the snapshot is taken inline; from any other thread it is
            // queued onto the client thread, which Minecraft runs as an Executor.
            var snap = mc.isSameThread()
                    ? CompletableFuture.completedFuture(snapshot(mc, bridge.get(), schematics))
                    : CompletableFuture.supplyAsync(() -> snapshot(mc, bridge.get(), schematics), mc);
            // A failing snapshot (no bridge, no world) completes the future exceptionally and
            // skips this step; in the inline branch the exception is thrown straight out of the
            // lambda instead.
            return snap.thenApplyAsync(s -> PlacementList.result(s.placements, s.context,
                    SchematicLibraryFeature::ids), IO);
        });
    }

    /** Snapshot gathered on the render thread. */
    private record Snap(List<PlacementSnapshot> placements, PlacementList.Context context) {}

    /**
     * Throws rather than returning an empty snapshot, so the tool reports why no list exists
     * instead of an empty list.
     */
    private static Snap snapshot(Minecraft mc, @Nullable LitematicaBridge b, Path schematics) {
        if (b == null) {
            throw new IllegalStateException(
                    "Litematica is not installed or not compatible, so there are no placements to list.");
        }
        LocalPlayer player = mc.player;
        if (mc.level == null || player == null) {
            throw new IllegalStateException("the player is not in a world");
        }
        List<PlacementSnapshot> placements = b.placementSnapshots();
        return new Snap(placements, new PlacementList.Context(
                Keys.id(mc.level.dimension()).toString(),
                player.blockPosition(),
                LiveTarget.blockPos(mc),
                schematics,
                SchematicLibraryFeature.state()));
    }

    /**
     * A short summary of the player's placements for the message state; null when there is no
     * bridge, no world, or the placements could not be read.
     */
    public static @Nullable JsonObject stateHint(Minecraft mc, @Nullable LitematicaBridge b) {
        if (b == null || mc.level == null || mc.player == null) {
            return null;
        }
        try {
            // LinkageError is caught along with runtime errors because the bridge calls into
            // Litematica, whose API may not match the one compiled against.
            return PlacementList.ownSummary(b.placementSnapshots(), mc.player.blockPosition(), LiveTarget.blockPos(mc));
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not read the player's placements for the message state", e);
            return null;
        }
    }
}
