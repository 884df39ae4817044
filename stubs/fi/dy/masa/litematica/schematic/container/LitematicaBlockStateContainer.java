// Stand-in replacement for Litematica's LitematicaBlockStateContainer (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic.container;

import java.util.List;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A region's cells: palette indices in a bit array, ordered (y * sizeZ + z) * sizeX + x. The
 * palette starts with air at index 0 and grows on set; the array widens when it must.
 */
public class LitematicaBlockStateContainer {
    private final int sizeX, sizeY, sizeZ;
    private final long volume;
    private final LitematicaBlockStatePalette palette;
    private LitematicaBitArray storage;

    /** An all-air container. */
    public LitematicaBlockStateContainer(int sizeX, int sizeY, int sizeZ) {
        this(sizeX, sizeY, sizeZ, List.of(Blocks.AIR.defaultBlockState()), null);
    }

    /** A container over a read palette and packed array (null for all zeros). */
    public LitematicaBlockStateContainer(int sizeX, int sizeY, int sizeZ, List<BlockState> palette, long[] packed) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.volume = (long) sizeX * sizeY * sizeZ;
        this.palette = new LitematicaBlockStatePalette(palette.isEmpty() ? List.of(Blocks.AIR.defaultBlockState()) : palette);
        this.storage = new LitematicaBitArray(bitsFor(this.palette.getPaletteSize()), volume, packed);
    }

    /** The width the file format uses for a palette of this size: max(2, ceil(log2(size))). */
    public static int bitsFor(int paletteSize) {
        return Math.max(2, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize) - 1));
    }

    public Vec3i getSize() { return new Vec3i(sizeX, sizeY, sizeZ); }
    public ILitematicaBlockStatePalette getPalette() { return palette; }
    public LitematicaBitArray getArray() { return storage; }

    private long index(int x, int y, int z) {
        return ((long) y * sizeZ + z) * sizeX + x;
    }

    public BlockState get(int x, int y, int z) {
        BlockState s = palette.getBlockState(storage.getAt(index(x, y, z)));
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    public void set(int x, int y, int z, BlockState state) {
        int id = palette.idFor(state);
        int bits = bitsFor(palette.getPaletteSize());
        if (bits > storage.getBitsPerEntry()) {
            LitematicaBitArray wider = new LitematicaBitArray(bits, volume);
            for (long i = 0; i < volume; i++) wider.setAt(i, storage.getAt(i));
            storage = wider;
        }
        storage.setAt(index(x, y, z), id);
    }
}
