// Stand-in replacement for Litematica's block state palette (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A palette that grows as new states are set; indices never change once given. */
public final class LitematicaBlockStatePalette implements ILitematicaBlockStatePalette {
    private final List<BlockState> states = new ArrayList<>();
    private final Map<BlockState, Integer> ids = new HashMap<>();

    public LitematicaBlockStatePalette(List<BlockState> initial) {
        for (BlockState s : initial) {
            ids.putIfAbsent(s, states.size());
            states.add(s);
        }
    }

    @Override public int getPaletteSize() { return states.size(); }

    @Override
    public @Nullable BlockState getBlockState(int id) {
        return id >= 0 && id < states.size() ? states.get(id) : null;
    }

    @Override
    public int idFor(BlockState state) {
        Integer id = ids.get(state);
        if (id == null) {
            // New states always get the next index here, with no size limit; Litematica's palettes
            // call their container's resize handler once the current bit width is full.
            id = states.size();
            states.add(state);
            ids.put(state, id);
        }
        return id;
    }

    @Override public List<BlockState> getMapping() { return Collections.unmodifiableList(states); }
}
