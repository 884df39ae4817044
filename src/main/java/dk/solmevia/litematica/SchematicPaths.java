package dk.solmevia.litematica;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/**
 * Keeps a build name typed into an Architect command from reading a file the
 * mod is not pointed at. The one place that rule is written, so an edge case
 * fixed here counts everywhere.
 */
public final class SchematicPaths {

    private SchematicPaths() {}

    /**
     * Confine a typed path to its own data folder. The prefix test is purely
     * lexical, so when the file exists its real path is compared as well,
     * refusing a link that resolves outside the folder.
     */
    public static Path requireUnder(Path file, Path root) {
        Path abs = file.toAbsolutePath().normalize();
        Path base = root.toAbsolutePath().normalize();
        // The folder itself is refused. Path.startsWith compares whole name elements, so "builds2"
        // is not under "builds".
        if (abs.equals(base) || !abs.startsWith(base)) {
            throw new IllegalArgumentException("not an Architect file: " + abs.getFileName());
        }
        // An existing file (or a link, even a dangling one) must resolve to a
        // target still under the folder.
        if (Files.exists(abs, LinkOption.NOFOLLOW_LINKS) || Files.exists(abs)) {
            try {
                Path real = abs.toRealPath();
                // The root is resolved as well, so a root that is itself a link still compares
                // equal.
                Path realBase = base.toRealPath();
                if (real.equals(realBase) || !real.startsWith(realBase)) {
                    throw new IllegalArgumentException("not an Architect file (links outside its folder): "
                            + abs.getFileName());
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("not an Architect file (can't resolve): " + abs.getFileName());
            }
        }
        // The lexical path is returned, not the real one.
        return abs;
    }

    public static boolean isUnder(Path file, Path root) {
        try {
            requireUnder(file, root);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
