// Stand-in replacement for Litematica's SelectionManager (stubs/): only what Architect calls.
package fi.dy.masa.litematica.selection;

import org.jspecify.annotations.Nullable;

/** Holds the player's current area selection. */
public class SelectionManager {
    private @Nullable AreaSelection current;

    public @Nullable AreaSelection getCurrentSelection() { return current; }

    /** The current selection, created empty when there is none. */
    public AreaSelection getOrCreateCurrentSelection() {
        if (current == null) current = new AreaSelection();
        return current;
    }
}
