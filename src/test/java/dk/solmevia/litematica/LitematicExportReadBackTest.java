/*
 * Checks that an area written by LitematicExport comes back through GhostSchematicReader with the
 * same block in every cell. The test fills a 5 by 3 by 4 box with a repeating pattern of empty
 * cells and five states, some with properties. It writes the file under the game folder and reads
 * it without mirror or rotation. It then compares the bounds and each cell's serialized state.
 */
package dk.solmevia.litematica;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dk.solmevia.ghost.progress.BuiltProgress;
import dk.solmevia.litematica.export.LitematicExport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LitematicExportReadBackTest {

    @TempDir
    Path gameDir;

    /** An area exported to a .litematic reads back, through the ghost reader, with the same blocks in the same cells. */
    @Test
    void exportedAreaReadsBackWithTheSameBlocks() throws Exception {
        FabricLoader.setGameDir(gameDir);
        // Five states plus air need three bits per cell, so some cells straddle two longs.
        List<BlockState> states = new ArrayList<>();
        for (String s : List.of("minecraft:stone", "minecraft:oak_stairs[facing=east,half=top]",
                "minecraft:glass", "minecraft:oak_planks", "minecraft:oak_log[axis=x]")) {
            states.add(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, s, false).blockState());
        }
        // Corners are inclusive: 14 - 10 + 1 = 5, 66 - 64 + 1 = 3 and -2 - (-5) + 1 = 4, matching
        // the 60 cells.
        BlockPos min = new BlockPos(10, 64, -5), max = new BlockPos(14, 66, -2);
        int[] cells = new int[5 * 3 * 4];
        // i = 0 gives -1, i = 1 gives state 0, i = 5 gives state 4 and i = 6 starts over at -1.
        for (int i = 0; i < cells.length; i++) cells[i] = i % 6 - 1; // -1 (empty), then states 0 to 4
        byte[] bytes = LitematicExport.write("area", "tester", "read back", min, max, cells, states);
        Path file = gameDir.resolve("architect/builds/area.litematic");
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);

        BuiltProgress.Schematic read = GhostSchematicReader.read(file, Mirror.NONE, Rotation.NONE, 1_000_000).schematic();

        assertNotNull(read);
        // The read schematic starts at the local origin, not at the exported world corner, and
        // keeps the box's size.
        assertArrayEquals(new int[] {0, 0, 0, 5, 3, 4},
                new int[] {read.minX(), read.minY(), read.minZ(), read.sx(), read.sy(), read.sz()});
        for (int i = 0; i < cells.length; i++) {
            // Both sides are reduced to the serialized state string, or null for an empty cell,
            // and compared cell by cell in the same index order.
            String want = cells[i] < 0 ? null : BlockStateParser.serialize(states.get(cells[i]));
            String got = read.cells()[i] < 0 ? null : read.expected()[read.cells()[i]];
            assertEquals(want, got, "cell " + i);
        }
    }
}
