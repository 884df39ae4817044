package dk.solmevia.ghost.progress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class PlacementTransformTest {

    @Test
    void mirrorsFirstThenRotatesAboutTheOrigin() {
        PlacementTransform t = new PlacementTransform(100, 64, 200, "CLOCKWISE_90", "LEFT_RIGHT");
        // Mirror (2,3,5) to (2,3,-5), then turn (x,z) into (-z,x): (5,3,2). Rotating first would
        // give (-5,3,-2).
        assertArrayEquals(new int[]{105, 67, 202}, t.world(2, 3, 5));
        // A half turn puts a 3x2x4 box at the origin on the negative side, normalized.
        assertArrayEquals(new int[]{98, 64, 197, 100, 65, 200},
                new PlacementTransform(100, 64, 200, "CLOCKWISE_180", "NONE").worldBox(0, 0, 0, 3, 2, 4));
    }
}
