package dk.solmevia.compat;

import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Cross-version facts about block entities. */
public final class BlockEntities {
    private BlockEntities() {}

    /**
     * True when {@code be} is a container whose loot table has not been rolled yet.
     */
    public static boolean hasUnrolledLoot(BlockEntity be) {
        // Block entities that are not containers, and containers whose loot table is null, both
        // report false.
        return be instanceof RandomizableContainer rc && rc.getLootTable() != null;
    }
}
