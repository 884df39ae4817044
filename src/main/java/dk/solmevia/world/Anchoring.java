package dk.solmevia.world;

import dk.solmevia.state.SendAnchor;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Chooses which block position a message is described from: where the player stood when they sent it (the
 * {@link SendAnchor}), or where they are now. A pure rule so it can be tested without a running game.
 *
 * <p>Without an anchor, or after a dimension change, the live position is used and {@link #anchored()} is
 * false. Whenever the position used differs from the live one, {@link #note()} says so.
 */
public record Anchoring(int x, int y, int z, @Nullable SendAnchor anchor, double moved, @Nullable String note) {

    /**
     * Keeps the send position only while the player is still in the same dimension.
     */
    public static Anchoring choose(@Nullable SendAnchor a, String dimension, int liveBx, int liveBy, int liveBz,
            double liveX, double liveY, double liveZ) {
        if (a == null) {
            return new Anchoring(liveBx, liveBy, liveBz, null, 0, null);
        }
        if (!a.dimension().equals(dimension)) {
            // The anchor is dropped here, so anchored() is false even though one was given.
            return new Anchoring(liveBx, liveBy, liveBz, null, 0,
                    "the player was in " + a.dimension() + " when they sent this message and is now in "
                            + dimension + ": this is their current position");
        }
        double dx = liveX - a.x();
        double dy = liveY - a.y();
        double dz = liveZ - a.z();
        // Straight-line distance in exact coordinates, not block coordinates.
        double moved = Math.sqrt(dx * dx + dy * dy + dz * dz);
        boolean sameBlock = liveBx == a.bx() && liveBy == a.by() && liveBz == a.bz();
        if (sameBlock) {
            // Same block as when sent: no note, because the reported position equals the live one.
            return new Anchoring(a.bx(), a.by(), a.bz(), a, moved, null);
        }
        // At least 1, because a different block was reached; stepping 0.3 over a block edge still
        // reads "1 block", and 2.5 rounds to 3.
        long n = Math.max(1, Math.round(moved));
        // Locale.ROOT keeps the numbers in ASCII digits whatever the default locale is.
        return new Anchoring(a.bx(), a.by(), a.bz(), a, moved, String.format(Locale.ROOT,
                "the player has moved %d block%s since sending this message (now at %d, %d, %d); this is where "
                        + "they stood when they sent it", n, n == 1 ? "" : "s", liveBx, liveBy, liveBz));
    }

    public boolean anchored() {
        return anchor != null;
    }
}
