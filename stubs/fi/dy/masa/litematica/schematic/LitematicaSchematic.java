// Stand-in replacement for Litematica's LitematicaSchematic (stubs/): only what Architect calls.
package fi.dy.masa.litematica.schematic;

import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.selection.AreaSelection;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.litematica.util.FileType;
import fi.dy.masa.malilib.util.data.tag.CompoundData;
import fi.dy.masa.malilib.util.data.tag.ListData;
import fi.dy.masa.malilib.util.data.tag.converter.DataConverterNbt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A .litematic schematic: gzip NBT with Version, MinecraftDataVersion, Metadata and Regions.
 * Each region has a Position (one corner, relative to the schematic origin), a signed Size
 * (negative runs toward lower coordinates), a BlockStatePalette of {Name, Properties}, the
 * packed BlockStates (cells from the region's lowest corner, (y * sizeZ + z) * sizeX + x), and
 * the TileEntities, Entities and pending tick lists.
 */
public class LitematicaSchematic {
    public static final String FILE_EXTENSION = ".litematic";
    public static final int SCHEMATIC_VERSION = 7;
    public static final int SCHEMATIC_SUB_VERSION = 1;
    /** The game data version this build writes. */
    public static final int MINECRAFT_DATA_VERSION = SharedConstants.getCurrentVersion().dataVersion();

    private final @Nullable Path file;
    private final SchematicMetadata metadata = new SchematicMetadata();
    private final Map<String, BlockPos> positions = new LinkedHashMap<>();
    private final Map<String, BlockPos> sizes = new LinkedHashMap<>();
    private final Map<String, LitematicaBlockStateContainer> containers = new HashMap<>();
    private final Map<String, Map<BlockPos, CompoundData>> tileEntities = new HashMap<>();
    private final Map<String, ListData> entities = new HashMap<>();
    private final Map<String, ListData> pendingBlockTicks = new HashMap<>();
    private final Map<String, ListData> pendingFluidTicks = new HashMap<>();

    private LitematicaSchematic(@Nullable Path file) {
        this.file = file;
    }

    /** Reads a schematic from its NBT data. */
    public LitematicaSchematic(Path file, CompoundData data, FileType type) {
        this(file);
        // The type argument is ignored and the data is always read in the .litematic layout.
        // Litematica itself can also load Sponge schematics and vanilla structure files.
        readFromData(data);
    }

    /** Loads dir/fileName (".litematic" added when missing), or null when it can't be read. */
    public static @Nullable LitematicaSchematic createFromFile(Path dir, String fileName) {
        if (!fileName.endsWith(FILE_EXTENSION)) fileName += FILE_EXTENSION;
        Path file = dir.resolve(fileName);
        try {
            if (!Files.isRegularFile(file)) return null;
            CompoundData data = DataConverterNbt.fromVanillaCompound(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
            // Any Version value is accepted and MinecraftDataVersion is not checked. Litematica
            // rejects schematic versions newer than the one it supports.
            if (!data.contains("Version") || data.getCompound("Regions") == null) return null;
            return new LitematicaSchematic(file, data, FileType.LITEMATICA_SCHEMATIC);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An all-air schematic with one region per box of the selection, named after the box and
     * positioned relative to the selection's origin; null when no box has both corners.
     */
    public static @Nullable LitematicaSchematic createEmptySchematic(AreaSelection area, String author) {
        BlockPos origin = area.getEffectiveOrigin();
        if (origin == null) return null;
        LitematicaSchematic s = new LitematicaSchematic(null);
        for (Box box : area.getAllSubRegionBoxes()) {
            if (box.getPos1() == null || box.getPos2() == null) continue;
            BlockPos size = box.getSize();
            s.addRegion(box.getName(), box.getPos1().subtract(origin), size,
                    new LitematicaBlockStateContainer(Math.abs(size.getX()), Math.abs(size.getY()), Math.abs(size.getZ())));
        }
        if (s.positions.isEmpty()) return null;
        long now = System.currentTimeMillis();
        s.metadata.setName(area.getName());
        s.metadata.setAuthor(author);
        s.metadata.setTimeCreated(now);
        s.metadata.setTimeModified(now);
        s.updateMetadataCounts();
        return s;
    }

    private void addRegion(String name, BlockPos pos, BlockPos size, LitematicaBlockStateContainer container) {
        positions.put(name, pos);
        sizes.put(name, size);
        containers.put(name, container);
        tileEntities.put(name, new HashMap<>());
        entities.put(name, new ListData());
        pendingBlockTicks.put(name, new ListData());
        pendingFluidTicks.put(name, new ListData());
    }

    private void updateMetadataCounts() {
        long volume = 0;
        for (BlockPos s : sizes.values()) volume += Math.abs((long) s.getX() * s.getY() * s.getZ());
        metadata.setRegionCount(positions.size());
        metadata.setTotalVolume(volume);
        metadata.setEnclosingSize(getTotalSize());
    }

    public @Nullable Path getFile() { return file; }
    public SchematicMetadata getMetadata() { return metadata; }

    /** Each region's stored corner, relative to the schematic origin, in file order. */
    public Map<String, BlockPos> getAreaPositions() { return new LinkedHashMap<>(positions); }

    /** Each region's signed size. */
    public Map<String, BlockPos> getAreaSizes() { return new LinkedHashMap<>(sizes); }

    /** Each region as a box relative to the schematic origin, both corners inclusive. */
    public Map<String, Box> getAreas() {
        Map<String, Box> out = new LinkedHashMap<>();
        for (var e : positions.entrySet()) {
            BlockPos p = e.getValue(), s = sizes.get(e.getKey());
            out.put(e.getKey(), new Box(p, p.offset(s.getX() - Integer.signum(s.getX()),
                    s.getY() - Integer.signum(s.getY()), s.getZ() - Integer.signum(s.getZ())), e.getKey()));
        }
        return out;
    }

    public @Nullable LitematicaBlockStateContainer getSubRegionContainer(String region) {
        return containers.get(region);
    }

    /** The region's block entity data keyed by region-local position; mutable. */
    public @Nullable Map<BlockPos, CompoundData> getBlockEntityMapForRegion(String region) {
        return tileEntities.get(region);
    }

    /** The size of the box enclosing every region. */
    public Vec3i getTotalSize() {
        if (positions.isEmpty()) return Vec3i.ZERO;
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (Box b : getAreas().values()) {
            BlockPos a = b.getPos1(), c = b.getPos2();
            x0 = Math.min(x0, Math.min(a.getX(), c.getX())); x1 = Math.max(x1, Math.max(a.getX(), c.getX()));
            y0 = Math.min(y0, Math.min(a.getY(), c.getY())); y1 = Math.max(y1, Math.max(a.getY(), c.getY()));
            z0 = Math.min(z0, Math.min(a.getZ(), c.getZ())); z1 = Math.max(z1, Math.max(a.getZ(), c.getZ()));
        }
        return new Vec3i(x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1);
    }

    // ---- reading ------------------------------------------------------------------------

    private void readFromData(CompoundData root) {
        CompoundData meta = root.getCompound("Metadata");
        if (meta != null) metadata.readFromData(meta);
        CompoundData regions = root.getCompound("Regions");
        if (regions == null) return;
        Map<String, BlockState> parsed = new HashMap<>();
        for (String name : regions.keySet()) {
            CompoundData r = regions.getCompound(name);
            if (r == null || r.getCompound("Position") == null || r.getCompound("Size") == null) continue;
            BlockPos pos = readPos(r.getCompound("Position"));
            BlockPos size = readPos(r.getCompound("Size"));
            List<BlockState> palette = new ArrayList<>();
            ListData paletteData = r.getList("BlockStatePalette");
            if (paletteData != null) {
                for (Object o : paletteData.values()) {
                    palette.add(o instanceof CompoundData c ? readState(c, parsed) : Blocks.AIR.defaultBlockState());
                }
            }
            // Palette names and properties are parsed as they are for the running game, and data
            // saved by older game versions is not converted, which Litematica does on load. A
            // state that fails to parse falls back as readState describes.
            long[] packed = r.getLongArray("BlockStates");
            addRegion(name, pos, size, new LitematicaBlockStateContainer(Math.abs(size.getX()), Math.abs(size.getY()),
                    Math.abs(size.getZ()), palette, packed == null ? null : packed.clone()));
            ListData tiles = r.getList("TileEntities");
            if (tiles != null) {
                for (Object o : tiles.values()) {
                    if (o instanceof CompoundData c) {
                        tileEntities.get(name).put(new BlockPos(c.getIntOr("x", 0), c.getIntOr("y", 0), c.getIntOr("z", 0)), c.copy());
                    }
                }
            }
            copyList(r, "Entities", entities, name);
            copyList(r, "PendingBlockTicks", pendingBlockTicks, name);
            copyList(r, "PendingFluidTicks", pendingFluidTicks, name);
        }
    }

    private static void copyList(CompoundData r, String key, Map<String, ListData> into, String name) {
        ListData l = r.getList(key);
        if (l != null) into.put(name, l.copy());
    }

    /** A palette entry's state; an unknown block or property falls back to the block's default, then air. */
    private static BlockState readState(CompoundData entry, Map<String, BlockState> parsed) {
        String name = entry.getString("Name");
        if (name == null) return Blocks.AIR.defaultBlockState();
        StringBuilder sb = new StringBuilder(name);
        CompoundData props = entry.getCompound("Properties");
        if (props != null && !props.isEmpty()) {
            sb.append('[');
            for (String k : props.keySet()) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                sb.append(k).append('=').append(props.getString(k));
            }
            sb.append(']');
        }
        return parsed.computeIfAbsent(sb.toString(), s -> {
            BlockState state = parse(s);
            if (state == null) state = parse(name);
            return state == null ? Blocks.AIR.defaultBlockState() : state;
        });
    }

    private static @Nullable BlockState parse(String s) {
        try {
            return BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, s, false).blockState();
        } catch (Exception e) {
            return null;
        }
    }

    static BlockPos readPos(CompoundData d) {
        return new BlockPos(d.getIntOr("x", 0), d.getIntOr("y", 0), d.getIntOr("z", 0));
    }

    static CompoundData posData(Vec3i p) {
        return new CompoundData().putInt("x", p.getX()).putInt("y", p.getY()).putInt("z", p.getZ());
    }

    // ---- writing ------------------------------------------------------------------------

    /** The schematic as .litematic NBT data. */
    public CompoundData writeToData() {
        updateMetadataCounts();
        CompoundData root = new CompoundData();
        root.putInt("MinecraftDataVersion", MINECRAFT_DATA_VERSION);
        root.putInt("Version", SCHEMATIC_VERSION);
        root.putInt("SubVersion", SCHEMATIC_SUB_VERSION);
        root.put("Metadata", metadata.writeToData());
        CompoundData regions = new CompoundData();
        for (String name : positions.keySet()) {
            CompoundData r = new CompoundData();
            r.put("Position", posData(positions.get(name)));
            r.put("Size", posData(sizes.get(name)));
            LitematicaBlockStateContainer c = containers.get(name);
            ListData palette = new ListData((byte) 10);
            for (BlockState s : c.getPalette().getMapping()) palette.add(stateData(s));
            r.put("BlockStatePalette", palette);
            r.putLongArray("BlockStates", c.getArray().getBackingLongArray().clone());
            ListData tiles = new ListData();
            for (var e : tileEntities.get(name).entrySet()) {
                CompoundData t = e.getValue().copy();
                t.putInt("x", e.getKey().getX()).putInt("y", e.getKey().getY()).putInt("z", e.getKey().getZ());
                tiles.add(t);
            }
            r.put("TileEntities", tiles);
            r.put("Entities", entities.get(name).copy());
            r.put("PendingBlockTicks", pendingBlockTicks.get(name).copy());
            r.put("PendingFluidTicks", pendingFluidTicks.get(name).copy());
            regions.put(name, r);
        }
        root.put("Regions", regions);
        return root;
    }

    /** {Name, Properties} from the state's "id[key=value,...]" form. */
    private static CompoundData stateData(BlockState state) {
        String s = BlockStateParser.serialize(state);
        int open = s.indexOf('[');
        CompoundData d = new CompoundData().putString("Name", open < 0 ? s : s.substring(0, open));
        if (open >= 0 && s.endsWith("]") && s.length() > open + 2) {
            CompoundData props = new CompoundData();
            for (String kv : s.substring(open + 1, s.length() - 1).split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0) props.putString(kv.substring(0, eq), kv.substring(eq + 1));
            }
            d.put("Properties", props);
        }
        return d;
    }
}
