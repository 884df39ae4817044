package dk.solmevia.markers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dk.solmevia.ArchitectSession;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.net.ServerMessage;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The backend's mark_blocks tool, wired as ArchitectClient wires it, with a player in a world. */
class MarkBlocksToolTest {

    @TempDir
    Path dir;

    private ArchitectSession session;

    @BeforeEach
    void playerInWorld() {
        FabricLoader.setGameDir(dir);
        Minecraft mc = new Minecraft(dir, "Builder");
        mc.level = new ClientLevel(Level.OVERWORLD, -64, 384);
        ClientPacketListener connection = new ClientPacketListener();
        mc.setConnection(connection);
        mc.player = new LocalPlayer(mc.level, connection, new GameProfile(UUID.randomUUID(), "Builder"));
        session = new ArchitectSession(URI.create("ws://127.0.0.1:1/"), () -> "{}", mc);
        Path configFile = dir.resolve("architect.json");
        MarkerFeature.install(session, ArchitectConfig.load(configFile), configFile);
    }

    @Test
    void cellsAreMarkedAsMergedBoxes() throws Exception {
        JsonObject r = call("{\"cells\":[[1,64,1],[2,64,1],[1,64,2],[2,64,2],[2,64,2],[9,70,9]]}");
        assertEquals(5, r.get("marked").getAsInt());
        assertEquals(2, r.get("boxes").getAsInt());
        assertEquals(1, r.get("duplicates").getAsInt());
        assertEquals("yellow", r.get("color").getAsString());

        List<Markers.MarkerSet> sets = MarkerFeature.markers().sets();
        assertEquals(1, sets.size());
        assertEquals(List.of(new MarkerBox(1, 64, 1, 2, 64, 2), new MarkerBox(9, 70, 9, 9, 70, 9)),
                sets.getFirst().boxes());
        assertEquals(5, sets.getFirst().blocks());
    }

    @Test
    void boxesAreAddedBesideEarlierMarks() throws Exception {
        call("{\"cells\":[[0,64,0]]}");
        JsonObject r = call("{\"boxes\":[[3,61,3,0,60,0]],\"label\":\"Cellar\",\"add\":true}");
        assertEquals(32, r.get("marked").getAsInt());
        assertEquals("cyan", r.get("color").getAsString());
        assertEquals(2, r.get("sets").getAsInt());
        assertEquals(33, r.get("total_marked").getAsInt());

        Markers.MarkerSet added = MarkerFeature.markers().sets().getLast();
        assertEquals("Cellar", added.label());
        assertEquals(List.of(new MarkerBox(0, 60, 0, 3, 61, 3)), added.boxes());
    }

    /** Dispatches mark_blocks as the backend calls it and returns the tool's result. */
    private JsonObject call(String args) throws Exception {
        String frame = session.tools().dispatch(new ServerMessage.ToolCall("m1", MarkerFeature.TOOL,
                JsonParser.parseString(args).getAsJsonObject())).get();
        JsonObject o = JsonParser.parseString(frame).getAsJsonObject();
        assertTrue(o.get("ok").getAsBoolean(), frame);
        return o.getAsJsonObject("result");
    }
}
