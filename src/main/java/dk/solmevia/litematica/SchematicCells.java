/*
 * Presents a Litematica schematic as a grid of map colours. The factory walks each subregion that
 * has both a size and a block container, fixes its corner, resolves its palette to one int colour
 * per entry, and widens a shared bounding box. colorAt then takes coordinates relative to that
 * box's minimum corner, turns them into schematic space and reads the packed palette index of the
 * first region that gives the cell a colour. The regions and bounds are fixed at construction, and
 * a colour of 0 stands for an empty cell throughout.
 */
package dk.solmevia.litematica;

import dk.solmevia.map.CellSource;
import dk.solmevia.map.MapColors;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.ILitematicaBlockStatePalette;
import fi.dy.masa.litematica.schematic.container.LitematicaBitArray;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

import org.jspecify.annotations.Nullable;

/**
 * A {@link CellSource} over a build's schematic. It reads the block palette,
 * resolving colours once per palette entry rather than per block.
 */
public final class SchematicCells implements CellSource {

        /**
         * Regions in the order the schematic's position map yielded them; colorAt tries them in
         * this order, so the order decides which overlapping region shows.
         */
        private final List<Region> regions;
        /**
         * Minimum corner of the union of all regions, in schematic space; colorAt adds it to its
         * arguments.
         */
        private final int minX;
        private final int minY;
        private final int minZ;
        /**
         * Extents of that union, taken as exclusive maximum minus minimum, so valid colorAt
         * arguments run from 0 to size minus one on each axis.
         */
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;

        private SchematicCells(List<Region> regions, int minX, int minY, int minZ,
                        int sizeX, int sizeY, int sizeZ) {
                this.regions = regions;
                this.minX = minX;
                this.minY = minY;
                this.minZ = minZ;
                this.sizeX = sizeX;
                this.sizeY = sizeY;
                this.sizeZ = sizeZ;
        }

        /** The build at a known path on disk; null when it won't read. */
        public static @Nullable SchematicCells open(Path file) {
                // getOrLoadBuild confines the path to the builds folder first, so a path outside
                // it throws IllegalArgumentException rather than returning null.
                LitematicaSchematic schematic = SchematicLoads.getOrLoadBuild(file);
                return schematic == null ? null : of(schematic);
        }

        /** The schematic's cells, or null when it has no readable regions. */
        public static @Nullable SchematicCells of(LitematicaSchematic schematic) {
                List<Region> regions = new ArrayList<>();
                // The bounds start inverted so the first region sets them outright.
                int minX = Integer.MAX_VALUE;
                int minY = Integer.MAX_VALUE;
                int minZ = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int maxY = Integer.MIN_VALUE;
                int maxZ = Integer.MIN_VALUE;

                Map<String, BlockPos> sizes = schematic.getAreaSizes();
                for (Map.Entry<String, BlockPos> e : schematic.getAreaPositions().entrySet()) {
                        BlockPos pos = e.getValue();
                        BlockPos size = sizes.get(e.getKey());
                        LitematicaBlockStateContainer c = schematic.getSubRegionContainer(e.getKey());
                        // A region lacking either its size or its container is skipped rather than
                        // failing the whole schematic.
                        if (size == null || c == null) continue;
                        // Corner plus extent per axis. A negative extent measures
                        // back from that corner.
                        int rx = size.getX() < 0 ? pos.getX() + size.getX() + 1 : pos.getX();
                        // Same rule on Y and Z as on X: a corner of 10 with an extent of -4 gives
                        // 10 - 4 + 1 = 7, so the region spans 7 to 10.
                        int ry = size.getY() < 0 ? pos.getY() + size.getY() + 1 : pos.getY();
                        int rz = size.getZ() < 0 ? pos.getZ() + size.getZ() + 1 : pos.getZ();
                        // The span is taken from the container's size rather than from the signed
                        // area size.
                        Vec3i cs = c.getSize();
                        regions.add(new Region(
                                        c.getArray(),
                                        colors(c.getPalette()),
                                        rx,
                                        ry,
                                        rz,
                                        cs.getX(),
                                        cs.getY(),
                                        cs.getZ()));
                        minX = Math.min(minX, rx);
                        minY = Math.min(minY, ry);
                        minZ = Math.min(minZ, rz);
                        // Maxima are exclusive: a region at 7 with a container width of 4 pushes
                        // maxX to 11, and a lone region then gives sizeX 11 - 7 = 4.
                        maxX = Math.max(maxX, rx + cs.getX());
                        maxY = Math.max(maxY, ry + cs.getY());
                        maxZ = Math.max(maxZ, rz + cs.getZ());
                }
                // No usable region means no bounds at all, so callers get null instead of a grid
                // with inverted extents.
                if (regions.isEmpty()) return null;
                return new SchematicCells(
                                List.copyOf(regions), minX, minY, minZ, maxX - minX, maxY - minY, maxZ - minZ);
        }

        /** A palette resolved to colours once per palette entry, not per block. */
        private static int[] colors(ILitematicaBlockStatePalette palette) {
                // Entry i of the result holds the colour of palette index i, which is the value
                // the packed array stores per block, so colorAt needs one array read per cell.
                int n = palette.getPaletteSize();
                int[] out = new int[n];
                for (int i = 0; i < n; i++) out[i] = colorOf(palette.getBlockState(i));
                return out;
        }

        /** Empty for a missing state, air and structure voids. */
        public static int colorOf(@Nullable BlockState s) {
                // 0 is the empty colour that colorAt skips past, letting a later region show
                // through.
                if (s == null || s.isAir() || s.is(Blocks.STRUCTURE_VOID)) return 0;
                // The map colour is asked for with an empty block getter at the origin, so it
                // depends on the state alone, not on any real neighbourhood.
                MapColor mc = s.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                return MapColors.forBlock(false, mc == MapColor.NONE, mc.col);
        }

        @Override
        public int minX() {
                return minX;
        }

        @Override
        public int minY() {
                return minY;
        }

        @Override
        public int minZ() {
                return minZ;
        }

        @Override
        public int sizeX() {
                return sizeX;
        }

        @Override
        public int sizeY() {
                return sizeY;
        }

        @Override
        public int sizeZ() {
                return sizeZ;
        }

        @Override
        public int colorAt(int x, int y, int z) {
                // Arguments are offsets from the minimum corner; adding it turns them into the
                // schematic coordinates that all regions share.
                int ax = minX + x;
                int ay = minY + y;
                int az = minZ + z;
                for (Region r : regions) {
                        int lx = ax - r.x;
                        int ly = ay - r.y;
                        int lz = az - r.z;
                        // Cells outside this region's box are left to the next region.
                        if (lx < 0 || ly < 0 || lz < 0 || lx >= r.sx || ly >= r.sy || lz >= r.sz) continue;
                        // Packed order is Y, then Z, then X: with sx 4 and sz 3, local (1, 2, 0)
                        // reads index (2 * 3 + 0) * 4 + 1 = 25. The long cast keeps the product
                        // from overflowing int on large regions.
                        int p = r.array.getAt(((long) ly * r.sz + lz) * r.sx + lx);
                        // A palette index beyond the colour table counts as empty.
                        int c = p >= 0 && p < r.colors.length ? r.colors[p] : 0;
                        // The first region with a colour here wins.
                        if (c != 0) return c;
                }
                // No region coloured the cell, which includes coordinates outside every region.
                return 0;
        }

        /** A subregion's packed states and where they sit in schematic space. */
        private record Region(
                        LitematicaBitArray array, int[] colors, int x, int y, int z, int sx, int sy, int sz) {}
}
