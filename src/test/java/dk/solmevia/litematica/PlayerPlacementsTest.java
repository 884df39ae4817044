/*
 * Checks, in a full client started by the host, how the player's own Litematica placement and the
 * client's ghost are listed. The test places a one-block schematic through Litematica and expects
 * list_placements and the live state to report it as the player's. It then places a ghost named
 * Hut with update_ghost and quits. Next it starts a second JVM whose main starts the game again on
 * the same folder and prints list_placements, and it looks for the Hut ghost in that output.
 */
package dk.solmevia.litematica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.solmevia.ArchitectClient;
import dk.solmevia.HostTest;
import dk.solmevia.litematica.export.LitematicExport;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.state.LiveState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.host.Host;

/** The player's own Litematica placement, and Litematica's placements across a restart on the same game folder. */
class PlayerPlacementsTest extends HostTest {

    @Override
    protected boolean withBackend() {
        // Tool calls are sent straight from the test through the session's tool registry.
        return false;
    }

    /** The player's placement is theirs in list_placements and the message state; the ghost is placed again after a restart. */
    @Test
    void playersPlacementIsListedAndTheGhostComesBackAfterARestart() throws Exception {
        byte[] house = LitematicExport.write("house", "tester", "", BlockPos.ZERO, BlockPos.ZERO, new int[] {0},
                List.of(Blocks.STONE.defaultBlockState()));
        Files.createDirectories(gameDir.resolve("schematics"));
        Files.write(gameDir.resolve("schematics/house.litematic"), house);
        // Placed through the Litematica command, not through the client's tools, so
        // list_placements must report it with architect false.
        host.line("litematica place house.litematic 10 -60 10");
        JsonObject listed = call("list_placements", "{}").getAsJsonArray("placements").get(0).getAsJsonObject();
        assertEquals("house", listed.get("name").getAsString());
        assertEquals(false, listed.get("architect").getAsBoolean());
        assertEquals("[\"house\"]", LiveState.read(Minecraft.getInstance()).getAsJsonObject("own_placements").get("names").toString());

        call("update_ghost", "{\"origin\":{\"x\":5,\"y\":-60,\"z\":5},\"name\":\"Hut\",\"litematic_base64\":\""
                + Base64.getEncoder().encodeToString(house) + "\"}");
        host.quit();
        // Runs this class's main in a fresh JVM with the same classpath, passing the game folder,
        // so the second game sees only what the first left on disk.
        Process restart = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), PlayerPlacementsTest.class.getName(), gameDir.toString())
                .redirectErrorStream(true).start();
        String out = new String(restart.getInputStream().readAllBytes());
        // The exit code must be 0, and the process output is shown when either assertion fails.
        assertEquals(0, restart.waitFor(), out);
        assertTrue(out.contains("\"name\":\"Hut\",\"architect\":true,\"origin\":{\"x\":5,\"y\":-60,\"z\":5}"), out);
    }

    /** The restart: the game started again on the folder, printing what list_placements lists. */
    public static void main(String[] args) throws Exception {
        host = Host.start(Path.of(args[0]), 1);
        session = ArchitectClient.session();
        System.out.println(call("list_placements", "{}"));
        host.quit();
        // Exits explicitly so the child JVM ends and waitFor returns in the parent.
        System.exit(0);
    }

    /** Dispatches a tool as the backend calls it, letting the client tick until it answers. */
    private static JsonObject call(String tool, String args) throws Exception {
        CompletableFuture<String> f = session.tools().dispatch(new ServerMessage.ToolCall("c", tool,
                JsonParser.parseString(args).getAsJsonObject()));
        // Polls until the future completes, since the answer depends on client ticks running.
        await(tool + "'s answer", f::isDone);
        JsonObject o = JsonParser.parseString(f.get()).getAsJsonObject();
        assertTrue(o.get("ok").getAsBoolean(), o.toString());
        return o.getAsJsonObject("result");
    }
}
