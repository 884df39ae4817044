package dk.solmevia.creative.builds;

/**
 * what the active job is doing
 */
public enum Kind {
    /**
     * PLACE applies a paste and UNDO reverts one; Progress reports which is running.
     */
    PLACE, UNDO
}
