// Stand-in replacement for Litematica's SchematicPlacement (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic.placement;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fi.dy.masa.litematica.data.SchematicHolder;
import fi.dy.masa.litematica.materials.MaterialListBase;
import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.litematica.util.PositionUtils;
import fi.dy.masa.malilib.gui.Message;
import fi.dy.masa.malilib.gui.interfaces.IMessageConsumer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A schematic placed in the world at an origin, mirrored then rotated about that origin. Each
 * region sits at its own position relative to the origin and can be switched off alone.
 */
public class SchematicPlacement {
    private static final String LOCKED_KEY = "litematica.message.placement.cant_modify_is_locked";

    private final LitematicaSchematic schematic;
    private final UUID hashId = UUID.randomUUID();
    private final Map<String, SubRegionPlacement> subRegions = new LinkedHashMap<>();
    private final Map<String, BlockPos> sizes;
    private @Nullable String name;
    private BlockPos origin;
    private Rotation rotation = Rotation.NONE;
    private Mirror mirror = Mirror.NONE;
    private boolean enabled;
    private boolean enableRender;
    private boolean locked;
    private boolean shouldBeSaved = true;
    private boolean ignoreEntities;
    private @Nullable String selectedSubRegionName;
    private @Nullable MaterialListBase materialList;

    private SchematicPlacement(LitematicaSchematic schematic, BlockPos origin, @Nullable String name,
            boolean enabled, boolean enableRender) {
        this.schematic = schematic;
        this.origin = origin;
        this.name = name;
        this.enabled = enabled;
        this.enableRender = enableRender;
        this.sizes = schematic.getAreaSizes();
        for (var e : schematic.getAreaPositions().entrySet()) {
            subRegions.put(e.getKey(), new SubRegionPlacement(e.getValue(), e.getKey()));
        }
    }

    public static SchematicPlacement createFor(LitematicaSchematic schematic, BlockPos origin, String name,
            boolean enabled, boolean enableRender) {
        return new SchematicPlacement(schematic, origin, name, enabled, enableRender);
    }

