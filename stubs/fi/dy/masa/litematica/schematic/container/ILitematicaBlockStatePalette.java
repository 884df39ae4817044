// Stand-in replacement for Litematica's ILitematicaBlockStatePalette (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic.container;

import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The block states a container's cells refer to by index. */
public interface ILitematicaBlockStatePalette {
    int getPaletteSize();

    @Nullable BlockState getBlockState(int id);

    /** The index of a state, added at the end when new. */
    int idFor(BlockState state);

    /** The states in index order. */
    List<BlockState> getMapping();
}
