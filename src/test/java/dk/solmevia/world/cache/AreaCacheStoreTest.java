/*
 * Saves one mixed stone and air section for a world and dimension, runs AreaFiles.prune over the
 * same folder, and checks that a new AreaCacheStore loads every cell back to the same state key.
 * It then writes text over the cache file and expects an empty cache that still accepts a new
 * section.
 */
package dk.solmevia.world.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.solmevia.world.AreaFiles;
import dk.solmevia.world.BlockGrid;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AreaCacheStoreTest {

    @TempDir
    Path areas;

    /** A saved cache loads back whole, survives the area-file pruning beside it, and a bad file loads as an empty cache. */
    @Test
    void savedCacheLoadsBackAndBadFileLoadsEmpty() throws Exception {
        String world = "server:play.example:25565";
        String dim = "minecraft:overworld";
        StateTable table = new StateTable();
        int stone = table.intern("minecraft:stone", BlockGrid.Kind.SOLID);
        int air = table.intern("minecraft:air", BlockGrid.Kind.AIR);
        int[] cells = new int[CachedSection.CELLS];
        // i % 3 == 0 makes cells 0, 3, 6 and so on stone and the rest air, so the section is not
        // uniform.
        for (int i = 0; i < cells.length; i++) cells[i] = i % 3 == 0 ? stone : air;
        long key = Sections.key(-2, -4, 7);
        new AreaCacheStore(areas).save(world, dim, table, List.of(CachedSection.of(key, cells, 5)));
        AreaFiles.prune(areas, 0);

        AreaCache loaded = new AreaCacheStore(areas).load(world, dim);
        CachedSection s = loaded.get(key);
        for (int i = 0; i < cells.length; i++) {
            // Compares keys through each table instead of raw ids, so the check holds whatever ids
            // the loaded table assigns; s.get(i) is an index into s.palette(), not a state id.
            assertEquals(table.key(cells[i]), loaded.table().key(s.palette()[s.get(i)]), "cell " + i);
        }

        Files.writeString(new AreaCacheStore(areas).file(world, dim), "not a cache");
        AreaCache bad = new AreaCacheStore(areas).load(world, dim);
        assertEquals(0, bad.size());
        bad.put(CachedSection.uniform(key, bad.table().intern("minecraft:dirt", BlockGrid.Kind.SOLID), 1), 1);
        assertTrue(bad.get(key) != null);
    }
}
