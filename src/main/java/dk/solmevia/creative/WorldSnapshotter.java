package dk.solmevia.creative;

import dk.solmevia.compat.Keys;
import dk.solmevia.creative.builds.Capture;
import dk.solmevia.creative.builds.Snapshotter;
import dk.solmevia.io.AtomicFiles;
import dk.solmevia.litematica.SnapshotCells;
import dk.solmevia.litematica.export.LitematicExport;
import dk.solmevia.world.AreaBounds;
import dk.solmevia.world.AreaReader;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The Minecraft-world {@link Snapshotter}: a single-threaded writer executor for the disk IO, and the
 * world's tile entities per capture.
 */
final class WorldSnapshotter implements Snapshotter {
    /** One daemon writer thread for all snapshot IO. */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        // Daemon, so it never keeps the JVM alive. The single thread runs all snapshot reads and
        // writes in submission order.
        Thread t = new Thread(r, "architect-snapshot-writer");
        t.setDaemon(true);
        return t;
    });

    static Executor worker() {
        return WRITER;
    }

    @Override
    public CompletableFuture<Capture> capture(AreaBounds box) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return CompletableFuture.failedFuture(new CreativeException(Refusal.of("architect.creative.refused.no_world")));
        }
        // Cells first (AreaReader decodes unloaded as -1, rejected); then the tile entities.
        return AreaReader.read(level, box).thenCompose(snap -> {
            // One unloaded cell refuses the whole capture. The throw happens inside thenCompose,
            // so the returned future fails rather than the call.
            for (int c : snap.cells()) {
                if (c == -1) {
                    throw new CreativeException(Refusal.of("architect.creative.refused.unloaded"));
                }
            }
            return blockEntities(level, box).thenApply(
                    tiles -> (Capture) new Captured(box, snap.cells(), snap.states(), tiles));
        });
    }

    /**
     * The tile entities inside a capture box. With an integrated server running they are read from
     * the server's level on the server thread; otherwise from the client level, leaving out
     * containers.
     */
    private static CompletableFuture<Map<Long, CompoundTag>> blockEntities(ClientLevel level, AreaBounds box) {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer sp = mc.getSingleplayerServer();
        if (sp != null) {
            ResourceKey<Level> dimension = level.dimension();
            // Runs on the integrated server's executor, so the server level is read on its own
            // thread. This path keeps containers.
            return CompletableFuture.supplyAsync(() -> {
                ServerLevel sl = sp.getLevel(dimension);
                if (sl == null) {
                    throw new IllegalStateException("dimension " + Keys.id(dimension)
                            + " is not loaded on the integrated server");
                }
                Map<Long, CompoundTag> out = new HashMap<>();
                for (BlockEntity be : ClientEnvironment.blockEntities(box,
                        (cx, cz) -> sl.getChunkSource().getChunkNow(cx, cz))) {
                    out.put(be.getBlockPos().asLong(), be.saveWithFullMetadata(sl.registryAccess()));
                }
                return out;
            }, sp);
        }
        // The client path runs synchronously on the caller's thread and returns an already
        // completed future.
        Map<Long, CompoundTag> out = new HashMap<>();
        for (BlockEntity be : ClientEnvironment.blockEntities(box,
                (cx, cz) -> level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false))) {
            // The client read leaves out containers.
            if (!(be instanceof Container)) {
                out.put(be.getBlockPos().asLong(), be.saveWithFullMetadata(level.registryAccess()));
            }
        }
        return CompletableFuture.completedFuture(out);
    }

    @Override
    public CompletableFuture<Void> writeAir(
            List<AreaBounds> rows, Path file, String name) {
        // Air for every cell of the given rows, one region per row, origin at the bounds' min corner.
        AreaBounds all = Rows.enclosing(rows.get(0), rows);
        return CompletableFuture.runAsync(() -> write(file, name,
                "Architect support cleanup (air cells)",
                new BlockPos(all.minX(), all.minY(), all.minZ()), rows,
                rowNames(rows, 0), (x, y, z) -> Blocks.AIR.defaultBlockState(),
                Map.of()), WRITER);
    }

    @Override
    public CompletableFuture<List<RestoreChain.Cells>> read(
            List<Path> files, List<BlockPos> origins) {
        // Decoded on the writer executor; each snapshot is placed at the origin of the layer it feeds.
        return CompletableFuture.supplyAsync(() -> {
            List<RestoreChain.Cells> out = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                try {
                    // files and origins are parallel lists. One failing file fails the whole read.
                    out.add(SnapshotCells.read(files.get(i)).at(origins.get(i)));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return out;
        }, WRITER);
    }

    @Override
    public CompletableFuture<Void> writeComposed(
            AreaBounds box, RestoreChain.Result composed, List<RestoreChain.Layer> layers,
            Path file, String name) {
        // Each composed cell is read from its source layer; cells without a source fall back to air.
        return CompletableFuture.runAsync(() -> {
            // -1 marks a cell with no source layer, which is written as air below.
            var source = new Long2IntOpenHashMap(composed.size());
            source.defaultReturnValue(-1);
            Map<Long, CompoundTag> tiles = new HashMap<>();
            for (int i = 0; i < composed.size(); i++) {
                long pos = composed.cells()[i];
                source.put(pos, composed.source()[i]);
                // The layers' cells are cast to SnapshotCells, as produced by read. Tile entities
                // come from the same layer that supplies the cell.
                CompoundTag tag = ((SnapshotCells) layers.get(composed.source()[i]).cells()).blockEntity(pos);
                if (tag != null) tiles.put(pos, tag);
            }
            BlockState air = Blocks.AIR.defaultBlockState();
            // A single region spans the whole box, named by name.
            write(file, name, "Architect restore of the earlier placements (composed)",
                    new BlockPos(box.minX(), box.minY(), box.minZ()), List.of(box),
                    List.of(name), (x, y, z) -> {
                        long pos = BlockPos.asLong(x, y, z);
                        int k = source.get(pos);
                        return k < 0 ? air : ((SnapshotCells) layers.get(k).cells()).blockState(pos);
                    }, tiles);
        }, WRITER);
    }

    /** Region names {@code cells-<offset>}, {@code cells-<offset+1>}, … one per row. */
    private static List<String> rowNames(List<AreaBounds> rows, int offset) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) names.add("cells-" + (i + offset));
        return names;
    }

    /**
     * Encode and write one <code>.litematic</code> atomically (a sibling temp file, then
     * {@link AtomicFiles#replace}). One region per box, all sharing the given origin.
     */
    private static void write(Path file, String name, String description, BlockPos origin,
                              List<AreaBounds> boxes, List<String> names,
                              LitematicExport.StateAt states,
                              Map<Long, CompoundTag> blockEntities) {
        List<BlockPos[]> corners = new ArrayList<>();
        for (var b : boxes) {
            corners.add(new BlockPos[]{
                    new BlockPos(b.minX(), b.minY(), b.minZ()),
                    new BlockPos(b.maxX(), b.maxY(), b.maxZ())});
        }
        try {
            byte[] bytes = LitematicExport.writeRegions(name, "Architect", description,
                    origin, corners, names, states, blockEntities);
            Files.createDirectories(file.getParent());
            // The temp file sits beside the target, in the same directory, before the replace.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, bytes);
            AtomicFiles.replace(tmp, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A captured state bound to its capture box; writes on the writer thread, main box first. */
    private record Captured(AreaBounds box, int[] cells, List<BlockState> states, Map<Long, CompoundTag> blockEntities)
            implements Capture {
        @Override
        public CompletableFuture<Void> write(
                AreaBounds main, List<AreaBounds> ring, Path file, String name) {
            List<AreaBounds> boxes = new ArrayList<>();
            boxes.add(main);
            boxes.addAll(ring);
            for (var b : boxes) {
                // Every region must lie inside the capture box. The state lookup below indexes
                // cells relative to box, and a cell outside it would map to a wrong or
                // out-of-range index.
                if (!box.contains(b)) {
                    return CompletableFuture.failedFuture(
                            new IllegalArgumentException("snapshot region " + b + " outside the capture " + box));
                }
            }
            // One file with one region per box: the main box first, named by the caller, then each
            // ring box, all in absolute coordinates.
            List<String> names = new ArrayList<>();
            names.add(name);
            for (int i = 0; i < ring.size(); i++) names.add("ring-" + i);
            AreaBounds all = Rows.enclosing(main, ring);
            // Cells are laid out y, then z, then x. Example: box min (0,0,0), sx=4, sz=3; cell
            // (1,2,1) → (2*3+1)*4+1 = 29.
            int sx = box.sizeX(), sz = box.sizeZ();
            // The origin is the min corner of main plus ring, not of the capture box.
            return CompletableFuture.runAsync(() -> WorldSnapshotter.write(file, name,
                    "Undo snapshot taken before a creative placement",
                    new BlockPos(all.minX(), all.minY(), all.minZ()),
                    boxes, names, (x, y, z) -> states.get(cells[((y - box.minY()) * sz + (z - box.minZ())) * sx + (x - box.minX())]), blockEntities), WRITER);
        }
    }
}