    public UUID getHashId() { return hashId; }
    public @Nullable String getName() { return name; }
    public void setName(@Nullable String name) { this.name = name; }
    public LitematicaSchematic getSchematic() { return schematic; }
    public @Nullable Path getSchematicFile() { return schematic.getFile(); }
    public BlockPos getOrigin() { return origin; }
    public Rotation getRotation() { return rotation; }
    public Mirror getMirror() { return mirror; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /** Whether it renders: enabled and its render flag on. */
    public boolean isRenderingEnabled() { return enabled && enableRender; }
    public void setRenderSchematic(boolean render) { this.enableRender = render; }
    public boolean isLocked() { return locked; }
    public void toggleLocked() { locked = !locked; }
    public boolean shouldBeSaved() { return shouldBeSaved; }
    public void setShouldBeSaved(boolean save) { this.shouldBeSaved = save; }
    public boolean ignoreEntities() { return ignoreEntities; }

    public void toggleIgnoreEntities(IMessageConsumer feedback) {
        if (refuseLocked(feedback)) return;
        ignoreEntities = !ignoreEntities;
    }

    /** Moves the placement; a locked placement stays and reports why through {@code feedback}. */
    public void setOrigin(BlockPos origin, Consumer<String> feedback) {
        if (locked) {
            feedback.accept(LOCKED_KEY);
            return;
        }
        this.origin = origin;
    }

    public void setRotation(Rotation rotation, IMessageConsumer feedback) {
        if (!refuseLocked(feedback)) this.rotation = rotation;
    }

    public void setMirror(Mirror mirror, IMessageConsumer feedback) {
        if (!refuseLocked(feedback)) this.mirror = mirror;
    }

    private boolean refuseLocked(IMessageConsumer feedback) {
        if (locked) feedback.addMessage(Message.MessageType.ERROR, LOCKED_KEY);
        return locked;
    }

    public Collection<SubRegionPlacement> getAllSubRegionsPlacements() {
        return new ArrayList<>(subRegions.values());
    }

    public @Nullable SubRegionPlacement getRelativeSubRegionPlacement(String region) {
        return subRegions.get(region);
    }

    public void setSubRegionsEnabledState(boolean enabled, Collection<SubRegionPlacement> regions, IMessageConsumer feedback) {
        if (refuseLocked(feedback)) return;
        for (SubRegionPlacement r : regions) {
            if (subRegions.get(r.getName()) == r) r.setEnabled(enabled);
        }
    }

    public @Nullable String getSelectedSubRegionName() { return selectedSubRegionName; }

    public void setSelectedSubRegionName(@Nullable String region) {
        this.selectedSubRegionName = region != null && subRegions.containsKey(region) ? region : null;
    }

    public MaterialListBase getMaterialList() {
        if (materialList == null) materialList = new MaterialListBase(this);
        return materialList;
    }

    /** A region's lowest cell relative to the origin, before the placement's transform. */
    private BlockPos regionMin(SubRegionPlacement sub) {
        BlockPos size = sizes.get(sub.getName());
        return sub.getPos().offset(size.getX() < 0 ? size.getX() + 1 : 0, size.getY() < 0 ? size.getY() + 1 : 0,
                size.getZ() < 0 ? size.getZ() + 1 : 0);
    }

    /** Each wanted region's world box: the schematic's box of it, mirrored, rotated, moved to the origin. */
    public ImmutableMap<String, Box> getSubRegionBoxes(SubRegionPlacement.RequiredEnabled required) {
        ImmutableMap.Builder<String, Box> out = ImmutableMap.builder();
        Map<String, Box> areas = schematic.getAreas();
        for (SubRegionPlacement sub : subRegions.values()) {
            Box area = areas.get(sub.getName());
            if (area == null || !sub.matches(required)) continue;
            // Only the placement's mirror and rotation are applied here, and each region's own
            // mirror and rotation are ignored, unlike Litematica, which applies both.
            out.put(sub.getName(), new Box(toWorld(area.getPos1()), toWorld(area.getPos2()), sub.getName()));
        }
        return out.build();
    }

    private BlockPos toWorld(BlockPos relative) {
        return PositionUtils.getTransformedBlockPos(relative, mirror, rotation).offset(origin);
    }

    /**
     * The placed state of a region at a world position (mirrored, then rotated), or null when
     * the position is outside that region.
     */
    public @Nullable BlockState getPlacedState(SubRegionPlacement sub, int x, int y, int z) {
        LitematicaBlockStateContainer c = schematic.getSubRegionContainer(sub.getName());
        if (c == null) return null;
        BlockPos rel = PositionUtils.getReverseTransformedBlockPos(
                new BlockPos(x - origin.getX(), y - origin.getY(), z - origin.getZ()), mirror, rotation);
        BlockPos min = regionMin(sub);
        int lx = rel.getX() - min.getX(), ly = rel.getY() - min.getY(), lz = rel.getZ() - min.getZ();
        var size = c.getSize();
        if (lx < 0 || ly < 0 || lz < 0 || lx >= size.getX() || ly >= size.getY() || lz >= size.getZ()) return null;
        return c.get(lx, ly, lz).mirror(mirror).rotate(rotation);
    }

    /** The saved form; null for a schematic that has no file. */
    public @Nullable JsonObject toJson() {
        Path file = schematic.getFile();
        if (file == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("schematic", file.toAbsolutePath().toString());
        o.add("origin", array(origin));
        o.addProperty("rotation", rotation.name());
        o.addProperty("mirror", mirror.name());
        o.addProperty("enabled", enabled);
        o.addProperty("enable_render", enableRender);
        o.addProperty("locked", locked);
        o.addProperty("ignore_entities", ignoreEntities);
        JsonObject regions = new JsonObject();
        for (SubRegionPlacement sub : subRegions.values()) {
            JsonObject r = new JsonObject();
            r.add("pos", array(sub.getPos()));
            r.addProperty("rotation", sub.getRotation().name());
            r.addProperty("mirror", sub.getMirror().name());
            r.addProperty("enabled", sub.isEnabled());
            regions.add(sub.getName(), r);
        }
        o.add("placements", regions);
        return o;
    }

    /** A placement from its saved form (its regions' switches too); null when its file can't be read. */
    public static @Nullable SchematicPlacement fromJson(JsonObject o) {
        LitematicaSchematic schematic = SchematicHolder.getInstance().getOrLoad(Path.of(o.get("schematic").getAsString()));
        if (schematic == null) return null;
        JsonArray at = o.getAsJsonArray("origin");
        SchematicPlacement p = new SchematicPlacement(schematic, new BlockPos(at.get(0).getAsInt(), at.get(1).getAsInt(),
                at.get(2).getAsInt()), o.get("name").getAsString(), o.get("enabled").getAsBoolean(),
                o.get("enable_render").getAsBoolean());
        p.rotation = Rotation.valueOf(o.get("rotation").getAsString());
        p.mirror = Mirror.valueOf(o.get("mirror").getAsString());
        for (var e : o.getAsJsonObject("placements").entrySet()) {
            SubRegionPlacement sub = p.subRegions.get(e.getKey());
            if (sub != null) sub.setEnabled(e.getValue().getAsJsonObject().get("enabled").getAsBoolean());
        }
        return p;
    }

    private static JsonArray array(BlockPos p) {
        JsonArray a = new JsonArray();
        a.add(p.getX());
        a.add(p.getY());
        a.add(p.getZ());
        return a;
    }
}
