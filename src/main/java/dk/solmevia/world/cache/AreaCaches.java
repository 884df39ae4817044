package dk.solmevia.world.cache;

import dk.solmevia.compat.Chunks;
import dk.solmevia.compat.Levels;
import dk.solmevia.ghost.Ghosts;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The holder of the client's area cache and what feeds it: chunk loads and unloads and block changes
 * go to a change log, one per level. The open cache is keyed by the {@code <world>|<dimension>}
 * context and loaded from the on-disk store under {@code <gameDir>/architect/areas}. Installed once:
 * it registers the Fabric events.
 */
public final class AreaCaches {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** Disk traffic (loads and saves) runs on one background thread. */
    private static final ExecutorService SAVES =
            Executors.newSingleThreadExecutor(task -> {
                Thread thread = new Thread(task, "architect-area-cache");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Also serves as the installed flag, checked under the class lock in install.
     */
    private static @Nullable AreaCacheStore store; // non-null once installed (= listeners registered)
    private static @Nullable ClientLevel logLevel; // the level the change log was sized for
    private static @Nullable ChangeLog log;
    private static @Nullable String openKey; // <world>|<dimension> of the open cache
    private static @Nullable Handle open;
    private static long blockEvents; // block-change events caught, lifetime

    /** The open cache with its world, dimension, state interner and change log. */
    public record Handle(String world, String dimension, AreaCache cache, StateInterner states, ChangeLog log) {}

    private AreaCaches() {}

    /** Register the capture events and the on-disk store under the game directory. Idempotent. */
    public static synchronized void install(Path gameDir) {
        if (store != null) {
            return;
        }
        store = new AreaCacheStore(gameDir.resolve("architect").resolve("areas"));
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> log(level)
                .chunkLoaded(Chunks.x(chunk.getPos()), Chunks.z(chunk.getPos())));
        ClientChunkEvents.CHUNK_UNLOAD.register((level, chunk) -> log(level)
                .chunkUnloaded(Chunks.x(chunk.getPos()), Chunks.z(chunk.getPos())));
        // Leaving the world: clear what this connection learned (the disk files stay).
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(AreaCaches::forget));
    }

    /** A block change: count it and record it in the level's change log. */
    public static void blockChanged(ClientLevel level, int x, int y, int z) {
        blockEvents++;
        log(level).blockChanged(x, y, z);
    }

    /** Lifetime block-change events caught. */
    public static long blockEvents() {
        return blockEvents;
    }

    /** The change log for a level: the existing one, or a fresh one when the level is new. */
    private static ChangeLog log(ClientLevel level) {
        // Compared by identity. A new ClientLevel instance, for example after a dimension change
        // or a rejoin, gets a fresh log, and the old log's dirty marks are dropped.
        if (level != logLevel || log == null) {
            logLevel = level;
            // Sized to the level's section Y range.
            log = new ChangeLog(Levels.minSectionY(level), Levels.maxSectionY(level));
        }
        return log;
    }

    /** Drop what this connection learned; the caches stay on disk. */
    static void forget() {
        logLevel = null;
        log = null;
        openKey = null;
        open = null;
    }

    /**
     * The cache for the world and dimension the player is in, loading it from disk when the context
     * changed. Throws {@link IllegalStateException} when the player is in no world or nothing is
     * installed.
     */
    public static Handle open(Minecraft mc) {
        ClientLevel level = mc.level;
        String context = Ghosts.context(mc);
        if (level == null || context == null) {
            throw new IllegalStateException("the player is not in a world");
        }
        AreaCacheStore s = store;
        if (s == null) {
            throw new IllegalStateException("area cache not installed");
        }
        ChangeLog changeLog = log(level);
        if (open != null && context.equals(openKey)) {
            // follow a replaced change log
            if (open.log() != changeLog) {
                open = new Handle(
                        open.world(), open.dimension(), open.cache(), open.states(), changeLog);
            }
        } else {
            // Split at the last bar, so a world name may itself contain '|'.
            int bar = context.lastIndexOf('|');
            String world = context.substring(0, bar);
            String dimension = context.substring(bar + 1);
            // Loading on the save thread and joining waits for any queued save to finish first, so
            // a just-saved cache is read back whole. The caller blocks until the load is done.
            AreaCache cache = CompletableFuture.supplyAsync(() -> s.load(world, dimension), SAVES).join();
            open = new Handle(world, dimension, cache, new StateInterner(cache.table()), changeLog);
            openKey = context;
        }
        return open;
    }

    /**
     * Save the cache in the background from a snapshot. A no-op when nothing is installed; failures
     * log a line.
     */
    public static CompletableFuture<Void> save(Handle h, List<CachedSection> snapshot) {
        AreaCacheStore s = store;
        if (s == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(
                () -> {
                    try {
                        long t0 = System.nanoTime();
                        s.save(h.world(), h.dimension(), h.cache().table(), snapshot);
                        LOG.info(
                                "Architect: area cache saved: {} sections in {} ms",
                                snapshot.size(),
                                (System.nanoTime() - t0) / 1_000_000);
                    } catch (IOException | RuntimeException e) {
                        LOG.warn("Architect: could not save the area cache: {}", e.toString());
                    }
                },
                SAVES);
    }

    /** The cache's file on disk; null when nothing is installed. */
    public static @Nullable Path file(Handle h) {
        AreaCacheStore s = store;
        return s == null ? null : s.file(h.world(), h.dimension());
    }
}
