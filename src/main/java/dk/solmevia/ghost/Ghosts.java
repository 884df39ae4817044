package dk.solmevia.ghost;

import com.google.gson.JsonElement;

import dk.solmevia.ArchitectSession;
import dk.solmevia.ask.Question;
import dk.solmevia.compat.Keys;
import dk.solmevia.i18n.Tr;
import dk.solmevia.litematica.LitematicaBridge;
import dk.solmevia.litematica.LitematicaDeps;
import dk.solmevia.litematica.SelectionWatcher;
import dk.solmevia.litematica.compat.SchematicNbt;

import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Boots the ghosts feature alongside the chat: builds the Litematica bridge and the
 * {@link GhostManager}, wires the lifecycle (server join/leave, world changes), and registers the
 * ghost commands and tools.
 *
 * <p>When Litematica is missing or its API does not match, the bridge and manager stay null and
 * the commands answer with an "unavailable" message instead.
 */
public final class Ghosts {
    private static final Logger LOG = LoggerFactory.getLogger("architect");
    private static @Nullable LitematicaBridge bridge;
    private static @Nullable GhostManager manager;
    private static GhostCommands.@Nullable NewVersionHook newVersionHook;
    /**
     * Defaults to a no-op so afterClear can always call it, even when no hook has been set.
     */
    private static Consumer<String> clearHook = id -> {};
    /**
     * Starts null, so the first tick inside a world counts as a world change and runs arrive().
     */
    private static @Nullable ClientLevel lastLevel;

    private Ghosts() {}

    /**
     * Probes for any schematic API Architect uses being gone or changed in this Litematica, warns
     * if so, and reports whether it is broken.
     */
    private static boolean probe() {
        try {
            SchematicNbt.probe();
            // Returns true only when the probe throws, meaning an API is missing or changed.
            return false;
        } catch (LinkageError | RuntimeException e) {
            LOG.warn("Architect: the installed Litematica lacks a schematic API Architect uses: {}", e.toString());
            return true;
        }
    }

    /**
     * Shows the startup notice for MaLiLib/Litematica versions that need an update, if there is
     * one.
     */
    private static void warnIfOutdated(ArchitectSession session, boolean broken) {
        Tr notice = LitematicaDeps.startupNotice(LitematicaDeps.current(), broken);
        if (notice != null) {
            LOG.warn("Architect: Litematica/MaLiLib update needed: {}", LitematicaDeps.current().needsText());
            session.showSystemMessage(notice);
        }
    }

