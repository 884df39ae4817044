package dk.solmevia.world.structures;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Vanilla-tag back-stop for palette entries that path matching leaves null.
 */
public final class BlockTagHints {

    private BlockTagHints() {}

    /** One hint per state, null where no hint applies. */
    public static BlockClass[] of(List<BlockState> states) {
        // Output index i matches states index i; an empty list gives an empty array.
        BlockClass[] out = new BlockClass[states.size()];
        for (int i = 0; i < states.size(); i++) {
            out[i] = hint(states.get(i));
        }
        return out;
    }

    /** Persistent (player-placed) leaves are decor; otherwise ids the path
     *  classifier already knows get no hint, and the rest are judged by their
     *  vanilla tags. A block no tag claims stays null. */
    private static @Nullable BlockClass hint(BlockState s) {
        // Checked before the path lookup. Every _leaves id already has a path class, so without
        // this step placed leaves would get no hint at all.
        if (s.getBlock() instanceof LeavesBlock && Boolean.TRUE.equals(s.getValue(LeavesBlock.PERSISTENT))) {
            return BlockClass.DECOR;
        }
        // tag fallback only for ids the path classifier cannot name
        if (BlockClassifier.classifyOrNull(BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString()) != null) return null;
        // Tag groups are tried in order, logs first, so a block in several tags takes the first
        // group that claims it.
        if (s.is(BlockTags.LOGS)) return BlockClass.AMBIGUOUS_STRONG;
        if (s.is(BlockTags.LEAVES) || s.is(BlockTags.FLOWERS) || s.is(BlockItemTags.SAPLINGS.block())
                || s.is(BlockTags.DIRT) || s.is(BlockTags.SAND)
                || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER)) {
            return BlockClass.NATURAL;
        }
        if (s.is(BlockTags.WOOL_CARPETS) || s.is(BlockTags.BANNERS) || s.is(BlockTags.ALL_SIGNS)
                || s.is(BlockTags.CANDLES) || s.is(BlockTags.RAILS) || s.is(BlockTags.BUTTONS)
                || s.is(BlockTags.PRESSURE_PLATES) || s.is(BlockTags.CROPS)) {
            return BlockClass.DECOR;
        }
        if (s.is(BlockTags.PLANKS) || s.is(BlockTags.STAIRS) || s.is(BlockTags.SLABS)
                || s.is(BlockTags.WALLS) || s.is(BlockTags.FENCES) || s.is(BlockTags.FENCE_GATES)
                || s.is(BlockTags.DOORS) || s.is(BlockTags.TRAPDOORS) || s.is(BlockTags.BEDS)
                || s.is(BlockTags.WOOL)) {
            return BlockClass.BUILT;
        }
        return null;
    }
}
