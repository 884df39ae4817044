package dk.solmevia.creative.builds;

import dk.solmevia.creative.Paster;

import org.jspecify.annotations.Nullable;

/**
 * state of the active paste job for status surfaces: what's running and how far it is
 */
public record Progress(Kind kind, Paster.@Nullable Mode mode, int remainingChunks, int totalChunks) {
}
