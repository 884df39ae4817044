// Stand-in replacement for Litematica's MaterialListBase (stubs/): only what Architect calls.
package fi.dy.masa.litematica.materials;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;
import fi.dy.masa.malilib.interfaces.ICompletionListener;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The blocks a placement's enabled regions need, counted by block id. */
public class MaterialListBase {
    private final SchematicPlacement placement;
    private Map<String, Long> counts = Map.of();
    private @Nullable ICompletionListener completionListener;

    public MaterialListBase(SchematicPlacement placement) {
        this.placement = placement;
    }

    public void setCompletionListener(@Nullable ICompletionListener listener) {
        this.completionListener = listener;
    }

    /** Recounts, then tells the completion listener. */
    public void reCreateMaterialList() {
        // Unlike Litematica, which counts on a scheduled task, this stub counts every cell before
        // returning, so the listener runs inside this call. It keeps only totals by block id, with
        // no missing or available counts.
        Map<String, Long> out = new TreeMap<>();
        LitematicaSchematic schematic = placement.getSchematic();
        for (SubRegionPlacement sub : placement.getAllSubRegionsPlacements()) {
            LitematicaBlockStateContainer c = sub.isEnabled() ? schematic.getSubRegionContainer(sub.getName()) : null;
            if (c == null) continue;
            Vec3i s = c.getSize();
            for (int y = 0; y < s.getY(); y++)
                for (int z = 0; z < s.getZ(); z++)
                    for (int x = 0; x < s.getX(); x++) {
                        BlockState state = c.get(x, y, z);
                        if (state.isAir() || state.is(Blocks.STRUCTURE_VOID)) continue;
                        out.merge(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), 1L, Long::sum);
                    }
        }
        counts = Collections.unmodifiableMap(out);
        if (completionListener != null) completionListener.onTaskCompleted();
    }

    /** Block id to count, sorted by id. */
    public Map<String, Long> getMaterialsAll() {
        return counts;
    }
}
