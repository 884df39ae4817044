/*
 * Connects the observation controller to the live game client. install builds a controller for the
 * session over a game-backed host, registers its tool call, wraps the session's existing gate so
 * observe_area asks for consent first, stops the controller with the session, and calls it on
 * every end-of-client-tick and HUD draw. The static block-update hooks read the shared controller
 * field and forward only real state changes that fall inside the running run's box. Any runtime
 * failure while recording cancels the run instead of escaping into block-update handling. GameHost
 * answers the controller's questions from the current player, level, clocks and Litematica
 * selection.
 */
package dk.solmevia.observe;

import com.google.gson.JsonElement;

import dk.solmevia.ArchitectSession;
import dk.solmevia.ask.Question;
import dk.solmevia.compat.Hud;
import dk.solmevia.compat.Keys;
import dk.solmevia.compat.Levels;
import dk.solmevia.i18n.Tr;
import dk.solmevia.litematica.export.LitematicaSelection;
import dk.solmevia.markers.MarkerBox;
import dk.solmevia.markers.MarkerFeature;
import dk.solmevia.world.AreaBounds;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Wires {@link ObserveController} into a session: the tool and its consent
 * gate, the per-tick driver, the HUD line, and the block updates inside the
 * observed box.
 */
public final class ObserveFeature {

    private static final int HUD_COLOR = 0xFF33D6FF;

    /**
     * Set on each install; both static update hooks read it, so block updates reach only the
     * controller from the latest install.
     */
    private static @Nullable ObserveController controller;

    private ObserveFeature() {
    }

    /** Register the tool, the consent gate, the per-frame HUD line and the
     *  per-tick driver for one session's controller. */
    public static void install(ArchitectSession session) {
        ObserveController c = new ObserveController(new GameHost(session));
        controller = c;
        session.tools().registerAsync(ObserveController.TOOL, c::call);
        // The current gate is passed as inner, so other tools keep their earlier checks while
        // observe_area is routed to the consent card.
        session.tools().setGate(c.gate(session.tools().gate()));
        session.addStopListener(c::stop);
        // tick returns at once while no run exists, so this listener costs nothing between runs.
        ClientTickEvents.END_CLIENT_TICK.register(client -> c.tick());
        Hud.addLast(Keys.of("architect", "observe"), g -> {
            Tr line = c.hudLine();
            Minecraft mc = Minecraft.getInstance();
            if (line != null && !Hud.hidden(mc)) {
                String text = line.resolve();
                // Centres the line horizontally: a 320-wide GUI and 100-wide text give x = 110,
                // drawn 4 pixels from the top.
                int x = (g.guiWidth() - mc.font.width(text)) / 2;
                g.text(mc.font, text, x, 4, HUD_COLOR, true);
            }
        });
    }

    /**
     * One block-state update. Recorded only when it lies in the running
     * run's box.
     */
    public static void blockUpdate(BlockPos pos, BlockState after) {
        ObserveController c = controller;
        // This level object is what watches compares by reference against the run's world, so
        // updates from another level are ignored.
        ClientLevel level = Minecraft.getInstance().level;
        if (c == null || level == null) {
            return;
        }
        try {
            if (c.watches(level, pos.getX(), pos.getY(), pos.getZ())) {
                record(c, level, pos, after);
            }
        } catch (RuntimeException e) {
            failed(c);
        }
    }

    /**
     * One section-update packet's worth of block-state updates. Skipped while
     * no run is running; otherwise each position inside the box is recorded.
     */
    public static void sectionUpdate(ClientboundSectionBlocksUpdatePacket packet) {
        ObserveController c = controller;
        ClientLevel level = Minecraft.getInstance().level;
        // The running check skips walking a whole section packet when no run exists; single
        // updates rely on watches for the same test.
        if (c == null || level == null || !c.running()) {
            return;
        }
        try {
            packet.runUpdates((pos, after) -> {
                if (c.watches(level, pos.getX(), pos.getY(), pos.getZ())) {
                    record(c, level, pos, after);
                }
            });
        } catch (RuntimeException e) {
            failed(c);
        }
    }

    /** A failed observation must never break block updates: cancel the run
     *  and let it go. */
    private static void failed(ObserveController c) {
        try {
            c.stop();
        } catch (RuntimeException ignored) {
        }
    }

    private static void record(ObserveController c, ClientLevel level,
                               BlockPos pos, BlockState after) {
        // The old state is read from the level, so a change is seen only when this runs before the
        // level stores the new state; otherwise before equals after and the update is dropped.
        BlockState before = level.getBlockState(pos);
        if (before == after) {
            return;
        }
        c.blockChanged(level, pos.getX(), pos.getY(), pos.getZ(),
                GameSampler.blockId(before), GameSampler.blockId(after),
                level.getGameTime());
    }

    /** The game-facing host the controller runs against. */
    private static final class GameHost implements ObserveController.Host {
        private final ArchitectSession session;

        GameHost(ArchitectSession session) {
            this.session = session;
        }

        @Override
        public boolean engineerOffered() {
            return session.engineerAvailable();
        }

        @Override
        public boolean sessionActive() {
            Minecraft mc = Minecraft.getInstance();
            return session.isConnected() && mc.player != null && mc.level != null;
        }

        @Override
        public ObserveController.@Nullable View view() {
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level == null || mc.player == null) {
                return null;
            }
            // The level itself is passed as the world, so a new ClientLevel after a dimension
            // change or reconnect counts as a different world and tick cancels the run.
            return new ObserveController.View(level, mc.isPaused(), level.getGameTime(),
                    mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                    Levels.minY(level), Levels.maxY(level));
        }

        @Override
        public @Nullable AreaBounds selection() {
            LitematicaSelection.Bounds sel =
                    LitematicaSelection.current();
            // Null when Litematica reports no selection, letting the plan fall back to the box
            // around the player.
            return sel == null ? null : new AreaBounds(
                    sel.minX(), sel.minY(), sel.minZ(),
                    sel.maxX(), sel.maxY(), sel.maxZ());
        }

        @Override
        public CompletableFuture<JsonElement> ask(
                Question q) {
            return session.ask().ask(q);
        }

        @Override
        public void waiting(String callId) {
            session.sendToolWaiting(callId);
        }

        @Override
        public void outline(@Nullable AreaBounds box) {
            MarkerFeature.setOutline(box == null ? null
                    : MarkerBox.of(
                    box.minX(), box.minY(), box.minZ(),
                    box.maxX(), box.maxY(), box.maxZ()));
        }

        @Override
        public void say(Tr line) {
            session.showSystemMessage(line);
        }

        @Override
        public ObserveController.Sampler sampler(ObservePlan plan) {
            // Each run gets a fresh sampler bound to its plan's box, so scan progress never
            // carries over between runs.
            return new GameSampler(plan.box());
        }

        @Override
        public long nanoTime() {
            return System.nanoTime();
        }

        @Override
        public long millis() {
            return System.currentTimeMillis();
        }
    }
}
