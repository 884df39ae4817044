package dk.solmevia.litematica;

import dk.solmevia.compat.Nbt;
import dk.solmevia.ghost.progress.BuiltProgress;
import dk.solmevia.library.LitematicBounds;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.ILitematicaBlockStatePalette;
import fi.dy.masa.litematica.schematic.container.LitematicaBitArray;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Reads a staged ghost schematic as ONE dense {@link BuiltProgress.Schematic} over the union box of its
 * regions, each region read at its own position. Expected block states are mirrored, then rotated.
 * Air and structure void stay empty.
 *
 * <p>The volume is checked against the caller's ceiling twice: once from the file's declared region
 * sizes before the schematic is decoded, and once from the union box before the grid is allocated.
 */
public final class GhostSchematicReader {

    /** What the reader yields: the schematic ({@code null} when over the ceiling) and the measured volume. */
    public record Read(BuiltProgress.@Nullable Schematic schematic, long volume) {
    }

    private GhostSchematicReader() {
    }

    /**
     * Decode the ghost's regions into one dense schematic.
     *
     * @param maxVolume the volume ceiling; a larger schematic yields a {@code null} schematic
     * @throws IOException when the file cannot be read or has no regions
     */
    public static Read read(Path file, Mirror mirror, Rotation rotation, long maxVolume) throws IOException {
        final CompoundTag root = SchematicLoads.readNbt(file);

        // Check the declared region sizes before decoding anything.
        final long budget = LitematicBounds.volumeBudget(Nbt.compoundOrEmpty(root, "Regions"));
        if (budget > maxVolume) {
            return new Read(null, budget);
        }
        final LitematicaSchematic schematic = SchematicLoads.fromNbt(file, root);

        record Region(LitematicaBlockStateContainer c, int x, int y, int z) {
        }
        final List<Region> regions = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        final Map<String, BlockPos> sizes = schematic.getAreaSizes();
        for (Map.Entry<String, BlockPos> e : schematic.getAreaPositions().entrySet()) {
            final BlockPos pos = e.getValue();
            final BlockPos size = sizes.get(e.getKey());
            final LitematicaBlockStateContainer c = schematic.getSubRegionContainer(e.getKey());
            // A region lacking a size or a container is skipped. If every region is skipped, the
            // IOException below is thrown.
            if (size == null || c == null) {
                continue;
            }
            // A negative size extends the region from its position towards lower coordinates.
            final int rx = size.getX() < 0 ? pos.getX() + size.getX() + 1 : pos.getX();
            final int ry = size.getY() < 0 ? pos.getY() + size.getY() + 1 : pos.getY();
            final int rz = size.getZ() < 0 ? pos.getZ() + size.getZ() + 1 : pos.getZ();
            // The box extent comes from the container's size, not the declared one, and the max
            // bounds are exclusive.
            final Vec3i cs = c.getSize();
            regions.add(new Region(c, rx, ry, rz));
            minX = Math.min(minX, rx);
            minY = Math.min(minY, ry);
            minZ = Math.min(minZ, rz);
            maxX = Math.max(maxX, rx + cs.getX());
            maxY = Math.max(maxY, ry + cs.getY());
            maxZ = Math.max(maxZ, rz + cs.getZ());
        }
        if (regions.isEmpty()) {
            throw new IOException("the ghost's schematic has no regions");
        }

        final int sx = maxX - minX;
        final int sy = maxY - minY;
        final int sz = maxZ - minZ;
        // Multiplied in long, because 2000 × 2000 × 2000 = 8,000,000,000 overflows int.
        final long volume = (long) sx * sy * sz;
        if (volume > maxVolume) {
            return new Read(null, volume);
        }

        // -1 marks an empty cell.
        final int[] cells = new int[(int) volume];
        Arrays.fill(cells, -1);
        // Keyed by identity, relying on block states being shared instances. Equal states across
        // regions then get one id and one expected entry.
        final Map<BlockState, Integer> ids = new IdentityHashMap<>();
        final List<String> expected = new ArrayList<>();
        for (Region r : regions) {
            final LitematicaBlockStateContainer c = r.c();
            final Vec3i size = c.getSize();
            final ILitematicaBlockStatePalette palette = c.getPalette();
            final int n = palette.getPaletteSize();

            // Palette index -> expected id, or -1 for air, structure void and missing states.
            final int[] map = new int[n];
            for (int i = 0; i < n; i++) {
                final BlockState s = palette.getBlockState(i);
                if (s != null && !s.isAir() && !s.is(Blocks.STRUCTURE_VOID)) {
                    Integer id = ids.get(s);
                    if (id == null) {
                        id = expected.size();
                        ids.put(s, id);
                        // Mirror first, then rotate, as the class comment states. Only the
                        // expected names are transformed; cell positions stay as read.
                        expected.add(BlockStateParser.serialize(s.mirror(mirror).rotate(rotation)));
                    }
                    map[i] = id;
                } else {
                    map[i] = -1;
                }
            }

            // The container stores cells x-fastest, then z, then y.
            final LitematicaBitArray array = c.getArray();
            // Kept as a long that runs across all y and z rows, following the container's
            // x-fastest order.
            long index = 0L;
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    // The grid uses the same x, z, y order. Example: with sx = 4, sz = 3, a region
                    // at the box minimum, y = 1 and z = 2 give base (1×3+2)×4 = 20.
                    final int base = ((r.y() - minY + y) * sz + (r.z() - minZ + z)) * sx + (r.x() - minX);
                    for (int x = 0; x < size.getX(); x++, index++) {
                        final int p = array.getAt(index);
                        // Out-of-range palette indices and empty entries are skipped. Where
                        // regions overlap, a later region's air never clears an earlier block, but
                        // its blocks do overwrite.
                        if (p >= 0 && p < n && map[p] != -1) {
                            cells[base + x] = map[p];
                        }
                    }
                }
            }
        }
        return new Read(new BuiltProgress.Schematic(minX, minY, minZ, sx, sy, sz, cells,
                expected.toArray(String[]::new)), volume);
    }
}
