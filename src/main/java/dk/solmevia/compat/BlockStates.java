package dk.solmevia.compat;

import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Block-state tests whose names shift between versions. */
public final class BlockStates {
    private BlockStates() {}

    /** Whether the state stops movement: the solidity test. */
    public static boolean blocksMotion(BlockState s) {
        return s.blocksMotion();
    }

    /** Whether the block is a plant that needs suitable ground (flowers, grass, saplings, …). */
    public static boolean isVegetation(BlockState s) {
        return s.getBlock() instanceof VegetationBlock;
    }
}
