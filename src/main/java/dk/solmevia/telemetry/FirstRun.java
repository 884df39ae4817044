package dk.solmevia.telemetry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Tracks whether the first-run message has been sent on this install, using a marker file in
 * the config directory. The marker is written only after the message was actually sent.
 */
public final class FirstRun {

    /** Name of the marker file in the config directory. */
    private static final String MARKER = "architect-first-run-sent";

    /** Where the marker is. {@code null} until {@link #marker} resolves it; tests hand it a scratch path. */
    private static Path marker = null;
    /** {@link #pending} reported a first run that has not been marked as sent yet. */
    private static boolean handedOut = false;

    private FirstRun() {
    }

    private static synchronized Path marker() {
        if (marker == null) {
            try {
                // Resolved once and cached for later calls.
                marker = FabricLoader.getInstance().getConfigDir().resolve(MARKER);
            }
            // Without a loader (e.g. outside the game) there is no marker and no first run.
            catch (RuntimeException | LinkageError e) {
                // Not cached, so each later call tries the loader again.
                return null;
            }
        }
        return marker;
    }

    /**
     * Points at another marker file and resets the state.
     */
    static synchronized void useMarker(Path path) {
        marker = path;
        handedOut = false;
    }

    /**
     * True while the marker file does not exist. Reading does not consume it; only {@link #markSent} does.
     */
    public static synchronized boolean pending() {
        Path m = marker();
        // With no marker path there is never a first run.
        boolean first = m != null && !Files.exists(m);
        // Sticky: once a first run has been reported, it stays handed out until markSent.
        handedOut = handedOut || first;
        return first;
    }

    /**
     * Writes the marker, if {@link #pending} reported a first run before.
     */
    public static synchronized void markSent() {
        // Without an earlier pending() that returned true, no marker is written.
        if (!handedOut) {
            return;
        }
        // Cleared before the write. If the write fails, the file stays absent, so pending()
        // reports a first run again.
        handedOut = false;
        try {
            // handedOut can only be true after marker() resolved a path. An existing file throws
            // FileAlreadyExistsException, an IOException caught below.
            Files.createFile(marker());
        } catch (IOException e) {
            // Without the marker the message only shows once more.
        }
    }
}
