package dk.solmevia.litematica.export;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.selection.AreaSelection;
import fi.dy.masa.litematica.selection.Box;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

// The player's current Litematica area selection, read through Litematica's selection manager.
public final class LitematicaSelection {
    private LitematicaSelection() {}

    // An inclusive block box, min <= max on every axis.
    public record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

    // The selected sub-region box of the current area selection; null when there is no selection,
    // no selected box, or the box lacks a corner. Must run where Litematica is loaded.
    public static @Nullable Bounds current() {
        AreaSelection selection = DataManager.getSelectionManager().getCurrentSelection();
        if (selection == null) {
            return null;
        }
        Box box = selection.getSelectedSubRegionBox();
        if (box == null) {
            return null;
        }
        BlockPos a = box.getPos1();
        BlockPos b = box.getPos2();
        if (a == null || b == null) {
            return null;
        }
        // The corners may come in any order.
        return new Bounds(
                Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
    }
}
