package dk.solmevia.creative.builds;

/**
 * which confirmation steps apply on this run
 */
public record Confirmations(boolean emptyContainers) {
    /**
     * NONE skips the empty-containers step; EMPTY_CONTAINERS requires it.
     */
    public static final Confirmations NONE = new Confirmations(false);
    public static final Confirmations EMPTY_CONTAINERS = new Confirmations(true);
}
