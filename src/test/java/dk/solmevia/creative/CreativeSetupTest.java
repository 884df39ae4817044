package dk.solmevia.creative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dk.solmevia.ArchitectSession;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.ghost.PlacementsTool;
import dk.solmevia.ghost.progress.ProgressReader;
import dk.solmevia.litematica.PasteBridge;
import dk.solmevia.litematica.export.LitematicExport;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.settings.Settings;
import dk.solmevia.world.TickTasks;

import fi.dy.masa.litematica.data.DataManager;

import java.net.URI;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A singleplayer creative world with the mod's ghost and creative parts installed as ArchitectClient
 * joins them, and a ghost row of three planks at (5..7, 64, 5) over a stone at (6, 64, 5).
 */
class CreativeSetupTest {

    private static final BlockState PLANKS = Blocks.OAK_PLANKS.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();

    @TempDir
    Path dir;

    private Minecraft mc;
    private IntegratedServer server;
    private ServerLevel serverLevel;
    private ClientLevel level;
    private ArchitectSession session;

    @BeforeEach
    void worldWithGhost() throws Exception {
        FabricLoader.setGameDir(dir);
        mc = new Minecraft(dir, "Builder");
        server = new IntegratedServer(dir.resolve("saves").resolve("World"));
        serverLevel = server.addLevel(Level.OVERWORLD, -64, 384);
        level = new ClientLevel(Level.OVERWORLD, -64, 384);
        for (int cx = -2; cx <= 2; cx++) {
            for (int cz = -2; cz <= 2; cz++) {
                level.getChunkSource().loadChunk(cx, cz);
                serverLevel.getChunkSource().loadChunk(cx, cz);
            }
        }
        mc.level = level;
        mc.setSingleplayerServer(server);
        ClientPacketListener connection = new ClientPacketListener();
        mc.setConnection(connection);
        LocalPlayer player = new LocalPlayer(level, connection, new GameProfile(UUID.randomUUID(), "Builder"));
        player.getAbilities().instabuild = true;
        player.setPos(0, 64, 0);
        mc.player = player;
        mc.gameMode = new MultiPlayerGameMode();
        mc.gameMode.setLocalMode(GameType.CREATIVE);
        set(new BlockPos(6, 64, 5), STONE);

        session = new ArchitectSession(URI.create("ws://127.0.0.1:1/"), () -> "{}", mc);
        // Instant build off: the first version stays a ghost until /approve.
        session.initSettings(new Settings(null, true, false), s -> { });
        TickTasks.install();
        Ghosts.install(session, dir);
        CreativeSetup.install(session, dir);
        tick(() -> Ghosts.manager() != null && Ghosts.context(mc) != null);

        byte[] litematic = LitematicExport.writeRegions("Row", "Architect", "test", new BlockPos(0, 0, 0),
                List.<BlockPos[]>of(new BlockPos[]{new BlockPos(0, 0, 0), new BlockPos(2, 0, 0)}), List.of("Row"),
                (x, y, z) -> PLANKS, Map.of());
        JsonObject args = JsonParser.parseString("{\"origin\":{\"x\":5,\"y\":64,\"z\":5},\"name\":\"Row\","
                + "\"approved_area\":{\"min\":{\"x\":0,\"y\":60,\"z\":0},\"max\":{\"x\":10,\"y\":70,\"z\":10}}}")
                .getAsJsonObject();
        args.addProperty("litematic_base64", Base64.getEncoder().encodeToString(litematic));
        String result = session.tools().dispatch(new ServerMessage.ToolCall("c1", "update_ghost", args)).get();
        assertTrue(result.contains("ghost_only"), result);
    }

    @Test
    void approvePlacesTheShownGhostAndUndoRestoresWhatWasThere() throws Exception {
        session.runCommand("/approve");
        // The paste's own placement is Architect's, not one of the player's.
        assertTrue(DataManager.getSchematicPlacementManager().getAllSchematicsPlacements().stream()
                .anyMatch(p -> p.getName().startsWith(PasteBridge.PASTE_PREFIX)));
        assertNull(PlacementsTool.stateHint(mc, Ghosts.bridge()));
        tick(() -> serverLevel.getBlockState(new BlockPos(7, 64, 5)).is(Blocks.OAK_PLANKS)
                && CreativeBuilds.get().progress().isEmpty());
        for (int x = 5; x <= 7; x++) {
            assertEquals(PLANKS, level.getBlockState(new BlockPos(x, 64, 5)));
        }

        session.runCommand("/undo");
        tick(() -> serverLevel.getBlockState(new BlockPos(7, 64, 5)).isAir()
                && CreativeBuilds.get().progress().isEmpty());
        assertEquals(STONE, serverLevel.getBlockState(new BlockPos(6, 64, 5)));
        assertEquals(STONE, level.getBlockState(new BlockPos(6, 64, 5)));
        assertTrue(level.getBlockState(new BlockPos(5, 64, 5)).isAir());
        assertTrue(level.getBlockState(new BlockPos(7, 64, 5)).isAir());
    }

    @Test
    void progressCountsTheGhostCellsBuiltByHand() throws Exception {
        set(new BlockPos(5, 64, 5), PLANKS);

        var progress = ProgressReader.forMessage(mc);
        tick(progress::isDone);

        JsonObject p = progress.get();
        assertEquals(1, p.get("version").getAsInt());
        assertEquals(3, p.get("total").getAsInt());
        assertEquals(1, p.get("built").getAsInt());
        assertEquals(1, p.get("wrong").getAsInt());
        assertEquals(1, p.get("missing").getAsInt());
        assertEquals(33, p.get("percent").getAsInt());
    }

    private void set(BlockPos pos, BlockState state) {
        serverLevel.setBlock(pos, state, 3);
        level.setBlock(pos, state, 3);
    }

    /** Runs client ticks and server tasks until {@code done} holds (at most 10 s). */
    private void tick(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            mc.tick();
            server.runTasks();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }
}
