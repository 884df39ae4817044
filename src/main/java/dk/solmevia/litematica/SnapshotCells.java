/*
 * Reads a baseline snapshot into per-region block lookups keyed by packed world positions. read
 * loads and checks the file through SchematicLoads, measures the union of all subregions in a
 * first pass, then in a second pass builds each region shifted so that union starts at 0, 0, 0,
 * carrying its packed array, resolved states, their serialized names and its block-entity map.
 * Lookups decode a packed BlockPos, find the first region whose box holds it and index the palette
 * arrays by the packed value. at makes a moved copy that shares those arrays, and forEachCell
 * walks every region's cells.
 */
package dk.solmevia.litematica;

import dk.solmevia.creative.RestoreChain;
import dk.solmevia.litematica.compat.SchematicNbt;
import dk.solmevia.world.AreaBounds;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.LitematicaBitArray;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A baseline's blocks, read from a snapshot file over the schematic's palette
 * and packed block array. Each palette entry's state name is serialized once.
 */
public final class SnapshotCells implements RestoreChain.Cells {

    /**
     * Regions in schematic position-map order; regionAt returns the first that contains a cell, so
     * where boxes overlap the earlier region answers.
     */
    private final List<Region> regions;
    /**
     * Inclusive bounds of the union of all regions, in the same coordinates as the regions'
     * corners.
     */
    private final AreaBounds bounds;

    private SnapshotCells(List<Region> regions, AreaBounds bounds) {
        this.regions = regions;
        this.bounds = bounds;
    }

    /**
     * Read a baseline. Its regions are stored relative to their common minimum
     * corner, so its bounds start at 0, 0, 0.
     */
    public static SnapshotCells read(Path file) throws IOException {
        // readNbt and fromNbt each confine the path to the builds or snapshots folder and throw
        // IllegalArgumentException outside them; fromNbt also throws when Litematica cannot build
        // a schematic.
        LitematicaSchematic schematic = SchematicLoads.fromNbt(file, SchematicLoads.readNbt(file));
        // First pass measures the bounds the regions are stored relative to.
        record Local(
                String name,
                int x,
                int y,
                int z,
                LitematicaBlockStateContainer c) {}
        List<Local> locals = new ArrayList<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        // These maxima are inclusive, unlike the map colour source's: a region at 5 with width 4
        // gives maxX 8.
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        Map<String, BlockPos> sizes = schematic.getAreaSizes();
        for (Map.Entry<String, BlockPos> e :
                schematic.getAreaPositions().entrySet()) {
            BlockPos pos = e.getValue();
            BlockPos size = sizes.get(e.getKey());
            var c = schematic.getSubRegionContainer(e.getKey());
            // Subregions missing a size or container are skipped.
            if (size == null || c == null) continue;
            // A negative extent counts back from the corner: corner 10 with extent -4 starts the
            // region at 7.
            int rx = size.getX() < 0 ? pos.getX() + size.getX() + 1 : pos.getX();
            int ry = size.getY() < 0 ? pos.getY() + size.getY() + 1 : pos.getY();
            int rz = size.getZ() < 0 ? pos.getZ() + size.getZ() + 1 : pos.getZ();
            Vec3i cs = c.getSize();
            locals.add(new Local(e.getKey(), rx, ry, rz, c));
            minX = Math.min(minX, rx);
            minY = Math.min(minY, ry);
            minZ = Math.min(minZ, rz);
            maxX = Math.max(maxX, rx + cs.getX() - 1);
            maxY = Math.max(maxY, ry + cs.getY() - 1);
            maxZ = Math.max(maxZ, rz + cs.getZ() - 1);
        }
        // A snapshot with no usable region fails as an I/O error here, not as a null result.
        if (locals.isEmpty()) throw new IOException("snapshot " + file.getFileName() + " has no regions");

        List<Region> regions = new ArrayList<>();
        for (var l : locals) {
            var c = l.c();
            var palette = c.getPalette();
            int n = palette.getPaletteSize();
            // states and names run parallel to the palette, so the packed value read for a cell
            // indexes both directly.
            BlockState[] states = new BlockState[n];
            String[] names = new String[n];
            for (int i = 0; i < n; i++) {
                BlockState s = palette.getBlockState(i);
                // A missing palette state becomes air, so neither array holds null.
                states[i] = s == null ? Blocks.AIR.defaultBlockState() : s;
                // The serialized state, as state() reports it.
                names[i] = BlockStateParser.serialize(states[i]);
            }
            // Block entities stay keyed by region-local position; blockEntity converts back by
            // subtracting the region corner.
            Map<BlockPos, ?> tiles = schematic.getBlockEntityMapForRegion(l.name());
            Vec3i cs = c.getSize();
            // Corners shift by the union's minimum so the bounds become 0-based: with minX 5, a
            // region at 9 lands at 4.
            regions.add(new Region(
                    l.x() - minX,
                    l.y() - minY,
                    l.z() - minZ,
                    cs.getX(),
                    cs.getY(),
                    cs.getZ(),
                    c.getArray(),
                    states,
                    names,
                    tiles == null ? Map.of() : tiles));
        }
        // Bounds span 0 to max minus min on each axis, so maxX 8 and minX 5 give 0 to 3.
        return new SnapshotCells(regions, new AreaBounds(0, 0, 0, maxX - minX, maxY - minY, maxZ - minZ));
    }

