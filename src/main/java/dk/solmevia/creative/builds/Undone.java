package dk.solmevia.creative.builds;

import dk.solmevia.creative.Paster;
import dk.solmevia.creative.SnapshotStore;

/**
 * result of an undo: the snapshot entry from the undo paste and the mode of the undone step.
 * [keptYours] is counted as on [Placed].
 */
public record Undone(SnapshotStore.Entry snapshot, Paster.Mode mode, int chunks, long millis, int keptYours) {
    /**
     * keptYours is 0 when not given, as in the shorter Placed constructor.
     */
    public Undone(SnapshotStore.Entry snapshot, Paster.Mode mode, int chunks, long millis) {
        this(snapshot, mode, chunks, millis, 0);
    }
}
