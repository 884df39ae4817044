// Stand-in replacement for Litematica's DataManager (stubs/): only what Architect calls.
package fi.dy.masa.litematica.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.litematica.selection.SelectionManager;
import fi.dy.masa.litematica.tool.ToolMode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;

/** The per-world state: placements, the area selection and the tool mode. */
public class DataManager {
    private static final SchematicPlacementManager PLACEMENTS = new SchematicPlacementManager();
    private static final SelectionManager SELECTION = new SelectionManager();
    private static ToolMode toolMode = ToolMode.AREA_SELECTION;

    private DataManager() {}

    public static SchematicPlacementManager getSchematicPlacementManager() { return PLACEMENTS; }
    public static SelectionManager getSelectionManager() { return SELECTION; }
    public static ToolMode getToolMode() { return toolMode; }
    public static void setToolMode(ToolMode mode) { toolMode = mode; }

    /** Adds the placements saved for the singleplayer world being joined (the host calls this on join). */
    public static void load() {
        Path file = savedPlacements();
        if (!Files.isRegularFile(file)) return;
        try {
            for (JsonElement e : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                SchematicPlacement p = SchematicPlacement.fromJson(e.getAsJsonObject());
                if (p != null) PLACEMENTS.addSchematicPlacement(p, false);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves the placements to be saved that have a file (the host calls this on leaving the world). */
    public static void save() {
        JsonArray saved = new JsonArray();
        for (SchematicPlacement p : PLACEMENTS.getAllSchematicsPlacements()) {
            JsonObject o = p.shouldBeSaved() ? p.toJson() : null;
            if (o != null) saved.add(o);
        }
        Path file = savedPlacements();
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, saved.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The game folder's config/litematica/placements_&lt;world folder&gt;.json. */
    private static Path savedPlacements() {
        Path world = Minecraft.getInstance().getSingleplayerServer().getWorldPath(LevelResource.ROOT).getFileName();
        return FabricLoader.getInstance().getConfigDir().resolve("litematica").resolve("placements_" + world + ".json");
    }
}
