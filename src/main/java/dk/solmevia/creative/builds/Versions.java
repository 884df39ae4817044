package dk.solmevia.creative.builds;

import dk.solmevia.creative.PasteSource;

import org.jspecify.annotations.Nullable;

/**
 * the version-resolving step. resolve returns null for a build+version that isn't available.
 */
public interface Versions {
    /**
     * the source for the requested version of a build, or null if unavailable
     */
    @Nullable PasteSource resolve(String buildId, int requested);

    /**
     * whether this buildId exists; default true
     */
    default boolean exists(String buildId) {
        // Accepts any id; resolve can still return null for a missing version.
        return true;
    }
}
