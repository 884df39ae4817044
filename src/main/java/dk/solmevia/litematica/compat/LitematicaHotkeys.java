/*
 * Gives callers Litematica's own hotkey objects for rotating and mirroring the selected placement,
 * so other code reaches them in one place.
 */
package dk.solmevia.litematica.compat;

import fi.dy.masa.litematica.config.Hotkeys;
import fi.dy.masa.malilib.config.options.ConfigHotkey;

import org.jspecify.annotations.Nullable;

// Litematica's hotkeys for rotating and mirroring the selected placement.
public final class LitematicaHotkeys {
    private LitematicaHotkeys() {}

    /**
     * Returns the static field's object itself, so changes made through it reach Litematica's
     * binding.
     */
    public static @Nullable ConfigHotkey placementRotation() {
        return Hotkeys.SCHEMATIC_PLACEMENT_ROTATION;
    }

    public static @Nullable ConfigHotkey placementMirror() {
        return Hotkeys.SCHEMATIC_PLACEMENT_MIRROR;
    }
}
