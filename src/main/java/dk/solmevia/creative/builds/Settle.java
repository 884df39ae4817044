package dk.solmevia.creative.builds;

import dk.solmevia.creative.Written;
import dk.solmevia.world.AreaBounds;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * what settling produced: the written result (if any) and the air regions
 */
public record Settle(@Nullable Written written, List<AreaBounds> air) {
}
