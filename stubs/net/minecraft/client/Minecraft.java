// Stand-in for Minecraft's Minecraft (stubs/): only what Architect calls.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.jspecify.annotations.Nullable;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.Services;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The client. A host (the start) constructs one, which makes it the instance, then sets the
 * world fields (level, player, gameMode, connection, servers) and calls {@link #tick()} per tick
 * on the thread that constructed it.
 */
public class Minecraft implements Executor {
    private static volatile @Nullable Minecraft instance;
    /** How far the crosshair reaches blocks. */
    public static final double BLOCK_REACH = 4.5;

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final DebugEntries debugEntries = new DebugEntries();
    public final File gameDirectory;
    public final GameRenderer gameRenderer;
    public @Nullable ClientLevel level;
    public @Nullable LocalPlayer player;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable HitResult hitResult;

    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final User user;
    private Services services = new Services(MinecraftSessionService.OFFLINE);
    private final Thread thread;
    private @Nullable IntegratedServer singleplayerServer;
    private @Nullable ClientPacketListener connection;
    private boolean paused;

    /** Creates the client for a game folder and account, and makes it the instance. */
    public Minecraft(Path gameDirectory, User user) {
        this.gameDirectory = gameDirectory.toFile();
        this.user = user;
        this.gameRenderer = new GameRenderer(window);
        this.languageManager = new LanguageManager(options.languageCode);
        this.thread = Thread.currentThread();
        instance = this;
    }

    /** A client for an offline player named {@code name}. */
    public Minecraft(Path gameDirectory, String name) {
        this(gameDirectory, new User(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)), null));
    }

    public static Minecraft getInstance() {
        Minecraft m = instance;
        if (m == null) throw new IllegalStateException("Minecraft has not been started");
        return m;
    }

    public static boolean isStarted() { return instance != null; }

    /** Runs on the client thread: at once when already on it, else at the next {@link #runTasks()}. */
    @Override
    public void execute(Runnable r) {
        if (isSameThread()) r.run();
        else tasks.add(r);
    }

    /** Queues a task for the next {@link #runTasks()}, even from the client thread. */
    public void schedule(Runnable r) { tasks.add(r); }

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Runs the queued tasks, including ones queued while running. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** One client tick: queued tasks, start-tick listeners, GUI, world time, crosshair target, end-tick listeners. */
    public void tick() {
        runTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        gui.tick();
        if (level != null && !paused) level.tickTime();
        Entity camera = getCameraEntity();
        hitResult = level != null && camera != null ? camera.pick(BLOCK_REACH, 1f, false) : null;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public Window getWindow() { return window; }
    public TextureManager getTextureManager() { return textureManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public User getUser() { return user; }
    public Services services() { return services; }
    public void setServices(Services s) { services = s; }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean p) { paused = p; }
    public @Nullable Entity getCameraEntity() { return player; }
    public @Nullable ClientPacketListener getConnection() { return connection; }
    public void setConnection(@Nullable ClientPacketListener c) { connection = c; }
    public @Nullable IntegratedServer getSingleplayerServer() { return singleplayerServer; }
    public void setSingleplayerServer(@Nullable IntegratedServer s) { singleplayerServer = s; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }
    public boolean isLocalServer() { return singleplayerServer != null; }
    /** The multiplayer server joined: none, the host plays singleplayer only. */
    public @Nullable ServerData getCurrentServer() { return null; }
}
