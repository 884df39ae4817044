package dk.solmevia.world;

import java.util.Arrays;
import java.util.List;

/**
 * A region of the world as an indexed grid of block kinds. No Minecraft types, so it is
 * unit-testable.
 */
public final class BlockGrid {
    /** Coarse classification of a block. */
    public enum Kind {
        /** Empty space. */
        AIR,
        /** A solid block. */
        SOLID,
        /** Any other non-liquid block. */
        NON_SOLID,
        /** Water. */
        WATER,
        /** Lava. */
        LAVA
    }

    public record BlockInfo(String id, Kind kind) {
    }

    private final AreaBounds bounds;
    private final List<BlockInfo> palette;
    /**
     * With sizeX 4 and sizeZ 3, (x=1, y=2, z=1) sits at (2*3+1)*4+1 = 29.
     */
    private final int[] cells; // y-major: ((y * sizeZ) + z) * sizeX + x, values index the palette

    /**
     * The palette is copied into an unmodifiable list, but the cells array is kept as given. set()
     * writes into the caller's array, and outside changes to it show here.
     */
    public BlockGrid(AreaBounds bounds, List<BlockInfo> palette, int[] cells) {
        if (cells.length != bounds.volume()) {
            throw new IllegalArgumentException(
                    "cells.length " + cells.length + " != volume " + bounds.volume());
        }
        this.bounds = bounds;
        this.palette = List.copyOf(palette);
        this.cells = cells;
    }

    /** A grid of the given region filled with one palette index. */
    public static BlockGrid filled(AreaBounds bounds, List<BlockInfo> palette, int fill) {
        // toIntExact throws ArithmeticException when the volume exceeds the int range.
        int[] cells = new int[Math.toIntExact(bounds.volume())];
        Arrays.fill(cells, fill);
        return new BlockGrid(bounds, palette, cells);
    }

    public AreaBounds bounds() {
        return bounds;
    }

    public List<BlockInfo> palette() {
        return palette;
    }

    public int sizeX() {
        return bounds.sizeX();
    }

    public int sizeY() {
        return bounds.sizeY();
    }

    public int sizeZ() {
        return bounds.sizeZ();
    }

    /**
     * Coordinates are not checked one by one, so an out-of-range x or z can land on another cell
     * instead of throwing. Callers keep 0 <= x < sizeX, and likewise for y and z.
     */
    public int index(int x, int y, int z) {
        return (y * sizeZ() + z) * sizeX() + x;
    }

    public int get(int x, int y, int z) {
        return cells[index(x, y, z)];
    }

    public void set(int x, int y, int z, int paletteIndex) {
        cells[index(x, y, z)] = paletteIndex;
    }

    /** Raw cell value by flat index — {@link #UNLOADED} included. Facts code reads cells this way. */
    public int rawCell(int index) {
        return cells[index];
    }

    public int cellCount() {
        return cells.length;
    }

    /**
     * Cell value for a position in an unloaded chunk — "not known", as opposed to "air". It is not
     * a palette index.
     */
    public static final int UNLOADED = -1;
}
