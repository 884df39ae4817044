package dk.solmevia.compat;

import net.minecraft.world.level.Level;

/** A level's height range and time of day. */
public final class Levels {
    private Levels() {}

    /** The lowest block y. */
    public static int minY(Level level) {
        return level.getMinY();
    }

    /** The highest block y, inclusive. */
    public static int maxY(Level level) {
        return level.getMaxY();
    }

    /** The level's day time in ticks; callers take it modulo 24000. */
    public static long dayTime(Level level) {
        return level.getDayTime();
    }

    /** The lowest section y. */
    public static int minSectionY(Level level) {
        return level.getMinSectionY();
    }

    /** The highest section y, inclusive. */
    public static int maxSectionY(Level level) {
        // The section holding the highest block.
        return level.getMaxY() >> 4;
    }
}
