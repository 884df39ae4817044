package dk.solmevia.creative.builds;

import net.minecraft.core.BlockPos;

/**
 * a block left without support after a paste; [plant] marks plants as opposed to other blocks
 */
public record Floating(BlockPos pos, String block, boolean plant) {
    /**
     * The two-argument form always marks the block as not a plant.
     */
    public Floating(BlockPos pos, String block) {
        this(pos, block, false);
    }

    /**
     * the position directly below, where support is missing
     */
    public BlockPos support() {
        return pos.below();
    }
}
