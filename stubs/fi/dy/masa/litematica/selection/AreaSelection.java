// Stand-in replacement for Litematica's AreaSelection (stubs/): only what Architect calls.
package fi.dy.masa.litematica.selection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** A named set of named boxes, one of them selected, with an optional explicit origin. */
public class AreaSelection {
    private String name = "Unnamed";
    private final Map<String, Box> boxes = new LinkedHashMap<>();
    private @Nullable String selectedBox;
    private @Nullable BlockPos explicitOrigin;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** Adds a box under its name; false when the name is taken. */
    public boolean addSubRegionBox(Box box, boolean select) {
        if (boxes.containsKey(box.getName())) return false;
        boxes.put(box.getName(), box);
        if (select || selectedBox == null) selectedBox = box.getName();
        return true;
    }

    public List<Box> getAllSubRegionBoxes() { return new ArrayList<>(boxes.values()); }
    public List<String> getAllSubRegionNames() { return new ArrayList<>(boxes.keySet()); }
    public @Nullable String getCurrentSubRegionBoxName() { return selectedBox; }

    public @Nullable Box getSelectedSubRegionBox() {
        return selectedBox == null ? null : boxes.get(selectedBox);
    }

    public boolean setSelectedSubRegionBox(@Nullable String name) {
        if (name != null && !boxes.containsKey(name)) return false;
        selectedBox = name;
        return true;
    }

    public void setExplicitOrigin(@Nullable BlockPos origin) { this.explicitOrigin = origin; }

    /** The explicit origin, else the lowest corner over every box's corners; null with no corners. */
    public @Nullable BlockPos getEffectiveOrigin() {
        if (explicitOrigin != null) return explicitOrigin;
        int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE, z = Integer.MAX_VALUE;
        boolean any = false;
        for (Box b : boxes.values()) {
            for (BlockPos p : new BlockPos[] {b.getPos1(), b.getPos2()}) {
                if (p == null) continue;
                any = true;
                x = Math.min(x, p.getX()); y = Math.min(y, p.getY()); z = Math.min(z, p.getZ());
            }
        }
        return any ? new BlockPos(x, y, z) : null;
    }
}
