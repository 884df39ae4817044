/*
 * Produces gzip compressed .litematic bytes in memory without touching disk. write fills one
 * region from a palette indexed cell array; writeRegions fills one region per box from a world
 * lookup and can also copy block entities. Both run their work inside
 * LitematicaDepsException.guard, build an AreaSelection, have Litematica create an empty schematic
 * from it, fill the region containers, set the metadata, convert to vanilla NBT through
 * SchematicNbt.write, and compress with NbtIo.writeCompressed. blockIdsAt loads a saved file and
 * reads block registry ids back out of its first region.
 */
package dk.solmevia.litematica.export;

import dk.solmevia.litematica.LitematicaDepsException;
import dk.solmevia.litematica.SchematicLoads;
import dk.solmevia.litematica.compat.SchematicNbt;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.SchematicMetadata;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.selection.AreaSelection;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.malilib.util.data.tag.CompoundData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

// Compressed .litematic bytes, built in memory through Litematica's own schematic classes.
public final class LitematicExport {
    private LitematicExport() {}

    // A single region schematic over min..max, filled from cells (indices into states, negative
    // for empty) laid out y-major, then z, then x.
    public static byte[] write(
            String name, String author, String description,
            BlockPos min, BlockPos max,
            int[] cells, List<BlockState>   states
    ) throws IOException {
        // The work is done in writeUnguarded; guard wraps that call and nothing else.
        return LitematicaDepsException.guard(() ->
                writeUnguarded(name, author, description, min, max, cells, states));
    }

