// Stand-in replacement for Litematica's SchematicPlacementManager (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic.placement;

import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.malilib.util.position.IntBoundingBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** The placements in the world, in the order added, and the selected one. */
public class SchematicPlacementManager {
    private final List<SchematicPlacement> placements = new ArrayList<>();
    private @Nullable SchematicPlacement selected;

    /** One region of an enabled placement inside one chunk. */
    public static class PlacementPart {
        private final SchematicPlacement placement;
        private final String subRegionName;
        private final IntBoundingBox bb;

        public PlacementPart(SchematicPlacement placement, String subRegionName, IntBoundingBox bb) {
            this.placement = placement;
            this.subRegionName = subRegionName;
            this.bb = bb;
        }

        public SchematicPlacement getPlacement() { return placement; }
        public String getSubRegionName() { return subRegionName; }
        public IntBoundingBox getBox() { return bb; }
    }

    public List<SchematicPlacement> getAllSchematicsPlacements() {
        return Collections.unmodifiableList(placements);
    }

    public List<SchematicPlacement> getAllPlacementsOfSchematic(LitematicaSchematic schematic) {
        List<SchematicPlacement> out = new ArrayList<>();
        for (SchematicPlacement p : placements) if (p.getSchematic() == schematic) out.add(p);
        return out;
    }

    /**
     * printMessages is ignored in this stub, unlike Litematica, which uses it to show a message
     * about the added placement.
     */
    public void addSchematicPlacement(SchematicPlacement placement, boolean printMessages) {
        if (placements.contains(placement)) return;
        placements.add(placement);
        SchematicPlacementEventHandler.getInstance().onPlacementAdded(placement);
    }

    public boolean removeSchematicPlacement(SchematicPlacement placement) {
        if (!placements.remove(placement)) return false;
        if (selected == placement) setSelectedSchematicPlacement(null);
        SchematicPlacementEventHandler.getInstance().onPlacementRemoved(placement);
        return true;
    }

    public @Nullable SchematicPlacement getSelectedSchematicPlacement() { return selected; }

    /** Selects a placement held here (or none), telling the listeners when it changes. */
    public void setSelectedSchematicPlacement(@Nullable SchematicPlacement placement) {
        if (placement != null && !placements.contains(placement)) return;
        SchematicPlacement previous = selected;
        if (previous == placement) return;
        selected = placement;
        SchematicPlacementEventHandler.getInstance().onPlacementSelected(previous, placement);
    }

    /** The parts of enabled placements' enabled regions inside chunk (cx, cz), clipped to it. */
    public List<PlacementPart> getPlacementPartsInChunk(int cx, int cz) {
        List<PlacementPart> out = new ArrayList<>();
        IntBoundingBox chunk = new IntBoundingBox(cx << 4, Integer.MIN_VALUE, cz << 4, (cx << 4) + 15, Integer.MAX_VALUE, (cz << 4) + 15);
        for (SchematicPlacement p : placements) {
            if (!p.isEnabled()) continue;
            for (Box b : p.getSubRegionBoxes(SubRegionPlacement.RequiredEnabled.PLACEMENT_ENABLED).values()) {
                BlockPos a = b.getPos1(), c = b.getPos2();
                IntBoundingBox part = IntBoundingBox.createProper(a.getX(), a.getY(), a.getZ(), c.getX(), c.getY(), c.getZ())
                        .intersection(chunk);
                if (part != null) out.add(new PlacementPart(p, b.getName(), part));
            }
        }
        return out;
    }
}
