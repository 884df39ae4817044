package dk.solmevia.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.solmevia.HostTest;
import dk.solmevia.ghost.progress.BuiltProgress;
import dk.solmevia.litematica.GhostSchematicReader;
import dk.solmevia.net.ServerMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.junit.jupiter.api.Test;

/** The read_area tool in the whole client started by the host: the flat world's grass with a few blocks on it. */
class ReadAreaToolTest extends HostTest {

    /** No backend: the tool calls come straight from the test. */
    @Override
    protected boolean withBackend() {
        return false;
    }

    /** Summary counts and the written .litematic, then reads that reuse the cache and notice a changed block. */
    @Test
    void readsTheAreaThenReusesTheCache() throws Exception {
        host.line("fill 0 -60 0 2 -60 1 stone"); // six stone on the grass (top at y -61)
        host.line("setblock 1 -59 1 oak_planks");
        String box = "{\"min\":{\"x\":0,\"y\":-61,\"z\":0},\"max\":{\"x\":3,\"y\":-59,\"z\":2}"; // 4x3x3

        JsonObject first = readArea(box + "}");
        JsonObject s = first.getAsJsonObject("summary");
        assertEquals("args", s.get("source").getAsString());
        assertEquals(36 - 12 - 6 - 1, s.get("air").getAsInt());
        JsonObject blocks = s.getAsJsonObject("blocks");
        assertEquals(12, blocks.get("grass_block").getAsInt(), s.toString());
        assertEquals(6, blocks.get("stone").getAsInt());
        assertEquals(1, blocks.get("oak_planks").getAsInt());
        assertEquals(3, blocks.size(), blocks.toString());
        assertEquals("new", s.getAsJsonObject("cache").get("status").getAsString(), s.toString());
        assertEquals(1, s.getAsJsonObject("cache").getAsJsonObject("sections").get("new").getAsInt());

        // The file written under the game folder is the litematic returned, and reads back with the blocks.
        Path file = gameDir.resolve(first.get("file").getAsString());
        assertArrayEquals(Base64.getDecoder().decode(first.get("litematic").getAsString()), Files.readAllBytes(file));
        // The mod's reader reads only from its builds folder: the file goes there as a user would put it.
        Path build = gameDir.resolve("architect/builds/area.litematic");
        Files.createDirectories(build.getParent());
        Files.copy(file, build);
        BuiltProgress.Schematic read = GhostSchematicReader.read(build, Mirror.NONE, Rotation.NONE, 1000).schematic();
        assertNotNull(read);
        assertArrayEquals(new int[] {4, 3, 3}, new int[] {read.sx(), read.sy(), read.sz()});
        Map<String, Integer> cells = new TreeMap<>();
        for (int c : read.cells()) {
            if (c >= 0) cells.merge(read.expected()[c], 1, Integer::sum);
        }
        assertEquals(Map.of("minecraft:grass_block[snowy=false]", 12, "minecraft:stone", 6, "minecraft:oak_planks", 1),
                cells);

        // Nothing changed: the section comes from the cache.
        JsonObject again = readArea(box + ",\"refresh\":\"changes\"}").getAsJsonObject("summary");
        JsonObject cache = again.getAsJsonObject("cache");
        assertEquals("updated", cache.get("status").getAsString(), cache.toString());
        assertEquals(1, cache.getAsJsonObject("sections").get("reused").getAsInt(), cache.toString());
        assertEquals(0, again.getAsJsonObject("changes").get("count").getAsInt());
        assertEquals(6, again.getAsJsonObject("blocks").get("stone").getAsInt());

        // A block changed since: its section is read again and the change reported.
        host.line("setblock 2 -59 2 glass");
        JsonObject third = readArea(box + ",\"refresh\":\"changes\"}").getAsJsonObject("summary");
        cache = third.getAsJsonObject("cache");
        assertEquals(1, cache.getAsJsonObject("sections").get("reread").getAsInt(), cache.toString());
        JsonObject changes = third.getAsJsonObject("changes");
        assertEquals(1, changes.get("count").getAsInt(), changes.toString());
        assertEquals(1, changes.getAsJsonObject("placed").get("glass").getAsInt());
        assertEquals(1, third.getAsJsonObject("blocks").get("glass").getAsInt());
    }

    /** Without a box, the player's Litematica area selection is read (away from the other test's chunk). */
    @Test
    void readsTheLitematicaSelectionWithoutABox() throws Exception {
        host.line("litematica area 22 -60 21 20 -61 20");
        JsonObject s = readArea("{}").getAsJsonObject("summary");
        assertEquals("litematica_selection", s.get("source").getAsString());
        assertEquals("{\"x\":20,\"y\":-61,\"z\":20}", s.getAsJsonObject("bounds").get("min").toString());
        assertEquals("{\"x\":22,\"y\":-60,\"z\":21}", s.getAsJsonObject("bounds").get("max").toString());
        assertEquals(6, s.getAsJsonObject("blocks").get("grass_block").getAsInt());
    }

    /** Dispatches read_area as the backend calls it, letting the client tick until it answers. */
    private static JsonObject readArea(String args) throws Exception {
        CompletableFuture<String> f = session.tools().dispatch(new ServerMessage.ToolCall("r1",
                WorldTools.READ_AREA, JsonParser.parseString(args).getAsJsonObject()));
        await("read_area's answer (200 ticks)", 200, f::isDone);
        JsonObject o = JsonParser.parseString(f.get()).getAsJsonObject();
        assertTrue(o.get("ok").getAsBoolean(), o.toString());
        return o.getAsJsonObject("result");
    }
}