    /**
     * Cell i maps to local (x, y, z) with i = (y * sz + z) * sx + x. For a box 3 wide in x and 2
     * deep in z, a layer has 6 cells, and i = 10 gives y = 1, rem = 4, z = 1, x = 1.
     */
    private static byte[] writeUnguarded(String name, String author, String description, BlockPos min, BlockPos max, int[] cells, List<BlockState> states) throws IOException {
        AreaSelection area = new AreaSelection();
        area.setName(name);
        // The box takes the schematic's own name, which is how getSubRegionContainer(name) finds
        // it below.
        area.addSubRegionBox(new Box(min, max, name), true);
        // The origin sits at the box minimum, the same corner that local coordinate 0 in the cell
        // array refers to.
        area.setExplicitOrigin(min);
        LitematicaSchematic schematic = LitematicaSchematic.createEmptySchematic(area, author);
        if (schematic == null) throw new IOException("Litematica could not create an empty schematic");

        // Open the region's container and fill it from the local state table.
        LitematicaBlockStateContainer container = schematic.getSubRegionContainer(name);
        if (container == null) throw new IOException("Litematica schematic has no region '" + name + "'");

        // Spans are inclusive, so min equal to max gives 1. Height is not needed because y comes
        // from dividing the index by a layer.
        int sx = max.getX() - min.getX() + 1, sz = max.getZ() - min.getZ() + 1;
        int layer = sx * sz;
        int nonAir = 0;

        for (int i = 0; i < cells.length; i++) {
            // A negative index marks an empty cell. A non-negative index must lie inside states,
            // or List.get throws.
            int p = cells[i]; if (p < 0) continue;
            BlockState state = states.get(p); if (state.isAir()) continue; // air is the empty container already
            int y = i / layer, rem = i - y * layer,
                    z = rem / sx,  x   = rem - z * sx;
            container.set(x, y, z, state);
            // Only blocks actually set are counted, and this count becomes the metadata's total
            // block count.
            nonAir++;
        }
        // One timestamp serves both creation and modification, so the two match.
        long now = System.currentTimeMillis();
        SchematicMetadata meta = schematic.getMetadata();
        meta.setDescription(description); meta.setTimeCreated(now); meta.setTimeModified(now);
        meta.setTotalBlocks(nonAir);

        // ByteArrayOutputStream holds everything in memory and needs no closing.
        CompoundTag tag = SchematicNbt.write(schematic);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, out);
        return out.toByteArray();
    }

    /**
     * World coordinate lookup used by writeRegions; a null result is treated like air.
     */
    @FunctionalInterface
    public interface StateAt { BlockState at(int x, int y, int z); }

    // One sub region per box, named by the matching entry of names, each filled from states at world
    // positions and stored relative to the box's minimum corner.
    public static byte[] writeRegions(
            String name, String author, String description,
            BlockPos origin,
            List<BlockPos[]> boxes,
            List<String> names,
            StateAt states
    ) throws IOException {
        // An empty map means the block entity pass below never runs.
        return writeRegions(name, author, description, origin, boxes, names, states, Map.of());
    }

    // As above, also copying block entities, keyed by packed world position, into every region
    // that contains them.
    public static byte[] writeRegions(
            String name, String author, String description,
            BlockPos origin,
            List<BlockPos[]> boxes,
            List<String> names,
            StateAt states,
            Map<Long, CompoundTag> blockEntities
    ) throws IOException {
        return LitematicaDepsException.guard(() ->
                writeRegionsUnguarded(name, author, description, origin, boxes, names, states, blockEntities));
    }

    private static byte[] writeRegionsUnguarded(
            String name, String author, String description,
            BlockPos origin, List<BlockPos[]> boxes,
            List<String> names,
            StateAt states,
            Map<Long, CompoundTag> blockEntities
    ) throws IOException {
        // Boxes and names pair by index; an empty list or a length mismatch is rejected before
        // Litematica is called.
        if (boxes.isEmpty() || boxes.size() != names.size())
            throw new IllegalArgumentException("need one name per box, at least one box");

        AreaSelection area = new AreaSelection();
        area.setName(name);
        for (int i = 0; i < boxes.size(); i++) {
            // Element 0 of each array serves as the minimum corner and element 1 as the maximum;
            // the fill loops run on an axis only while element 0 is not above element 1 there.
            area.addSubRegionBox(new Box(boxes.get(i)[0], boxes.get(i)[1], names.get(i)), false);
        }
        area.setExplicitOrigin(origin);

        LitematicaSchematic schematic = LitematicaSchematic.createEmptySchematic(area, author);
        if (schematic == null) throw new IOException("Litematica could not create an empty schematic");

        int nonAir = 0;
        for (int i = 0; i < boxes.size(); i++) {
            LitematicaBlockStateContainer container = schematic.getSubRegionContainer(names.get(i));
            if (container == null) throw new IOException("Litematica schematic has no region '" + names.get(i) + "'");
            BlockPos min = boxes.get(i)[0], max = boxes.get(i)[1];
            // World positions become box local by subtracting min; with min (10,64,-5), world
            // (12,65,-5) is stored at (2,1,0).
            for (int y = min.getY(); y <= max.getY(); y++)
                for (int z = min.getZ(); z <= max.getZ(); z++)
                    for (int x = min.getX(); x <= max.getX(); x++) {
                        BlockState state = states.at(x, y, z);
                        // Null and air are skipped and left out of nonAir.
                        if (state == null || state.isAir()) continue;
                        container.set(x - min.getX(), y - min.getY(), z - min.getZ(), state);
                        nonAir++;
                    }

            // When there are no block entities, the region's block entity map is never fetched.
            if (!blockEntities.isEmpty()) {
                Map<BlockPos, CompoundData> tiles = schematic.getBlockEntityMapForRegion(names.get(i));
                if (tiles == null)
                    throw new IOException(
                            "Litematica schematic has no block entity map for region '" + names.get(i) + "'");
                // Every entry is tested against every box, so the cost grows with entries times
                // boxes.
                for (Map.Entry<Long, CompoundTag> e : blockEntities.entrySet()) {
                    // Keys must be BlockPos.asLong packed positions, since they are decoded with
                    // BlockPos.of.
                    BlockPos w = BlockPos.of(e.getKey());

                    // Skip block entities outside this box.
                    if (w.getX() < min.getX() || w.getX() > max.getX()
                            || w.getY() < min.getY() || w.getY() > max.getY()
                            || w.getZ() < min.getZ() || w.getZ() > max.getZ()) continue;
                    BlockState at = states.at(w.getX(), w.getY(), w.getZ());
                    // Tile data is dropped where the lookup gives null or air, so no block entity
                    // sits over an empty cell.
                    if (at == null || at.isAir()) continue;
                    BlockPos rel = new BlockPos(w.getX() - min.getX(), w.getY() - min.getY(), w.getZ() - min.getZ());

                    // The stored tag carries the position relative to the region.
                    CompoundTag tag = e.getValue().copy();
                    // The values are written into the copy, which leaves the caller's tag
                    // untouched for later regions that hold the same position.
                    tag.putInt("x", rel.getX());
                    tag.putInt("y", rel.getY());
                    tag.putInt("z", rel.getZ());
                    // Converted to Litematica's CompoundData and keyed by the region local
                    // position.
                    SchematicNbt.putBlockEntity(tiles, rel, tag);
                }
            }
        }
        long now = System.currentTimeMillis();
        SchematicMetadata meta = schematic.getMetadata();
        meta.setDescription(description); meta.setTimeCreated(now); meta.setTimeModified(now);
        meta.setTotalBlocks(nonAir);

        CompoundTag tag = SchematicNbt.write(schematic);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, out);
        return out.toByteArray();
    }

    // Block ids at the given positions in the schematic's first region, "<outside>" for positions
    // outside it, or null if the file has no readable region.
    public static @Nullable List<String> blockIdsAt(Path dir, String fileName, List<BlockPos> relative) {
        // A failed load, or a schematic with no areas, gives null rather than an empty list.
        LitematicaSchematic schematic = SchematicLoads.devCreateFromFile(dir, fileName);
        if (schematic == null || schematic.getAreas().isEmpty()) return null;
        // The first key of getAreas() is taken, so which region is read depends on that map's
        // iteration order.
        String region = schematic.getAreas().keySet().iterator().next();
        LitematicaBlockStateContainer c = schematic.getSubRegionContainer(region);
        if (c == null) return null;
        List<String> out = new ArrayList<>(relative.size());
        Vec3i size = c.getSize();
        for (BlockPos p : relative) {
            // Valid local coordinates run from 0 to size minus 1, so with size x = 3 the position
            // x = 3 is outside.
            if (p.getX() < 0 || p.getY() < 0 || p.getZ() < 0
                    || p.getX() >= size.getX() || p.getY() >= size.getY() || p.getZ() >= size.getZ()) {
                out.add("<outside>"); continue;
            }
            // The id is the block's registry key in namespace:path form, such as minecraft:stone.
            out.add(BuiltInRegistries.BLOCK.getKey(c.get(p.getX(), p.getY(), p.getZ()).getBlock()).toString());
        }
        return out;
    }
}
