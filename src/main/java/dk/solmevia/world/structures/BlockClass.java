package dk.solmevia.world.structures;

public enum BlockClass {
    /** Empty space, fluids and technical blocks. */
    NONE,
    /** Terrain and vegetation. */
    NATURAL,
    /** A deliberate building material. */
    BUILT,
    /** Furnishings, lighting, signage and crops. */
    DECOR,
    /** Farmland/paths. */
    GROUND,
    /** Logs, wood, stems and cobble-like blocks that may be natural or built. */
    AMBIGUOUS_STRONG,
    /** Stone-family and terracotta blocks; also the fallback for unknown ids. */
    AMBIGUOUS_WEAK;

    /**
     * True for both ambiguous classes, strong and weak; NONE and every other class answer false.
     */
    public boolean ambiguous() {
        return this == AMBIGUOUS_STRONG || this == AMBIGUOUS_WEAK;
    }
}
