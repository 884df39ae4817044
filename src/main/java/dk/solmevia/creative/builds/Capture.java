package dk.solmevia.creative.builds;

import dk.solmevia.world.AreaBounds;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * a capture of a build area, written out to a file on request
 */
public interface Capture {
    AreaBounds box();

    /**
     * Completes once the file is written, with the main box and each ring box as regions.
     */
    CompletableFuture<Void> write(AreaBounds main, List<AreaBounds> ring, Path file, String name);
}
