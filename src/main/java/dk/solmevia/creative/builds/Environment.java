package dk.solmevia.creative.builds;

import dk.solmevia.world.AreaBounds;

import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * the live world facts the state machine gates on; game code backs these accessors
 */
public interface Environment {
    boolean inWorld();

    boolean creative();

    boolean singleplayer();

    boolean operator();

    /**
     * current context id, or null outside a world
     */
    @Nullable String context();

    /**
     * the player block position, or null outside a world
     */
    @Nullable BlockPos playerPos();

    /**
     * the world bottom
     */
    int minY();

    /**
     * the world top
     */
    int maxY();

    /**
     * whether the chunks covering the box, widened by the given number of chunks, are loaded
     */
    boolean chunksLoaded(AreaBounds box, int marginChunks);

    /**
     * container scan of the volume
     */
    CompletableFuture<Containers> containers(AreaBounds box);

    /**
     * container scan with a position filter; the default ignores the filter and runs the plain scan
     */
    default CompletableFuture<Containers> containers(AreaBounds box, Predicate<BlockPos> touched) {
        // Implementations that can't filter still scan the whole box, so counts may include
        // positions the filter would have excluded.
        return this.containers(box);
    }

    /**
     * filters the cells that still hold what was placed; the default returns the cells unchanged
     */
    default long[] stillAsPlaced(long[] cells, String[] states) {
        // The default keeps every cell, so nothing counts as changed unless an implementation
        // overrides this.
        return cells;
    }

}
