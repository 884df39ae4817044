package dk.solmevia.ghost.progress;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BuiltProgressTest {

    @Test
    void halfBuiltGhostIsFiftyPercent() {
        // Four blocks in a 3x1x2 frame whose x = 2 column is empty.
        BuiltProgress.Schematic s = new BuiltProgress.Schematic(0, 0, 0, 3, 1, 2,
                new int[]{0, 0, -1, 1, 1, -1},
                new String[]{"minecraft:stone", "minecraft:oak_fence[east=false,north=false,south=false,waterlogged=false,west=false]"});
        // Placed at (10, 70, 10) with a half turn: local (x, 0, z) lands at (10 - x, 70, 10 - z).
        PlacementTransform t = new PlacementTransform(10, 70, 10, "CLOCKWISE_180", "NONE");
        Map<String, String> world = Map.of(
                "10,70,10", "minecraft:stone",
                "9,70,10", "minecraft:dirt",
                // The fence joined its neighbour by itself: still built.
                "10,70,9", "minecraft:oak_fence[east=true,north=false,south=false,waterlogged=false,west=false]");

        BuiltProgress.Figures f = BuiltProgress.measure(s, t, (x, y, z) -> world.get(x + "," + y + "," + z));

        assertEquals(4, f.total());
        assertEquals(2, f.built());
        assertEquals(1, f.missing());
        assertEquals(1, f.wrong());
        assertEquals(50, f.percent());
        assertEquals(Map.of("minecraft:stone", 1, "minecraft:oak_fence", 1), f.builtPerBlock());
    }
}
