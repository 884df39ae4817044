/*
 * Forwards Litematica's placement selection changes to a consumer given by the caller. listen
 * registers an anonymous listener with Litematica's shared event handler and requests only the
 * ON_SELECTED flag; available reports true in every case, so callers can check it before
 * listening.
 */
package dk.solmevia.litematica.compat;

import fi.dy.masa.litematica.interfaces.ISchematicPlacementEventListener;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacementEventFlag;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacementEventHandler;

import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

// Placement selection events from Litematica.
public final class SelectionEvents {
    private SelectionEvents() {}

    /**
     * No check is made; the answer is fixed at true.
     */
    public static boolean available() {
        return true;
    }

    // Passes the newly selected placement, or null, to onSelected whenever the selection changes.
    public static void listen(Consumer<@Nullable SchematicPlacement> onSelected) {
        // Each call registers one more listener, and nothing in this class removes one.
        SchematicPlacementEventHandler.getInstance().registerSchematicPlacementEventListener(
                new ISchematicPlacementEventListener() {
                    // The previous placement is dropped; only the new one reaches the consumer,
                    // and it may be null when the selection is cleared.
                    @Override public void onPlacementSelected(@Nullable SchematicPlacement previous, @Nullable SchematicPlacement now) {
                        onSelected.accept(now);
                    }

                    // Required by the interface but left empty; only ON_SELECTED is requested
                    // below.
                    @Override public void onPlacementAdded(SchematicPlacement placement) {}
                    @Override public void onPlacementRemoved(SchematicPlacement placement) {}
                },
                List.of(SchematicPlacementEventFlag.ON_SELECTED));
    }
}