    /** A copy of this grid moved so its minimum corner sits at {@code origin}. */
    public SnapshotCells at(BlockPos origin) {
        // The moved copy reuses each region's array, states, names and tiles; only the corners
        // change.
        List<Region> moved = new ArrayList<>();
        for (var r : regions) {
            moved.add(new Region(
                    r.x() + origin.getX() - bounds.minX(),
                    r.y() + origin.getY() - bounds.minY(),
                    r.z() + origin.getZ() - bounds.minZ(),
                    r.sx(),
                    r.sy(),
                    r.sz(),
                    r.array(),
                    r.states(),
                    r.names(),
                    r.tiles()));
        }
        // Each axis moves by origin minus the current minimum: bounds starting at 0 moved to
        // origin (100, 64, -20) put a region at x 3 at 103, and the size stays the same.
        int dx = origin.getX() - bounds.minX(), dy = origin.getY() - bounds.minY(), dz = origin.getZ() - bounds.minZ();
        return new SnapshotCells(
                moved,
                new AreaBounds(
                        bounds.minX() + dx,
                        bounds.minY() + dy,
                        bounds.minZ() + dz,
                        bounds.maxX() + dx,
                        bounds.maxY() + dy,
                        bounds.maxZ() + dz));
    }

    @Override
    public AreaBounds bounds() {
        return bounds;
    }

    private @Nullable Region regionAt(int x, int y, int z) {
        // First match wins; unlike the map colour source, an air cell in that region still
        // answers.
        for (var r : regions) if (r.contains(x, y, z)) return r;
        return null;
    }

    @Override
    public @Nullable String state(long pos) {
        int x = BlockPos.getX(pos), y = BlockPos.getY(pos), z = BlockPos.getZ(pos);
        var r = regionAt(x, y, z);
        // null marks a cell outside the baseline, which differs from a cell holding air.
        if (r == null) return null;
        // palette expects a cell inside r, which regionAt has just ensured.
        int p = r.palette(x, y, z);
        // The palette entry's serialized name; air for an index outside the palette.
        return p >= 0 && p < r.names().length
                ? r.names()[p]
                : BlockStateParser.serialize(Blocks.AIR.defaultBlockState());
    }

    /** The baseline's block, by the same palette lookup {@link #state} uses; air outside the baseline. */
    public BlockState blockState(long pos) {
        int x = BlockPos.getX(pos), y = BlockPos.getY(pos), z = BlockPos.getZ(pos);
        var r = regionAt(x, y, z);
        // Outside every region this answers air, where state answers null.
        if (r == null) return Blocks.AIR.defaultBlockState();
        int p = r.palette(x, y, z);
        return p >= 0 && p < r.states().length
                ? r.states()[p]
                : Blocks.AIR.defaultBlockState();
    }

    /**
     * The baseline's block-entity at a world cell (looked up in the region
     * holding it, at its region-local position), or {@code null} when it carries none.
     */
    public @Nullable CompoundTag blockEntity(long pos) {
        int x = BlockPos.getX(pos), y = BlockPos.getY(pos), z = BlockPos.getZ(pos);
        var r = regionAt(x, y, z);
        // No region, or a region with an empty tile map, means no block entity here.
        if (r == null || r.tiles().isEmpty()) return null;
        return SchematicNbt.blockEntityAt(r.tiles(), new BlockPos(x - r.x(), y - r.y(), z - r.z()));
    }

    @Override
    public void forEachCell(LongConsumer out) {
        // Loops go Y, then Z, then X, the same order as the packed array, so each region's cells
        // come out in storage order; a cell inside two regions is passed once per region.
        for (var r : regions)
            for (int y = r.y(); y < r.y() + r.sy(); y++)
                for (int z = r.z(); z < r.z() + r.sz(); z++)
                    for (int x = r.x(); x < r.x() + r.sx(); x++) out.accept(BlockPos.asLong(x, y, z));
    }

    /** One packed region of the baseline and where it sits. */
    private record Region(
            int x,
            int y,
            int z,
            int sx,
            int sy,
            int sz,
            LitematicaBitArray array,
            BlockState[] states,
            String[] names,
            Map<BlockPos, ?> tiles) {
        /**
         * Upper edges are exclusive: a corner of 4 and a size of 3 hold 4, 5 and 6.
         */
        boolean contains(int wx, int wy, int wz) {
            return wx >= x && wx < x + sx && wy >= y && wy < y + sy && wz >= z && wz < z + sz;
        }

        int palette(int wx, int wy, int wz) {
            // Same Y, Z, X packing as the array's storage; the result is only a valid index when
            // contains holds for the cell, and the long cast avoids int overflow.
            return array.getAt(((long) (wy - y) * sz + (wz - z)) * sx + (wx - x));
        }
    }
}
