package dk.solmevia.world.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class StateInternerTest {

    /** A state with properties is keyed by its full state string and parses back to the very same state. */
    @Test
    void stateWithPropertiesSurvivesKeyAndParseBack() throws Exception {
        BlockState stairs = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK,
                "minecraft:oak_stairs[facing=east,half=top,waterlogged=true]", false).blockState();
        StateTable table = new StateTable();
        int id = new StateInterner(table).id(stairs);

        assertEquals("minecraft:oak_stairs[facing=east,half=top,shape=straight,waterlogged=true]", table.key(id));
        // A fresh interner over the same table has no cached state, so it resolves the key through the parser.
        assertSame(stairs, new StateInterner(table).state(id));
    }
}
