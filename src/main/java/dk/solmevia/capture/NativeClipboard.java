package dk.solmevia.capture;

import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native clipboard access, per platform:
 *
 * <ul>
 *   <li><b>macOS</b> — Cocoa through the Objective-C runtime via LWJGL's macosx module. See
 *       {@link MacPasteboard}.</li>
 *   <li><b>Windows</b> — {@link AwtClipboard} when AWT is available, else the user32 path
 *       {@link WindowsClipboard} if opted in with -Darchitect.nativeClipboard=true.</li>
 *   <li>Anything else, or when setup fails — {@link #UNSUPPORTED}.</li>
 * </ul>
 */
public final class NativeClipboard {
    /**
     * Logs under the shared "architect" name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("architect");
    /** See {@link #create()}: switch the Windows image clipboard to the native path. */
    public static final String NATIVE_WINDOWS_FLAG = "architect.nativeClipboard";

    private NativeClipboard() {}

    /** The reading path for this platform. Never throws; unsupported platforms get {@link #UNSUPPORTED}. */
    public static ClipboardPaste.Source create() {
        try {
            return switch (Platform.get()) {
                case MACOSX -> new MacPasteboard();
                case WINDOWS -> windows();
                default -> UNSUPPORTED;
            };
        } catch (RuntimeException | LinkageError e) {
            // Native setup failing must degrade to "unsupported", never break startup.
            LOG.warn("Architect: image clipboard unavailable: {}", e.toString());
            // LinkageError covers native libraries or classes that fail to load, so those cases
            // also end here rather than at startup.
            return UNSUPPORTED;
        }
    }

    /**
     * Development self-check for the macOS path: round-trips an image and HTML through a private
     * pasteboard (see {@link MacPasteboard#devRoundTrip}). Returns {@code null} on success or on
     * other platforms, otherwise a diagnostic.
     */
    public static @Nullable String devSelfCheck(byte[] png) {
        // On other platforms null is returned, which looks the same as a passed check.
        if (Platform.get() != Platform.MACOSX) return null;
        // The HTML is only compared after the round trip, never fetched.
        return MacPasteboard.devRoundTrip(png, "<img src=\"https://example.org/a.png\">");
    }

    /** AWT when available; else opt-in native; else unsupported. */
    private static ClipboardPaste.Source windows() {
        // AWT wins whenever it is available, even if the native flag is set.
        if (AwtClipboard.available()) {
            LOG.info("Architect: image clipboard via AWT");
            return new AwtClipboard();
        }
        // Boolean.getBoolean reads a system property and is true only when it equals "true",
        // ignoring case.
        if (Boolean.getBoolean(NATIVE_WINDOWS_FLAG)) {
            LOG.info("Architect: image clipboard via user32 (opt-in -D{}=true)", NATIVE_WINDOWS_FLAG);
            return new WindowsClipboard();
        }
        LOG.info("Architect: image paste unavailable on Windows (AWT headless, native path off); drag and drop works");
        return UNSUPPORTED;
    }

    /** No clipboard reading at all. */
    public static final ClipboardPaste.Source UNSUPPORTED = new ClipboardPaste.Source() {
        @Override
        public boolean supported() {
            // Lets callers hide paste entirely. The other methods return empty results rather than
            // failing.
            return false;
        }

        @Override
        public List<Path> files() {
            return List.of();
        }

        @Override
        public byte @Nullable [] image(long maxBytes) {
            return null;
        }

        @Override
        public @Nullable String html() {
            return null;
        }
    };
}
