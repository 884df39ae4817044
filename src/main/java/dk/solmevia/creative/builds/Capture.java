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
     * Completes once the file is written; air lists the regions to record as air.
     */
    CompletableFuture<Void> write(AreaBounds box, List<AreaBounds> air, Path file, String dimension);
}
