package dk.solmevia.library;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import dk.solmevia.io.AtomicFiles;
import dk.solmevia.util.Gsons;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the library index atomically (temp file, then rename). Only ever writes the
 * one index file, only under the architect directory: {@link #requireWritable} enforces that for
 * every write path.
 */
public final class IndexStore {
    private static final Logger LOG = LoggerFactory.getLogger("architect");
    static final Gson GSON = Gsons.NO_HTML;

    private final Path architectDir;
    private final Path schematicsRoot;
    private final Path indexFile;

    public IndexStore(Path architectDir, Path schematicsRoot) {
        // Both roots are normalized once, so the startsWith checks in requireWritable compare
        // cleaned paths.
        this.architectDir = architectDir.toAbsolutePath().normalize();
        this.schematicsRoot = schematicsRoot.toAbsolutePath().normalize();
        this.indexFile = this.architectDir.resolve("library").resolve("index.json");
        // Fails in the constructor when the layout would put the index inside the schematics
        // folder or outside the architect directory.
        requireWritable(indexFile);
    }

    public Path indexFile() {
        return indexFile;
    }

    /**
     * Write guard: the target must be a strict descendant of the architect directory and must
     * not be anywhere inside the schematics folder.
     */
    void requireWritable(Path target) {
        // Normalizing is purely lexical, so ".." segments cannot climb out, but symlinks are not
        // resolved. Path.startsWith matches whole name elements, so "/a/bc" is not under "/a/b".
        Path t = target.toAbsolutePath().normalize();
        if (!t.startsWith(architectDir) || t.equals(architectDir)) {
            throw new IllegalArgumentException("library may only write under " + architectDir + ": " + t);
        }
        if (t.startsWith(schematicsRoot)) {
            throw new IllegalArgumentException("library never writes inside the schematics folder: " + t);
        }
    }

    /** Loads the index; an unreadable or foreign-format file behaves exactly like a missing one. */
    public LibraryIndex load(long maxBytes) {
        try {
            // Oversized files are treated as missing without being read. The cap is twice
            // maxBytes, e.g. a maxBytes of 4 MiB ignores files over 8 MiB.
            if (!Files.isRegularFile(indexFile) || Files.size(indexFile) > maxBytes * 2) {
                return new LibraryIndex();
            }
            try (Reader r = Files.newBufferedReader(indexFile, StandardCharsets.UTF_8)) {
                LibraryIndex idx = GSON.fromJson(r, LibraryIndex.class);
                // Gson returns null for an empty file. A different format number starts over
                // rather than misreading fields.
                if (idx == null || idx.format != LibraryIndex.FORMAT || idx.entries == null) {
                    return new LibraryIndex();
                }
                // Scans key entries by path and compare by id, so entries lacking either cannot be
                // reused.
                idx.entries.removeIf(e -> e == null || e.path == null || e.id == null);
                return idx;
            }
        } catch (IOException | JsonParseException e) {
            LOG.warn("Architect: could not read the schematic library index, rebuilding it: {}", e.getMessage());
            return new LibraryIndex();
        }
    }

    public void save(LibraryIndex index) throws IOException {
        Path dir = indexFile.getParent();
        // The temp file sits next to the target, so the rename stays on one filesystem where an
        // atomic move is possible.
        Path tmp = dir.resolve("index.json.tmp");
        // Both paths are checked before createDirectories, so nothing is created outside the
        // allowed area.
        requireWritable(dir);
        requireWritable(tmp);
        Files.createDirectories(dir);
        Files.writeString(tmp, GSON.toJson(index), StandardCharsets.UTF_8);
        // If the move fails, tmp is left behind, and the next save overwrites it.
        AtomicFiles.replaceOrFallback(tmp, indexFile);
    }
}
