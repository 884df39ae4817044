package dk.solmevia.world;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Housekeeping for the {@code architect-area-*.litematic} files, so that many requests do not slowly fill
 * the disk.
 */
public final class AreaFiles {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** Only files with this prefix and suffix are ever deleted. */
    public static final String PREFIX = "architect-area-";
    public static final String SUFFIX = ".litematic";
    /** Number of newest files to keep. */
    public static final int KEEP = 20;

    private AreaFiles() {
    }

    /** Deletes all but the {@code keep} last area files (by name) in {@code dir}; failures are only logged. */
    public static void prune(Path dir, int keep) {
        List<Path> files;
        // Not recursive; the try closes the directory stream.
        try (Stream<Path> s = Files.list(dir)) {
            files = s.filter(p -> {
                        String n = p.getFileName().toString();
                        return n.startsWith(PREFIX) && n.endsWith(SUFFIX)
                                && Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS);
                    })
                    .sorted() // by name, so the oldest come first
                    .toList();
        } catch (IOException e) {
            // Only the exception type is logged.
            LOG.warn("Architect: could not list old area files: {}", e.getClass().getSimpleName());
            return;
        }
        // Example: 23 files and keep 20 delete the first 3 by name; with keep or fewer files
        // nothing is deleted.
        for (int i = 0; i < files.size() - keep; i++) {
            try {
                Files.deleteIfExists(files.get(i));
            } catch (IOException e) {
                LOG.warn("Architect: could not delete an old area file: {}", e.getClass().getSimpleName());
            }
        }
    }
}
