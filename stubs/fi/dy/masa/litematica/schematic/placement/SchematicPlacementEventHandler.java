// Stand-in replacement for Litematica's SchematicPlacementEventHandler (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic.placement;

import fi.dy.masa.litematica.interfaces.ISchematicPlacementEventListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Passes placement events to the listeners registered for them. */
public class SchematicPlacementEventHandler {
    private static final SchematicPlacementEventHandler INSTANCE = new SchematicPlacementEventHandler();

    private record Entry(ISchematicPlacementEventListener listener, Set<SchematicPlacementEventFlag> flags) {}

    private final List<Entry> listeners = new ArrayList<>();

    public static SchematicPlacementEventHandler getInstance() { return INSTANCE; }

    public void registerSchematicPlacementEventListener(ISchematicPlacementEventListener listener,
            List<SchematicPlacementEventFlag> flags) {
        listeners.add(new Entry(listener, flags.isEmpty() ? EnumSet.noneOf(SchematicPlacementEventFlag.class) : EnumSet.copyOf(flags)));
    }

    public void onPlacementAdded(SchematicPlacement placement) {
        for (Entry e : List.copyOf(listeners)) {
            if (e.flags.contains(SchematicPlacementEventFlag.ON_ADDED)) e.listener.onPlacementAdded(placement);
        }
    }

    public void onPlacementRemoved(SchematicPlacement placement) {
        for (Entry e : List.copyOf(listeners)) {
            if (e.flags.contains(SchematicPlacementEventFlag.ON_REMOVED)) e.listener.onPlacementRemoved(placement);
        }
    }

    public void onPlacementSelected(@Nullable SchematicPlacement previous, @Nullable SchematicPlacement now) {
        for (Entry e : List.copyOf(listeners)) {
            if (e.flags.contains(SchematicPlacementEventFlag.ON_SELECTED)) e.listener.onPlacementSelected(previous, now);
        }
    }
}
