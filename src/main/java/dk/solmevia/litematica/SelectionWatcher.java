package dk.solmevia.litematica;

import dk.solmevia.litematica.compat.Placements;
import dk.solmevia.litematica.compat.SelectionEvents;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;

import java.util.UUID;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notices when the player selects a Litematica placement.
 *
 * Where Litematica offers selection events they are listened to; otherwise the
 * selected placement is polled. Selection changes made while the mod itself is
 * working (see {@link #own}) are not reported.
 */
public final class SelectionWatcher {

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** While positive, selection changes are the mod's own and are ignored. */
    private static int own;

    private static volatile boolean pending;
    private static volatile @Nullable SchematicPlacement selected;
    private static boolean installed;

    /** Polling fallback when no selection event is available. */
    private static boolean polling;

    private static @Nullable SchematicPlacement seen;

    private SelectionWatcher() {}

    /** Installs the watcher once; true when it is in place. */
    public static boolean install() {
        // A failed install leaves installed false, so a later call tries again.
        if (installed) return true;
        try {
            if (SelectionEvents.available()) {
                SelectionEvents.listen(SelectionWatcher::onSelected);
            } else {
                // No selection event on this version, so poll the selection instead.
                polling = true;
                // This is the baseline, so a selection already present at install is not reported.
                seen = current();
            }
            installed = true;
        } catch (LinkageError | RuntimeException e) {
            // Selection tracking is optional; carry on without it.
            LOG.warn(
                    "Architect: Litematica {} reports no placement selections; selecting a ghost won't make its build active",
                    LitematicaBridge.litematicaVersion(),
                    e);
        }
        return installed;
    }

    private static void onSelected(@Nullable SchematicPlacement now) {
        // The mod's own selection changes are not the player's.
        if (own == 0) {
            selected = now;
            pending = true;
        }
    }

    /** The placement Litematica currently has selected. */
    private static @Nullable SchematicPlacement current() {
        return DataManager.getSchematicPlacementManager().getSelectedSchematicPlacement();
    }

    /** Reports a selection that differs from the last one seen. */
    private static void poll() {
        // A selection waiting to be taken is not overwritten. Changes are compared by identity.
        if (pending) return;
        SchematicPlacement now = current();
        if (now != seen) {
            seen = now;
            onSelected(now);
        }
    }

    /**
     * Run {@code body} as a mod-owned operation: selection changes during it are
     * not reported, and when polling, the selection it leaves is remembered as
     * the new baseline. That also happens on the failure path.
     */
    static <T> T own(Supplier<T> body) {
        own++;
        try {
            return body.get();
        } finally {
            own--;
            // Only the outermost call resets the baseline, so the mod's own change is not reported
            // by the next poll.
            if (polling && own == 0) seen = current();
        }
    }

    /** Whether a player selection is waiting to be taken. */
    public static boolean pending() {
        if (polling) poll();
        return pending;
    }

    /** The placement the player selected, if any. Consumes it. */
    public static @Nullable UUID take() {
        // Read and cleared together. A selection of nothing still consumes pending and yields
        // null.
        SchematicPlacement p = selected;
        selected = null;
        pending = false;
        return p == null ? null : Placements.id(p);
    }

    /** Forget any pending selection. */
    public static void drop() {
        selected = null;
        pending = false;
        // The baseline is reset so the current selection is not reported again.
        if (polling) seen = current();
    }
}
