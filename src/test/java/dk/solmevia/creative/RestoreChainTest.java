package dk.solmevia.creative;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dk.solmevia.world.AreaBounds;

import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

import org.junit.jupiter.api.Test;

class RestoreChainTest {

    /** A snapshot holding the given cells (positions are opaque packed longs here). */
    private record Snapshot(Map<Long, String> states) implements RestoreChain.Cells {
        @Override public AreaBounds bounds() { return new AreaBounds(0, 0, 0, 0, 0, 0); }
        @Override public String state(long pos) { return states.get(pos); }
        @Override public void forEachCell(LongConsumer out) { states.keySet().forEach(out::accept); }
    }

    @Test
    void newestLayerDecidesUnwindsOwnChainAndKeepsPlayerChanges() {
        // Older placement: changed 5, 10, 20, 40; only 5 and 40 still hold what it placed.
        RestoreChain.Layer older = new RestoreChain.Layer(
                new long[]{5, 10, 20, 40},
                new String[]{"minecraft:sand", "minecraft:oak_planks", "minecraft:bricks", "minecraft:sand"},
                new long[]{5, 40},
                new Snapshot(Map.of(5L, "minecraft:air", 10L, "minecraft:grass_block[snowy=false]",
                        20L, "minecraft:air", 40L, "minecraft:water[level=0]")));
        // Newer placement over it: 10 was still the older planks, 20 had been changed by the player
        // to stone, and the player changed 30 after this placement.
        RestoreChain.Layer newer = new RestoreChain.Layer(
                new long[]{10, 20, 30},
                new String[]{"minecraft:glass", "minecraft:glass", "minecraft:dirt"},
                new long[]{20, 10},
                new Snapshot(Map.of(10L, "minecraft:oak_planks", 20L, "minecraft:stone", 30L, "minecraft:air")));
        List<RestoreChain.Layer> layers = List.of(newer, older);

        RestoreChain.Result r = RestoreChain.compose(layers);

        assertArrayEquals(new long[]{5, 10, 20, 40}, r.cells());
        assertArrayEquals(new int[]{1, 1, 0, 1}, r.source());
        assertEquals(1, r.kept());
        assertEquals(4, r.size());
        assertEquals("minecraft:grass_block[snowy=false]", r.state(layers, 1));
        assertEquals("minecraft:stone", r.state(layers, 2));
    }
}
