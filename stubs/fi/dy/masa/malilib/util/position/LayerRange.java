// Stand-in replacement for MaLiLib's LayerRange (stubs/): only what Architect calls.
package fi.dy.masa.malilib.util.position;

import org.jspecify.annotations.Nullable;

/**
 * The layers a paste or render covers. Only the "all layers" mode is offered, so every
 * box is wholly inside the range.
 */
public class LayerRange {
    /** {@code refresher} would be told of range changes; the range never changes here. */
    public LayerRange(@Nullable Runnable refresher) {}

    /** The part of the box inside the range; null when none of it is. */
    public @Nullable IntBoundingBox getClampedArea(IntBoundingBox box) {
        return box;
    }
}
