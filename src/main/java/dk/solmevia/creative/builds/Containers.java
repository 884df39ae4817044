package dk.solmevia.creative.builds;

/**
 * result of a container scan over a build volume: how many containers carry items, and how many
 * could not be inspected
 */
public record Containers(int withItems, int unknown) {
    /**
     * No containers with items and none uninspected: the empty scan result.
     */
    public static final Containers NONE = new Containers(0, 0);
}
