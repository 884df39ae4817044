// Stand-in replacement for Litematica's Hotkeys (stubs/): only what Architect calls.
package fi.dy.masa.litematica.config;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.event.InputHandler;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.litematica.selection.AreaSelection;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.litematica.tool.ToolMode;
import fi.dy.masa.malilib.config.options.ConfigHotkey;
import fi.dy.masa.malilib.gui.Message;
import fi.dy.masa.malilib.gui.interfaces.IMessageConsumer;
import fi.dy.masa.malilib.hotkeys.IHotkeyCallback;
import fi.dy.masa.malilib.util.EntityUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;

/** The hotkeys, with their default keys and the actions their presses run. */
public final class Hotkeys {
    private Hotkeys() {}

    public static final ConfigHotkey SCHEMATIC_PLACEMENT_ROTATION = new ConfigHotkey("schematicPlacementRotation", "",
            "Rotate the selected placement clockwise");
    public static final ConfigHotkey SCHEMATIC_PLACEMENT_MIRROR = new ConfigHotkey("schematicPlacementMirror", "",
            "Cycle the selected placement's mirror");
    public static final ConfigHotkey TOOL_SELECT_ELEMENTS = new ConfigHotkey("toolSelectElements", "LEFT_CONTROL,BUTTON_3",
            "Select the next placement, or the next box of the area selection");
    public static final ConfigHotkey TOOL_PLACE_CORNER_1 = new ConfigHotkey("toolPlaceCorner1", "BUTTON_1",
            "Set the selected box's first corner at the player");
    public static final ConfigHotkey TOOL_PLACE_CORNER_2 = new ConfigHotkey("toolPlaceCorner2", "BUTTON_2",
            "Set the selected box's second corner at the player");
    public static final ConfigHotkey NUDGE_SELECTION_POSITIVE = new ConfigHotkey("nudgeSelectionPositive", "",
            "Nudge the selection one block forward");
    public static final ConfigHotkey NUDGE_SELECTION_NEGATIVE = new ConfigHotkey("nudgeSelectionNegative", "",
            "Nudge the selection one block back");
    public static final ConfigHotkey MOVE_ENTIRE_SELECTION = new ConfigHotkey("moveEntireSelection", "",
            "Move the selected placement or box to the player");

    private static final IMessageConsumer QUIET = new IMessageConsumer() {
        @Override public void addMessage(Message.MessageType type, String key, Object... args) {}
        @Override public void addMessage(Message.MessageType type, int lifeTime, String key, Object... args) {}
    };

    static {
        // Unlike Litematica, whose tool hotkeys act only while the player holds the tool item,
        // these callbacks never read TOOL_ITEM or TOOL_ITEM_ENABLED. They run on every press of
        // the bound keys, whatever is held.
        on(SCHEMATIC_PLACEMENT_ROTATION, () -> {
            SchematicPlacement p = selected();
            if (p == null) return false;
            p.setRotation(p.getRotation().getRotated(Rotation.CLOCKWISE_90), QUIET);
            return true;
        });
        on(SCHEMATIC_PLACEMENT_MIRROR, () -> {
            SchematicPlacement p = selected();
            if (p == null) return false;
            Mirror[] all = Mirror.values();
            p.setMirror(all[(p.getMirror().ordinal() + 1) % all.length], QUIET);
            return true;
        });
        on(TOOL_SELECT_ELEMENTS, () -> {
            if (DataManager.getToolMode() == ToolMode.SCHEMATIC_PLACEMENT) {
                SchematicPlacementManager m = DataManager.getSchematicPlacementManager();
                List<SchematicPlacement> all = m.getAllSchematicsPlacements();
                if (all.isEmpty()) return false;
                m.setSelectedSchematicPlacement(all.get((all.indexOf(m.getSelectedSchematicPlacement()) + 1) % all.size()));
                return true;
            }
            AreaSelection sel = DataManager.getSelectionManager().getCurrentSelection();
            if (sel == null || sel.getAllSubRegionNames().isEmpty()) return false;
            List<String> names = sel.getAllSubRegionNames();
            sel.setSelectedSubRegionBox(names.get((names.indexOf(sel.getCurrentSubRegionBoxName()) + 1) % names.size()));
            return true;
        });
        on(TOOL_PLACE_CORNER_1, () -> corner(true));
        on(TOOL_PLACE_CORNER_2, () -> corner(false));
        on(NUDGE_SELECTION_POSITIVE, () -> InputHandler.nudgeSelection(1, DataManager.getToolMode(), EntityUtils.getCameraEntity()));
        on(NUDGE_SELECTION_NEGATIVE, () -> InputHandler.nudgeSelection(-1, DataManager.getToolMode(), EntityUtils.getCameraEntity()));
        on(MOVE_ENTIRE_SELECTION, () -> {
            Entity e = EntityUtils.getCameraEntity();
            if (e == null) return false;
            BlockPos to = e.blockPosition();
            if (DataManager.getToolMode() == ToolMode.SCHEMATIC_PLACEMENT) {
                SchematicPlacement p = selected();
                if (p == null || p.isLocked()) return false;
                p.setOrigin(to, message -> {});
                return true;
            }
            AreaSelection sel = DataManager.getSelectionManager().getCurrentSelection();
            Box box = sel == null ? null : sel.getSelectedSubRegionBox();
            if (box == null || box.getPos1() == null) return false;
            BlockPos shift = to.subtract(box.getPos1());
            box.setPos1(to);
            if (box.getPos2() != null) box.setPos2(box.getPos2().offset(shift));
            return true;
        });
    }

    private interface Action { boolean run(); }

    private static void on(ConfigHotkey hotkey, Action action) {
        IHotkeyCallback cb = (key, keybind) -> action.run();
        hotkey.getKeybind().setCallback(cb);
    }

    private static @Nullable SchematicPlacement selected() {
        return DataManager.getSchematicPlacementManager().getSelectedSchematicPlacement();
    }

    private static boolean corner(boolean first) {
        Entity e = EntityUtils.getCameraEntity();
        if (e == null) return false;
        AreaSelection sel = DataManager.getSelectionManager().getOrCreateCurrentSelection();
        Box box = sel.getSelectedSubRegionBox();
        if (box == null) {
            box = new Box(null, null, "Unnamed");
            sel.addSubRegionBox(box, true);
        }
        if (first) box.setPos1(e.blockPosition());
        else box.setPos2(e.blockPosition());
        return true;
    }
}