    /** Constructs the bridge/manager and registers the ghost commands and tools. */
    public static void install(ArchitectSession session, Path gameDir) {
        // Stays NO_LITEMATICA unless startup throws, which switches it to LITEMATICA_INCOMPATIBLE.
        Tr unavailable = GhostCommands.NO_LITEMATICA;
        Path builds = gameDir.resolve("architect").resolve("builds");
        try {
            if (LitematicaBridge.isAvailable()) {
                LitematicaBridge b = new LitematicaBridge(builds);
                // Runs before the statics are assigned, so a bridge that fails this check is never
                // published.
                b.checkCompatible();
                bridge = b;
                manager = new GhostManager(builds, b,
                        () -> context(Minecraft.getInstance()), GhostManager::newBuildId);
                LOG.info("Architect: ghosts via Litematica {}", LitematicaBridge.litematicaVersion());
                // Only after the bridge is known to work: report a dependency that needs an
                // update up front.
                warnIfOutdated(session, probe());
            } else {
                LOG.warn("Architect: Litematica not loaded, ghosts disabled");
            }
        } catch (LinkageError | RuntimeException e) {
            LOG.error("Architect: could not start the Litematica bridge, ghosts disabled", e);
            // Both are reset because manager may already be set when a later step throws, and
            // neither should survive half-started.
            bridge = null;
            manager = null;
            unavailable = GhostCommands.LITEMATICA_INCOMPATIBLE;
            // Prefer the exact update notice when the dependencies explain the failure.
            Tr exact = LitematicaDeps.startupNotice(LitematicaDeps.current(), true);
            session.showSystemMessage(exact != null ? exact : unavailable);
        }

        if (manager != null) {
            // The lambdas capture this local rather than reading the static field.
            GhostManager m = manager;
            // Forgetting on both join and disconnect means no state carries from one connection to
            // the next.
            ClientPlayConnectionEvents.JOIN.register((h, s, c) -> m.forget());
            ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> m.forget());
            // Drop any pending selection on a world change, so one captured in another world is
            // not adopted here.
            boolean watching = watchSelection();
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                ClientLevel level = client.level;
                // Reference comparison: leaving a world (null) or any new level object counts as a
                // change.
                if (level != lastLevel) {
                    lastLevel = level;
                    // The drop runs before arrive(), so the new world starts with no pending
                    // selection.
                    if (watching) SelectionWatcher.drop();
                    if (level != null) m.arrive();
                } else if (watching && level != null && SelectionWatcher.pending()) {
                    onSelected(session, m);
                }
            });
        }

        GhostCommands.setPlayerNotice(session::showSystemMessage);
        // The suppliers read the static fields at call time, so commands see whatever install left
        // there.
        GhostCommands.register(session.commands(), session.tools(), () -> manager, unavailable,
                () -> newVersionHook);
        GhostExport.register(session.commands(), session.tools(), () -> manager, unavailable,
                gameDir, session::showSystemMessage);
        SchematicSave.register(session.tools(), gameDir, session::showSystemMessage);
        PartsCommand.register(session.commands(), () -> manager, unavailable);
        BuildsCommand.register(session.commands(), () -> manager, unavailable);
        PlacementsTool.register(session.tools(), () -> bridge, gameDir);
        ClearBuild.register(session.commands(), () -> manager, unavailable, new ClearBuild.Host() {
            @Override
            public CompletableFuture<JsonElement> ask(Question q) {
                return session.ask().ask(q);
            }

            @Override
            public boolean busy() {
                // Busy while the session is working or a question is still waiting for an answer.
                return session.isBusy() || session.ask().pending() != null;
            }

            @Override
            public void backendClear(String buildId) {
                // The one-argument form sends a null key.
                session.sendClearBuild(buildId, null);
            }

            @Override
            public void backendClear(String buildId, @Nullable String key) {
                session.sendClearBuild(buildId, key);
            }

            @Override
            public void afterClear(String buildId) {
                // The field is read at clear time, so a hook set after install still takes effect.
                Ghosts.clearHook.accept(buildId);
            }
        });
    }

    /**
     * Starts following the placement selected in Litematica's own menu. This is optional: a
     * failure only disables following.
     *
     * @return whether following is live for this install (also gates the per-tick {@code drop()})
     */
    private static boolean watchSelection() {
        try {
            // A false return disables following just as an exception does.
            return SelectionWatcher.install();
        } catch (LinkageError | RuntimeException e) {
            LOG.warn("Architect: can't follow Litematica's placement selection", e);
            return false;
        }
    }

    /** Reacts to a placement selected in Litematica's menu: announce it in chat and as a brief tip. */
    private static void onSelected(ArchitectSession session, GhostManager m) {
        try {
            Tr line = BuildsCommand.selectedInLitematica(m, SelectionWatcher.take());
            if (line != null) {
                session.showSystemMessage(line);
                // Chat scrolls away; a short tip next to the hotbar is noticed as well.
                LocalPlayer player = Minecraft.getInstance().player;
                // The overlay shows the resolved text as a literal, with no translation key.
                if (player != null) player.sendOverlayMessage(Component.literal(line.resolve()));
            }
        } catch (LinkageError | RuntimeException e) {
            LOG.warn("Architect: could not follow the placement selected in Litematica", e);
        }
    }

    /**
     * Where an overlay will be kept: the world (singleplayer save folder or server address) plus
     * the current dimension; null outside a world.
     */
    public static @Nullable String context(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return null;
        IntegratedServer sp = mc.getSingleplayerServer();
        ServerData server = mc.getCurrentServer();
        String world;
        if (sp != null) {
            // Normalizing makes getFileName return the save folder's name; a path with no file
            // name falls back to "?".
            Path root = sp.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            world = "singleplayer:" + (root.getFileName() == null ? "?" : root.getFileName().toString());
        } else if (server != null) {
            // Trimmed and lower-cased so differently typed addresses map to one context, e.g. "
            // MyHost " becomes "server:myhost".
            world = "server:" + server.ip.trim().toLowerCase(Locale.ROOT);
        } else {
            world = "unknown";
        }
        // The world and the dimension id are joined by "|", so the same world in another dimension
        // is a separate context.
        return world + "|" + Keys.id(level.dimension());
    }

    public static void setNewVersionHook(GhostCommands.@Nullable NewVersionHook hook) {
        newVersionHook = hook;
    }

    /** Called with the build id after a build has been cleared. */
    public static void setClearHook(Consumer<String> hook) {
        clearHook = hook;
    }

    /** The manager; null when ghosts are unavailable. */
    public static @Nullable GhostManager manager() {
        return manager;
    }

    public static @Nullable LitematicaBridge bridge() {
        return bridge;
    }
}
