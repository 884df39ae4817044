/*
 * Checks that reading a placed ghost schematic changes each block's facing and axis states by the
 * mirror first and then the rotation. The test exports a two-block strip holding an east-facing
 * stair and an x-axis log, and reads it back with a front-to-back mirror and a clockwise quarter
 * turn. It compares the expected state strings of both cells.
 */
package dk.solmevia.litematica;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

class GhostExpectedStatesTest {

    @TempDir
    Path gameDir;

    /** A placed ghost expects its facing and axis states mirrored first, then rotated. */
    @Test
    void expectedStatesAreMirroredThenRotated() throws Exception {
        FabricLoader.setGameDir(gameDir);
        List<BlockState> states = new ArrayList<>();
        for (String s : List.of("minecraft:oak_stairs[facing=east,half=bottom]", "minecraft:oak_log[axis=x]")) {
            states.add(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, s, false).blockState());
        }
        byte[] bytes = LitematicExport.write("turned", "tester", "", new BlockPos(0, 64, 0), new BlockPos(1, 64, 0),
                new int[] {0, 1}, states);
        Path file = gameDir.resolve("architect/builds/turned.litematic");
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);

        BuiltProgress.Schematic read = GhostSchematicReader.read(file, Mirror.FRONT_BACK, Rotation.CLOCKWISE_90,
                1_000_000).schematic();

        // East mirrored front-to-back is west, turned clockwise is north (rotating first would give south).
        assertEquals("minecraft:oak_stairs[facing=north,half=bottom,shape=straight,waterlogged=false]",
                read.expected()[read.cells()[0]]);
        // A quarter turn swaps the x and z axes, and mirroring leaves an axis unchanged, so axis=x
        // becomes axis=z.
        assertEquals("minecraft:oak_log[axis=z]", read.expected()[read.cells()[1]]);
    }
}
