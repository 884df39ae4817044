package dk.solmevia.litematica;

import dk.solmevia.litematica.compat.LitematicaHotkeys;
import dk.solmevia.litematica.compat.Placements;

import fi.dy.masa.litematica.config.Configs;
import fi.dy.masa.litematica.config.Hotkeys;
import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.event.InputHandler;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.litematica.tool.ToolMode;
import fi.dy.masa.litematica.util.EntityUtils;
import fi.dy.masa.malilib.config.options.ConfigHotkey;
import fi.dy.masa.malilib.hotkeys.IHotkeyCallback;
import fi.dy.masa.malilib.hotkeys.IKeybind;
import fi.dy.masa.malilib.hotkeys.KeyAction;
import fi.dy.masa.malilib.hotkeys.KeybindMulti;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Drives Litematica's own placement surface for development use: its tool mode, its registered
 * hotkey callbacks, its selection nudge and its placement manager's selection.
 */
public final class DevPlacementInput {

    /** Placement verbs, each backed by a Litematica hotkey. */
    public enum Action {
        /**
         * Suppliers defer the lookup until press. The ROTATE and MIRROR suppliers may yield null,
         * which press reports as unsupported.
         */
        SELECT(() -> Hotkeys.TOOL_SELECT_ELEMENTS),
        PRIMARY(() -> Hotkeys.TOOL_PLACE_CORNER_1),
        SECONDARY(() -> Hotkeys.TOOL_PLACE_CORNER_2),
        NUDGE_PLUS(() -> Hotkeys.NUDGE_SELECTION_POSITIVE),
        NUDGE_MINUS(() -> Hotkeys.NUDGE_SELECTION_NEGATIVE),
        MOVE_TO_PLAYER(() -> Hotkeys.MOVE_ENTIRE_SELECTION),
        ROTATE(LitematicaHotkeys::placementRotation),
        MIRROR(LitematicaHotkeys::placementMirror);

        private final Supplier<ConfigHotkey> hotkey;

        Action(Supplier<ConfigHotkey> hotkey) {
            this.hotkey = hotkey;
        }
    }

    private DevPlacementInput() {
    }

    /**
     * Put Litematica in schematic placement mode. Returns the mode and the tool settings as one line.
     */
    public static String placementMode() {
        // Reads the mode back after setting it, so the returned line shows the mode Litematica
        // actually holds.
        DataManager.setToolMode(ToolMode.SCHEMATIC_PLACEMENT);
        return "mode=" + DataManager.getToolMode()
                + ", tool=" + Configs.Generic.TOOL_ITEM.getStringValue()
                + ", enabled=" + Configs.Generic.TOOL_ITEM_ENABLED.getBooleanValue()
                + ", rendering=" + Configs.Visuals.ENABLE_RENDERING.getBooleanValue();
    }

    /** Whether the local player holds Litematica's tool item. */
    public static boolean holdsTool() {
        final LocalPlayer p = Minecraft.getInstance().player;
        // With no local player, as when no world is loaded, this is false.
        return p != null && EntityUtils.hasToolItem(p);
    }

    /**
     * Fire one verb's registered PRESS callback and return its result. Throws when the verb has no
     * hotkey in this Litematica version or the hotkey has no callback.
     */
    public static boolean press(Action action) {
        final ConfigHotkey hotkey = action.hotkey.get();
        if (hotkey == null) {
            throw new UnsupportedOperationException(action + " has no hotkey in this Litematica version");
        }
        final IKeybind kb = hotkey.getKeybind();
        // Only a KeybindMulti exposes its callback here. Any other keybind type is treated as
        // having none.
        final IHotkeyCallback cb = kb instanceof KeybindMulti m ? m.getCallback() : null;
        if (cb == null) {
            throw new IllegalStateException("no callback on Litematica hotkey " + action);
        }
        // Only PRESS is sent, with no matching release.
        return cb.onKeyAction(KeyAction.PRESS, kb);
    }

    /**
     * Nudge the selection by {@code amount} through {@link InputHandler#nudgeSelection}, with the
     * current tool mode and the camera entity.
     */
    public static boolean scrollNudge(int amount) {
        // Fully qualified because Litematica's EntityUtils is already imported under that name.
        final Entity camera = fi.dy.masa.malilib.util.EntityUtils.getCameraEntity();
        return InputHandler.nudgeSelection(amount, DataManager.getToolMode(), camera);
    }

    /** The id of Litematica's selected placement, or null. */
    public static @Nullable UUID selected() {
        final SchematicPlacement p = manager().getSelectedSchematicPlacement();
        return p == null ? null : Placements.id(p);
    }

    /** The selected placement's selected sub-region name, or null when nothing is selected. */
    public static @Nullable String selectedSubRegion() {
        final SchematicPlacement p = manager().getSelectedSchematicPlacement();
        return p == null ? null : p.getSelectedSubRegionName();
    }

    /** Clear the placement selection. */
    public static void deselect() {
        manager().setSelectedSchematicPlacement(null);
    }

    /**
     * Select the placement with {@code id} through the manager's own setter. Returns whether a
     * placement with that id exists.
     */
    public static boolean select(UUID id) {
        // Linear scan. If two placements share an id, the first one wins.
        for (SchematicPlacement p : manager().getAllSchematicsPlacements()) {
            if (Placements.id(p).equals(id)) {
                manager().setSelectedSchematicPlacement(p);
                return true;
            }
        }
        return false;
    }

    /** Whether the placement with {@code id} is locked; false when there is none. */
    public static boolean locked(UUID id) {
        // False for both an unlocked placement and a missing one, so callers cannot tell the two
        // apart.
        for (SchematicPlacement p : manager().getAllSchematicsPlacements()) {
            if (Placements.id(p).equals(id)) {
                return p.isLocked();
            }
        }
        return false;
    }

    private static SchematicPlacementManager manager() {
        return DataManager.getSchematicPlacementManager();
    }
}
