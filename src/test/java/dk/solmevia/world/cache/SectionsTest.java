package dk.solmevia.world.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SectionsTest {

    /** Section keys (written to the disk cache) give back their coordinates, signs included, at the world's extremes. */
    @Test
    void keysRoundTrip() {
        int[][] sections = {{0, 0, 0}, {-1, -1, -1}, {117_187, -4, -117_188}, {-1_875_000, 2047, 1_875_000}};
        for (int[] c : sections) {
            long key = Sections.key(c[0], c[1], c[2]);
            assertEquals(c[0], Sections.x(key));
            assertEquals(c[1], Sections.y(key));
            assertEquals(c[2], Sections.z(key));
            assertEquals(Sections.chunk(c[0], c[2]), Sections.chunkOf(key));
        }
        assertEquals(-1, Sections.of(-1));
        assertEquals(-2, Sections.of(-17));
    }
}
