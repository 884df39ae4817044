package dk.solmevia.litematica;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Architect's own wrapper for a {@link LinkageError} on the Litematica-driver path, carrying the
 * Litematica/MaLiLib versions and Architect's floor as {@link #status() data}.
 */
public final class LitematicaDepsException extends RuntimeException {

    private final LitematicaDeps.Status status;

    public LitematicaDepsException(LinkageError cause, LitematicaDeps.Status status) {
        super("Litematica/MaLiLib incompatible: " + cause.getClass().getSimpleName(), cause);
        this.status = status;
    }

    public LitematicaDeps.Status status() {
        return status;
    }

    /**
     * Run the Litematica-driver path, converting a {@link LinkageError} to this type. IOException
     * and unchecked exceptions pass through; any other checked exception is wrapped in an
     * {@link IllegalStateException}.
     */
    public static <T> T guard(Callable<T> call) throws IOException {
        try {
            return call.call();
        } catch (LinkageError e) {
            // The status comes from the cached current(), so repeated failures don't re-read the
            // loader.
            throw new LitematicaDepsException(e, LitematicaDeps.current());
        } catch (IOException | RuntimeException e) {
            // Rethrown unchanged so the catch below does not wrap them.
            throw e;
        } catch (Exception e) {
            // Wrapped because guard declares only IOException.
            throw new IllegalStateException(e);
        }
    }
}
