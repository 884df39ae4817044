package dk.solmevia.world.cache;

import dk.solmevia.io.AtomicFiles;
import dk.solmevia.util.Hashes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The area caches on disk: one {@link AreaCacheFile} per world and dimension in one directory. The
 * file name is a hash of the two, so any world name is safe, and it never looks like the
 * {@code architect-area-*.litematic} files that {@link dk.solmevia.world.AreaFiles#prune} deletes
 * from the same directory.
 */
public final class AreaCacheStore {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    private final Path dir;

    public AreaCacheStore(Path dir) {
        this.dir = dir;
    }

    /** The cache file of a world ("singleplayer:&lt;folder&gt;", "server:&lt;ip&gt;", ...) and dimension id. */
    public Path file(String world, String dimension) {
        return dir.resolve("area-cache-" + Hashes.sha256Hex(world + "|" + dimension).substring(0, 16) + ".bin");
    }

    /** The saved cache, or an empty one when there is none or it cannot be read. */
    public AreaCache load(String world, String dimension) {
        Path f = file(world, dimension);
        try (InputStream in = Files.newInputStream(f)) {
            return AreaCacheFile.read(in, AreaCache.DEFAULT_MAX_SECTIONS);
        } catch (NoSuchFileException e) {
            return new AreaCache();
        } catch (IOException | RuntimeException e) {
            LOG.warn("Architect: could not read the area cache {}, starting empty: {}", f.getFileName(), e.toString());
            return new AreaCache();
        }
    }

    /** Writes the sections through a temporary file, so a crash leaves the old file whole. */
    public void save(String world, String dimension, StateTable table, List<CachedSection> sections)
            throws IOException {
        Path f = file(world, dimension);
        Files.createDirectories(dir);
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp)) {
            AreaCacheFile.write(out, table, sections);
        }
        AtomicFiles.replaceOrFallback(tmp, f);
    }
}
