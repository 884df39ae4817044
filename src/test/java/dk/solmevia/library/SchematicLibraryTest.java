/*
 * Tests the schematic library end to end through its slash commands and tools, against a temporary
 * game folder. The test writes two readable .litematic files, one of them in a subfolder, and one
 * three-byte file that cannot be read. It builds the library with executors that run work on the
 * calling thread and wires it into SlashCommands and a ToolRegistry. It then runs /library rescan
 * and /library and checks the messages they show. Finally it searches through the search tool and
 * fetches the hit's bytes through the read tool.
 */
package dk.solmevia.library;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;
import dk.solmevia.litematica.export.LitematicExport;
import dk.solmevia.litematica.library.LitematicaLibraryReader;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.tools.ToolRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchematicLibraryTest {

    @TempDir
    Path gameDir;

    /**
     * /library rescan indexes the schematics folder, counting an unreadable file as skipped, not indexed;
     * library_search finds a file by size and palette, library_read returns it.
     */
    @Test
    void rescanThenSearchAndRead() throws Exception {
        // Points FabricLoader at the temporary folder, so files derived from the game folder, such
        // as the index, land inside it.
        FabricLoader.setGameDir(gameDir);
        Path schematics = gameDir.resolve("schematics");
        Path house = schematics.resolve("builds/house.litematic");
        Files.createDirectories(house.getParent());
        Files.write(house, litematic(5, 4, 6, "minecraft:stone_bricks"));
        Files.write(schematics.resolve("pile.litematic"), litematic(2, 2, 2, "minecraft:dirt"));
        Files.write(schematics.resolve("broken.litematic"), new byte[]{1, 2, 3});

        SchematicLibrary lib = new SchematicLibrary(gameDir.resolve("architect"), schematics,
                new LitematicaLibraryReader(), true, Runnable::run, Runnable::run);
        SlashCommands commands = new SlashCommands();
        LibraryCommands.register(commands, lib, on -> {});
        ToolRegistry tools = new ToolRegistry();
        LibraryTools.register(tools, new LibraryTools(schematics, lib::enabled, lib::available, lib::index),
                Runnable::run, name -> {});
        List<Tr> shown = new ArrayList<>();
        // Records every message the commands show, so the first and last can be inspected below.
        CommandContext ctx = new CommandContext() {
            @Override public void clearConversation() {}
            @Override public void showSystemMessage(Tr message) { shown.add(message); }
        };
        commands.execute("/library rescan", ctx);
        commands.execute("/library", ctx);
        assertEquals("architect.library.done", shown.get(0).key(), shown.toString());
        // The element types matter: List.equals compares with equals, and a Long never equals an
        // Integer.
        assertEquals(List.of(2L, 3, 1L), shown.get(0).args().subList(0, 3));
        Tr status = shown.get(shown.size() - 1);
        assertEquals("architect.library.status.on", status.key(), shown.toString());
        assertEquals(List.of(2, 1), status.args().subList(0, 2));

        JsonObject query = new JsonObject();
        query.addProperty("query", "5x4x6 stone bricks");
        // The query gives the house's dimensions and block name in words, which should rank the
        // stone-brick house first.
        JsonObject found = call(tools, LibraryTools.SEARCH, query);
        assertEquals(2, found.get("indexed").getAsInt());
        JsonObject hit = found.getAsJsonArray("results").get(0).getAsJsonObject();
        assertEquals("builds/house.litematic", hit.get("path").getAsString());
        assertEquals("[5,4,6]", hit.get("size").toString());
        assertEquals(5 * 4 * 6, hit.get("blocks").getAsInt());
        assertEquals(5 * 4 * 6, hit.getAsJsonObject("palette").get("stone_bricks").getAsInt());
        assertTrue(hit.has("sketch") && hit.has("silhouette"), hit.toString());

        JsonObject id = new JsonObject();
        id.addProperty("id", hit.get("id").getAsString());
        JsonObject read = call(tools, LibraryTools.READ, id);
        // The read tool returns the file's bytes unchanged as Base64, so decoding must give back
        // the exact file.
        assertArrayEquals(Files.readAllBytes(house), Base64.getDecoder().decode(read.get("litematic_base64").getAsString()));
        assertTrue(Files.isRegularFile(gameDir.resolve("architect/library/index.json")));
    }

    private static byte[] litematic(int sx, int sy, int sz, String block) throws Exception {
        BlockState state = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, block, false).blockState();
        // An all-zero cell array points every cell at palette entry 0, the single given state; the
        // corners are inclusive, so the far corner is size minus one on each axis.
        return LitematicExport.write("test", "tester", "", new BlockPos(0, 64, 0),
                new BlockPos(sx - 1, 64 + sy - 1, sz - 1), new int[sx * sy * sz], List.of(state));
    }

    private static JsonObject call(ToolRegistry tools, String name, JsonObject args) {
        JsonObject frame = JsonParser.parseString(
                tools.dispatch(new ServerMessage.ToolCall("c1", name, args)).join()).getAsJsonObject();
        assertTrue(frame.get("ok").getAsBoolean(), frame.toString());
        return frame.getAsJsonObject("result");
    }
}
