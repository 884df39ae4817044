// Stand-in for Minecraft's MinecraftServer (stubs/): only what Architect calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

/** A server: its levels, save folder and a task queue run by {@link #runTasks()}. */
public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;

    /** A server whose world lives in {@code worldDir} (the save folder, named after the world). */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.serverThread = Thread.currentThread();
    }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
    public @Nullable ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    /** Creates (or returns) the level of a dimension. */
    public ServerLevel addLevel(ResourceKey<Level> key, int minY, int height) {
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k, minY, height));
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    @Override public void execute(Runnable r) { tasks.add(r); }

    /** Runs the queued tasks (the host calls this on the server thread each tick). */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }
}
