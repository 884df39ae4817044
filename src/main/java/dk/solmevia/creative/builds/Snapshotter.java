package dk.solmevia.creative.builds;

import dk.solmevia.creative.RestoreChain;
import dk.solmevia.world.AreaBounds;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;

/**
 * snapshot file operations on the world
 */
public interface Snapshotter {

    /**
     * start capturing the given area
     */
    CompletableFuture<Capture> capture(AreaBounds box);

    /**
     * write the given air regions to a file
     */
    CompletableFuture<Void> writeAir(List<AreaBounds> air, Path file, String name);

    /**
     * read each file at the given positions
     */
    CompletableFuture<List<RestoreChain.Cells>> read(List<Path> paths, List<BlockPos> positions);

    /**
     * write a composed restore result with its layers to one file
     */
    CompletableFuture<Void> writeComposed(AreaBounds outerBox, RestoreChain.Result composed,
                                          List<RestoreChain.Layer> layers, Path file, String name);
}
