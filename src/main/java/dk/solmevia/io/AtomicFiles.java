package dk.solmevia.io;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** File moves that must not leave a half-written file behind after a crash. */
public final class AtomicFiles {
    private AtomicFiles() {}

    /**
     * Moves the temporary file over the target atomically.
     *
     * @throws IOException if the move fails
     */
    public static void replace(Path tmp, Path target) throws IOException {
        // With ATOMIC_MOVE, readers see either the old target or the new one, never a partial
        // file. Filesystems without atomic moves throw AtomicMoveNotSupportedException.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Like {@link #replace(Path, Path)} but falls back to a plain overwrite where the
     * filesystem does not support atomic moves.
     *
     * @throws IOException if the move fails
     */
    public static void replaceOrFallback(Path tmp, Path target) throws IOException {
        try {
            replace(tmp, target);
        } catch (AtomicMoveNotSupportedException e) {
            // This move is not atomic. Any other IOException propagates and leaves tmp in place.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
