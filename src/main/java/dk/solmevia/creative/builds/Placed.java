package dk.solmevia.creative.builds;

import dk.solmevia.creative.Paster;
import dk.solmevia.creative.SnapshotStore;
import dk.solmevia.world.AreaBounds;

import java.util.List;

/**
 * an applied paste: which build version went where, in which mode, and the snapshot taken before it.
 * [keptYours] counts blocks the paste left as found.
 */
public record Placed(String buildId, int version, AreaBounds box, Paster.Mode mode, int chunks, long millis,
                     SnapshotStore.Entry snapshot, int removed, List<Floating> floating, int keptYours) {
    public Placed {
        // List.copyOf keeps later changes to the caller's list out of this record, and it throws
        // on a null list or null elements.
        floating = List.copyOf(floating);
    }

    public Placed(String buildId, int version, AreaBounds box, Paster.Mode mode, int chunks, long millis,
                  SnapshotStore.Entry snapshot, int removed, List<Floating> floating) {
        // keptYours is 0 when not given.
        this(buildId, version, box, mode, chunks, millis, snapshot, removed, floating, 0);
    }

    /**
     * nothing removed, nothing floating
     */
    public Placed(String buildId, int version, AreaBounds box, Paster.Mode mode, int chunks, long millis,
                  SnapshotStore.Entry snapshot) {
        // Zero removed and an empty floating list.
        this(buildId, version, box, mode, chunks, millis, snapshot, 0, List.of());
    }
}
