package dk.solmevia.litematica;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import dk.solmevia.compat.Chunks;
import dk.solmevia.ghost.GhostDisplay;
import dk.solmevia.ghost.GhostException;
import dk.solmevia.i18n.Tr;
import dk.solmevia.litematica.compat.Placements;
import dk.solmevia.litematica.compat.SchematicFiles;
import dk.solmevia.telemetry.ErrorReporter;

import fi.dy.masa.litematica.config.Configs;
import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.data.SchematicHolder;
import fi.dy.masa.litematica.materials.MaterialListBase;
import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.litematica.util.PositionUtils;
import fi.dy.masa.litematica.world.SchematicWorldHandler;
import fi.dy.masa.litematica.world.WorldSchematic;
import fi.dy.masa.malilib.gui.Message;
import fi.dy.masa.malilib.gui.interfaces.IMessageConsumer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one place Architect touches Litematica internals. A ghost is a Litematica placement
 * named with {@link #NAME_PREFIX} whose source file lies under the owned root; every other
 * placement on the board belongs to the user and is only read, never changed.
 *
 * <p>Every call runs through {@link #guarded}, so an incompatible Litematica surfaces as a
 * {@link GhostException} naming its version. The {@code dev*} methods drive user placements
 * for in-game testing.
 */
public final class LitematicaBridge implements GhostDisplay {

    public static final String NAME_PREFIX = "Architect: ";

    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** Litematica log sink: messages Litematica reports through MaLiLib's consumer go to the log. */
    private static final class Messages {
        static final IMessageConsumer LOG_MESSAGES = new IMessageConsumer() {
            @Override
            public void addMessage(Message.MessageType type, String key, Object... args) {
                // Only the message type and key are logged. The format arguments are dropped.
                LOG.warn("Architect: Litematica says {} {}", type, key);
            }

            @Override
            public void addMessage(Message.MessageType type, int lifeTime, String key, Object... args) {
                // The display lifetime has no meaning in a log, so it is ignored.
                addMessage(type, key, args);
            }
        };
    }

    private final Path ownedRoot;

    public LitematicaBridge(Path ownedRoot) {
        // The root is stored absolute and normalized, so every ownership check compares against
        // the same form of the path.
        this.ownedRoot = ownedRoot.toAbsolutePath().normalize();
    }

    /**
     * Verifies the Litematica API, referencing the classes this bridge uses, so a missing one
     * surfaces through the compatibility notice instead of at whichever call reaches it first.
     */
    public void checkCompatible() {
        guarded(() -> {
            // Touching Messages initializes it, which loads MaLiLib's IMessageConsumer. A missing
            // interface then fails here as a LinkageError, inside guarded.
            Objects.requireNonNull(Messages.LOG_MESSAGES);
            // Each class literal is resolved when this line runs, so an absent class throws
            // NoClassDefFoundError here. The list itself is never used.
            return List.of(DataManager.class, SchematicHolder.class, LitematicaSchematic.class,
                    SchematicPlacement.class, SchematicPlacementManager.class, SubRegionPlacement.class,
                    SchematicWorldHandler.class, Configs.Visuals.class);
        });
    }

    /** False when Litematica is absent. */
    public static boolean isAvailable() {
        return FabricLoader.getInstance().isModLoaded("litematica");
    }

    /** Litematica's version — {@code "missing"} when absent. */
    public static String litematicaVersion() {
        // This returns the human-readable version string that appears in the compatibility error.
        return FabricLoader.getInstance().getModContainer("litematica")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("missing");
    }

    @Override
    public GhostHandle showGhost(Path file, BlockPos origin, String name) {
        return showGhost(file, origin, name, Rotation.NONE, Mirror.NONE);
    }

    /**
     * Shows an owned schematic file as a ghost at {@code origin}, applies the given
     * orientation and makes the new placement Litematica's selection.
     */
    @Override
    public GhostHandle showGhost(Path file, BlockPos origin, String name, Rotation rotation, Mirror mirror) {
        return guarded(() -> SelectionWatcher.own(() -> {
            requireWorld();
            LitematicaSchematic schematic = loadOwned(file);
            SchematicPlacement placement = SchematicPlacement.createFor(
                    schematic, origin, NAME_PREFIX + name, true, true);
            SchematicPlacementManager mgr = manager();
            mgr.addSchematicPlacement(placement, false);
            // Rotation and mirror are applied only when they differ from the default, and only
            // after the placement has been added to the manager.
            if (rotation != Rotation.NONE) {
                placement.setRotation(rotation, Messages.LOG_MESSAGES);
            }
            if (mirror != Mirror.NONE) {
                placement.setMirror(mirror, Messages.LOG_MESSAGES);
            }
            // A fresh ghost becomes the selection.
            select(mgr, placement);
            LOG.info("Architect: ghost shown '{}' at {} from {}", placement.getName(), origin, file.getFileName());
            return handleOf(placement, name);
        }));
    }

    /**
     * Swaps a ghost for a new one with no gap in between: the new placement is added first,
     * inheriting the old one's orientation, visibility and hidden sub-regions, and only then
     * is the old one removed.
     */
    @Override
    public GhostHandle replaceGhost(@Nullable GhostHandle old, Path file, BlockPos origin, String name) {
        return guarded(() -> SelectionWatcher.own(() -> {
            requireWorld();
            LitematicaSchematic schematic = loadOwned(file);
            SchematicPlacementManager mgr = manager();
            SchematicPlacement oldPlacement = old == null ? null : findOwned(old.placementId());
            SchematicPlacement placement = SchematicPlacement.createFor(
                    schematic, origin, NAME_PREFIX + name, true, true);
            // The new placement goes on the board before the old one comes off, so the ghost never
            // disappears between the two. The rotation, mirror and flags copied below are applied
            // only after this add.
            mgr.addSchematicPlacement(placement, false);
            if (oldPlacement != null) {
                // This must be read before the old placement is removed, because afterwards the
                // old placement can no longer match the manager's selection.
                boolean wasSelected = mgr.getSelectedSchematicPlacement() == oldPlacement;
                // Carry over the orientation the player dialled in.
                if (oldPlacement.getRotation() != Rotation.NONE) {
                    placement.setRotation(oldPlacement.getRotation(), Messages.LOG_MESSAGES);
                }
                if (oldPlacement.getMirror() != Mirror.NONE) {
                    placement.setMirror(oldPlacement.getMirror(), Messages.LOG_MESSAGES);
                }
                // A ghost whose rendering was off stays off on the placement that replaces it.
                if (!renderFlag(oldPlacement)) {
                    // renderFlag is used here rather than isRenderingEnabled, so that a disabled
                    // old placement still passes on the render flag it had persisted.
                    placement.setRenderSchematic(false);
                }
                // So does one the player disabled.
                if (!oldPlacement.isEnabled()) {
                    placement.setEnabled(false);
                }
                // A sub-region the player hid stays hidden after the swap too.
                List<SubRegionPlacement> hide = new ArrayList<>();
                for (SubRegionPlacement sub : oldPlacement.getAllSubRegionsPlacements()) {
                    // Only sub-regions the player disabled are carried over, and only when the new
                    // schematic has a sub-region with the same name. A renamed or dropped region
                    // is skipped without an error.
                    SubRegionPlacement now = sub.isEnabled() ? null : placement.getRelativeSubRegionPlacement(sub.getName());
                    if (now != null) {
                        hide.add(now);
                    }
                }
                if (!hide.isEmpty()) {
                    // The hidden regions are collected first so they are disabled in one call. The
                    // call is skipped when none of them match.
                    placement.setSubRegionsEnabledState(false, hide, Messages.LOG_MESSAGES);
                }
                // Removal comes last, after every setting has been read off the old placement.
                removeOwnedPlacement(oldPlacement);
                // Keep the selection on the replacement if the old ghost was selected.
                if (wasSelected) {
                    mgr.setSelectedSchematicPlacement(placement);
                }
            } else {
                // With no old placement found, whether the handle was null or the ghost is already
                // gone, the replacement behaves like a fresh ghost and takes the selection.
                select(mgr, placement);
            }
            LOG.info("Architect: ghost replaced by '{}' at {} from {}", placement.getName(), origin, file.getFileName());
            return handleOf(placement, name);
        }));
    }

    /**
     * Takes a ghost off the board; the last placement of a schematic retires the schematic
     * too. Returns false when there is no world or the ghost is already gone.
     */
    @Override
    public boolean removeGhost(GhostHandle handle) {
        return guarded(() -> SelectionWatcher.own(() -> {
            // With no world, leave the teardown to Litematica itself.
            if (Minecraft.getInstance().level == null) {
                return false;
            }
            SchematicPlacement p = findOwned(handle.placementId());
            if (p == null) {
                return false; // already gone
            }
            removeOwnedPlacement(p);
            return true;
        }));
    }

    // ---- user placements: the real-life Litematica board -------------------------------

    /** Litematica's own selection, read at call time — never cached. */
    @Override
    public @Nullable UUID selectedPlacement() {
        return guarded(() -> {
            // With no world there is no selection to report, so this returns null.
            if (Minecraft.getInstance().level == null) {
                return null;
            }
            SchematicPlacement p = manager().getSelectedSchematicPlacement();
            return p == null ? null : Placements.id(p);
        });
    }

    /** Makes a ghost Litematica's selection. Refused while a user placement holds the
     *  selection: a ghost never takes it from the user. */
    @Override
    public boolean selectGhost(GhostHandle handle) {
        return guarded(() -> SelectionWatcher.own(() -> {
            if (Minecraft.getInstance().level == null) {
                return false;
            }
            SchematicPlacementManager mgr = manager();
            SchematicPlacement p = findOwned(handle.placementId());
            SchematicPlacement now = mgr.getSelectedSchematicPlacement();
            // Refused when the ghost is not found, when it is already selected, or when a user
            // placement holds the selection. An empty selection may be taken.
            if (p == null || now == p || (now != null && !isOwned(now))) {
                return false;
            }
            mgr.setSelectedSchematicPlacement(p);
            return true;
        }));
    }

    /** The ghosts this mod currently holds in Litematica's placement list. */
    @Override
    public List<GhostHandle> ownedGhosts() {
        return guarded(() -> {
            List<GhostHandle> out = new ArrayList<>();
            if (Minecraft.getInstance().level == null) {
                return out;
            }
            for (SchematicPlacement p : manager().getAllSchematicsPlacements()) {
                if (isOwned(p)) {
                    // isOwned guarantees the prefix, so the substring cannot fail. This gives back
                    // the bare name that showGhost was passed.
                    out.add(handleOf(p, p.getName().substring(NAME_PREFIX.length())));
                }
            }
            return out;
        });
    }

    /** True only when Litematica's master rendering, schematic rendering and schematic
     *  block toggles are all on. */
    @Override
    public boolean renderingEnabled() {
        // Any one of the three Litematica toggles being off makes the ghosts invisible, even
        // though each placement may still have rendering enabled.
        return guarded(() ->
                Configs.Visuals.ENABLE_RENDERING.getBooleanValue()
                        && Configs.Visuals.ENABLE_SCHEMATIC_RENDERING.getBooleanValue()
                        && Configs.Visuals.ENABLE_SCHEMATIC_BLOCKS.getBooleanValue());
    }

    @Override
    public boolean ghostEnabled(GhostHandle handle) {
        return guarded(() -> {
            SchematicPlacement p = Minecraft.getInstance().level == null ? null : findOwned(handle.placementId());
            // A ghost that is not found, or a check made with no world, counts as enabled. Callers
            // therefore cannot tell "gone" from "on" with this method.
            return p == null || p.isEnabled();
        });
    }

    @Override
    public boolean ghostShown(GhostHandle handle) {
        return guarded(() -> {
            SchematicPlacement p = Minecraft.getInstance().level == null ? null : findOwned(handle.placementId());
            // As with ghostEnabled, a missing ghost or a missing world reads as shown.
            return p == null || p.isRenderingEnabled();
        });
    }

    /**
     * Shows or hides a ghost. Showing a disabled ghost enables it first, since its render
     * flag alone would not bring it back.
     */
    @Override
    public boolean setGhostShown(GhostHandle handle, boolean shown) {
        return guarded(() -> SelectionWatcher.own(() -> {
            SchematicPlacement p = Minecraft.getInstance().level == null ? null : findOwned(handle.placementId());
            if (p == null) {
                return false;
            }
            // The placement is enabled before the render flag is set. Hiding a ghost leaves its
            // enabled state as it is.
            if (shown && !p.isEnabled()) {
                p.setEnabled(true);
            }
            p.setRenderSchematic(shown);
            return true;
        }));
    }

    /**
     * A placement's render flag. For a disabled placement the persisted {@code enable_render}
     * value is read instead of the live one; a missing value counts as on.
     */
    private static boolean renderFlag(SchematicPlacement p) {
        if (p.isEnabled()) {
            return p.isRenderingEnabled();
        }
        JsonObject json = p.toJson();
        // A disabled placement's live render flag is not used here. The persisted value decides
        // instead, and a null JSON or an absent key counts as on.
        return json == null || !json.has("enable_render") || json.get("enable_render").getAsBoolean();
    }

    /** A ghost's sub-regions, sorted by name case-insensitively so the list is stable. */
    @Override
    public List<GhostDisplay.Part> parts(GhostHandle handle) {
        return guarded(() -> {
            List<GhostDisplay.Part> out = new ArrayList<>();
            SchematicPlacement p = Minecraft.getInstance().level == null ? null : findOwned(handle.placementId());
            if (p == null) {
                return out;
            }
            for (SubRegionPlacement sub : p.getAllSubRegionsPlacements()) {
                out.add(new GhostDisplay.Part(sub.getName(), sub.isEnabled()));
            }
            out.sort(Comparator.comparing(GhostDisplay.Part::name, String.CASE_INSENSITIVE_ORDER));
            return out;
        });
    }

    /**
     * Shows or hides one sub-region of a ghost. Returns false when the ghost or the
     * sub-region is not found.
     */
    @Override
    public boolean setPartShown(GhostHandle handle, String part, boolean shown) {
        return guarded(() -> {
            // A ghost that is missing, a missing world, and an unknown sub-region name all return
            // false.
            SchematicPlacement p = Minecraft.getInstance().level == null ? null : findOwned(handle.placementId());
            SubRegionPlacement sub = p == null ? null : p.getRelativeSubRegionPlacement(part);
            if (sub == null) {
                return false;
            }
            // Litematica is only called when the state actually changes. A sub-region already in
            // the wanted state still returns true.
            if (sub.isEnabled() != shown) {
                p.setSubRegionsEnabledState(shown, List.of(sub), Messages.LOG_MESSAGES);
            }
            return true;
        });
    }

    /** The real-life board — every placement Litematica holds, Architect's and the user's
     *  alike, plus which one is selected. Empty without a world. */
    public List<PlacementInfo> placements() {
        return guarded(() -> {
            List<PlacementInfo> out = new ArrayList<>();
            if (Minecraft.getInstance().level == null) {
                return out;
            }
            SchematicPlacementManager mgr = manager();
            SchematicPlacement selected = mgr.getSelectedSchematicPlacement();
            for (SchematicPlacement p : mgr.getAllSchematicsPlacements()) {
                out.add(new PlacementInfo(Placements.id(p), p.getName(), p.getOrigin(),
                        SchematicFiles.of(p), isOwned(p), p == selected, p.getRotation()));
            }
            return out;
        });
    }

    /**
     * The full placement state for the Litematica view — everything {@link PlacementInfo}
     * carries plus per-region boxes and enabled/origin state. Empty without a world.
     */
    public List<PlacementSnapshot> placementSnapshots() {
        return guarded(() -> {
            List<PlacementSnapshot> out = new ArrayList<>();
            if (Minecraft.getInstance().level == null) {
                return out;
            }
            SchematicPlacementManager mgr = manager();
            SchematicPlacement selected = mgr.getSelectedSchematicPlacement();
            for (SchematicPlacement p : mgr.getAllSchematicsPlacements()) {
                // ANY, not only enabled regions: a hidden region still has bounds. Boxes
                // missing a corner are skipped.
                ImmutableMap<String, Box> subRegionBoxes = p.getSubRegionBoxes(SubRegionPlacement.RequiredEnabled.ANY);
                List<PlacementSnapshot.Region> regions = new ArrayList<>();
                for (SubRegionPlacement sub : p.getAllSubRegionsPlacements()) {
                    Box b = subRegionBoxes.get(sub.getName());
                    // A box with either corner unset has no usable bounds, so its region is left
                    // out of the snapshot.
                    if (b == null || b.getPos1() == null || b.getPos2() == null) {
                        continue;
                    }
                    BlockPos defaultPos = Placements.defaultPos(p, sub);
                    regions.add(new PlacementSnapshot.Region(sub.getName(), b.getPos1(), b.getPos2(),
                            sub.isEnabled(), sub.getPos(), defaultPos, sub.getRotation(), sub.getMirror()));
                }
                // These regions are sorted case-sensitively, unlike parts(), which sorts
                // case-insensitively.
                regions.sort(Comparator.comparing(PlacementSnapshot.Region::name));
                LitematicaSchematic schematic = p.getSchematic();
                Vec3i total = schematic == null ? null : schematic.getTotalSize();
                // A placement without a schematic, or one without a size, reports a size of zero
                // rather than null.
                BlockPos size = total == null ? BlockPos.ZERO : new BlockPos(total.getX(), total.getY(), total.getZ());
                out.add(new PlacementSnapshot(
                        Placements.id(p), p.getName() == null ? "" : p.getName(), isOwned(p) || isPaste(p),
                        SchematicFiles.of(p), size,
                        p.isEnabled(), p.isRenderingEnabled(), p.isLocked(),
                        p.getOrigin(), p.getRotation(), p.getMirror(), p == selected, regions));
            }
            return out;
        });
    }

    /**
     * Dev command: a placement the USER, not Architect, would own — a real schematic on
     * disk, outside the owned root, carrying no {@link #NAME_PREFIX}. Exists so the
     * never-touch rule can be exercised in-game.
     */
    public UUID devAddUserPlacement(Path file, BlockPos origin, String name) {
        return devAddUserPlacement(file, origin, name, Rotation.NONE, Mirror.NONE);
    }

    /**
     * Dev command: a user placement at an arbitrary rotation/mirror.
     */
    public UUID devAddUserPlacement(Path file, BlockPos origin, String name,
                                    Rotation rotation, Mirror mirror) {
        return guarded(() -> {
            requireWorld();
            Path abs = file.toAbsolutePath().normalize();
            // This rejects anything isOwned could mistake for a ghost: a file under the owned
            // root, or the ghost name prefix.
            if (abs.startsWith(ownedRoot) || name.startsWith(NAME_PREFIX)) {
                throw new IllegalArgumentException("a simulated user placement must not look like an Architect ghost");
            }
            LitematicaSchematic schematic = SchematicLoads.devGetOrLoad(abs);
            if (schematic == null) {
                throw new GhostException(Tr.of("architect.ghost.load_failed", abs.toString()));
            }
            SchematicPlacement p = SchematicPlacement.createFor(schematic, origin, name, true, true);
            manager().addSchematicPlacement(p, false);
            if (rotation != Rotation.NONE) {
                p.setRotation(rotation, Messages.LOG_MESSAGES);
            }
            if (mirror != Mirror.NONE) {
                p.setMirror(mirror, Messages.LOG_MESSAGES);
            }
            return Placements.id(p);
        });
    }

    /** Dev command: removes the user placements added by the verb above. */
    public int devRemoveUserPlacementsNamed(String name) {
        return guarded(() -> {
            int n = 0;
            // The list is copied because placements are removed while the loop runs.
            for (SchematicPlacement p : List.copyOf(manager().getAllSchematicsPlacements())) {
                if (!isOwned(p) && p.getName().equals(name)) {
                    // This goes through the manager directly, because removeOwnedPlacement refuses
                    // placements that are not owned. The schematic is not unloaded from the holder
                    // here.
                    manager().removeSchematicPlacement(p);
                    n++;
                }
            }
            return n;
        });
    }

    /** Dev command: moves and re-orients the first owned ghost in place through
     *  Litematica's own mutators. */
    public boolean devMoveOwnedGhost(BlockPos origin, Rotation rotation) {
        return guarded(() -> {
            // Only the first owned placement in the manager's order is moved. This method does not
            // check for a world.
            for (SchematicPlacement p : manager().getAllSchematicsPlacements()) {
                if (isOwned(p)) {
                    p.setOrigin(origin, message -> LOG.warn("Architect: Litematica says {}", message));
                    p.setRotation(rotation, Messages.LOG_MESSAGES);
                    return true;
                }
            }
            return false;
        });
    }

    /** Dev command: the schematic-world block id at a position, or {@code null} while the
     *  schematic world or its chunk around {@code pos} is not loaded. */
    public @Nullable String devSchematicBlockAt(BlockPos pos) {
        return guarded(() -> {
            WorldSchematic world = SchematicWorldHandler.getSchematicWorld();
            // An arithmetic shift by 4 turns a block coordinate into a chunk coordinate and rounds
            // toward negative infinity. For example, x = 37 gives chunk 2, and x = -1 gives chunk
            // -1.
            if (world == null || !world.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                return null;
            }
            return BuiltInRegistries.BLOCK.getKey(world.getBlockState(pos).getBlock()).toString();
        });
    }

    /** Dev command: the full schematic-world state at a position, for blocks the id alone
     *  can't describe. */
    public @Nullable BlockState devSchematicStateAt(BlockPos pos) {
        return guarded(() -> {
            WorldSchematic world = SchematicWorldHandler.getSchematicWorld();
            return world == null || !world.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4)
                    ? null : world.getBlockState(pos);
        });
    }

    /** Dev command: runs Litematica's material list computation on the selected placement,
     *  marking {@code done} through Litematica's own completion callback. */
    public @Nullable MaterialListBase devSelectedMaterialList(AtomicBoolean done) {
        return guarded(() -> {
            SchematicPlacement p = manager().getSelectedSchematicPlacement();
            if (p == null) {
                return null;
            }
            MaterialListBase ml = p.getMaterialList();
            // The listener is set before the list is rebuilt, so a completion that fires during
            // the call is not missed.
            ml.setCompletionListener(() -> done.set(true));
            ml.reCreateMaterialList();
            LOG.info("Architect: dev material list of '{}' enabled={} render={} owned={}",
                    p.getName(), p.isEnabled(), p.isRenderingEnabled(), isOwned(p));
            return ml;
        });
    }

    /**
     * Dev command: counts the placement parts Litematica holds for this ghost in the chunks
     * its sub-region boxes touch. {@code -1} when there is no world or the ghost is not found.
     */
    public int devRenderedParts(GhostHandle handle) {
        return guarded(() -> {
            SchematicPlacement p = Minecraft.getInstance().level == null ? null : findOwned(handle.placementId());
            if (p == null) {
                return -1;
            }
            int n = 0;
            for (ChunkPos c : PositionUtils.getTouchedChunks(
                    p.getSubRegionBoxes(SubRegionPlacement.RequiredEnabled.ANY))) {
                for (SchematicPlacementManager.PlacementPart part
                        : manager().getPlacementPartsInChunk(Chunks.x(c), Chunks.z(c))) {
                    // Placements are compared by identity. A placement spanning several chunks
                    // adds one count for each part the manager holds in each chunk it touches.
                    if (part.getPlacement() == p) {
                        n++;
                    }
                }
            }
            return n;
        });
    }

    private static void select(SchematicPlacementManager mgr, SchematicPlacement placement) {
        // The setter is skipped when this placement is already the selection.
        if (mgr.getSelectedSchematicPlacement() != placement) {
            mgr.setSelectedSchematicPlacement(placement);
        }
    }

    private static SchematicPlacementManager manager() {
        return DataManager.getSchematicPlacementManager();
    }

    private static void requireWorld() {
        if (Minecraft.getInstance().level == null) {
            throw new GhostException(Tr.of("architect.ghost.no_world"));
        }
    }

    private boolean isOwnedFile(@Nullable Path file) {
        // The owned root is normalized once in the constructor, and the file is normalized here
        // too, so ".." segments cannot lead outside the root. Path.startsWith compares whole name
        // elements, so "/a/bc" does not count as lying under "/a/b".
        return file != null && file.toAbsolutePath().normalize().startsWith(ownedRoot);
    }

    /**
     * Ownership = the {@link #NAME_PREFIX} AND a source file under the owned root; a
     * placement missing either belongs to the user.
     */
    private boolean isOwned(SchematicPlacement p) {
        return p.getName() != null
                && p.getName().startsWith(NAME_PREFIX)
                && isOwnedFile(SchematicFiles.of(p));
    }

    /** A placement {@link PasteBridge} made to paste a build or snapshot from Architect's folder. */
    private boolean isPaste(SchematicPlacement p) {
        Path file = SchematicFiles.of(p);
        return p.getName() != null && p.getName().startsWith(PasteBridge.PASTE_PREFIX)
                && file != null && file.toAbsolutePath().normalize().startsWith(ownedRoot.getParent());
    }

    private @Nullable SchematicPlacement findOwned(UUID id) {
        for (SchematicPlacement p : manager().getAllSchematicsPlacements()) {
            if (Placements.id(p).equals(id)) {
                // The first placement whose id matches decides the result. If that placement
                // belongs to the user, the answer is null and the search stops.
                return isOwned(p) ? p : null;
            }
        }
        return null;
    }

    private LitematicaSchematic loadOwned(Path file) {
        Path abs = file.toAbsolutePath().normalize();
        // Ownership is checked before existence, so a path outside the root is reported as not
        // owned even when the file is also missing.
        if (!isOwnedFile(abs)) {
            throw new GhostException(Tr.of("architect.ghost.not_owned", abs.toString()));
        }
        if (!Files.isRegularFile(abs)) {
            throw new GhostException(Tr.of("architect.ghost.missing_file", String.valueOf(abs.getFileName())));
        }
        // A read failure comes back as null.
        LitematicaSchematic schematic = SchematicLoads.getOrLoadBuild(abs);
        if (schematic == null) {
            throw new GhostException(Tr.of("architect.ghost.litematica_read_failed",
                    String.valueOf(abs.getFileName())));
        }
        return schematic;
    }

    /**
     * Removes an owned placement and, only when its schematic is left with no placement at
     * all, unloads the schematic from the holder — schematics can be shared by several
     * placements.
     */
    private void removeOwnedPlacement(SchematicPlacement p) {
        // This is a last guard. Every caller has already resolved the placement through findOwned.
        if (!isOwned(p)) {
            // Callers establish ownership first; never remove a placement Architect doesn't own.
            throw new IllegalStateException(
                    "refusing to remove a placement Architect doesn't own: " + p.getName());
        }
        SchematicPlacementManager mgr = manager();
        mgr.removeSchematicPlacement(p);
        LitematicaSchematic schematic = p.getSchematic();
        // The check runs after the removal, so an empty result means no placement of any kind,
        // owned or not, still uses this schematic.
        if (mgr.getAllPlacementsOfSchematic(schematic).isEmpty()) {
            SchematicHolder.getInstance().removeSchematic(schematic);
        }
    }

    private static GhostHandle handleOf(SchematicPlacement p, String name) {
        return new GhostHandle(
                Placements.id(p),
                SchematicFiles.of(p).toAbsolutePath().normalize(),
                p.getOrigin(),
                name,
                p.getSchematic().getTotalSize(),
                p.getRotation(),
                p.getMirror());
    }

    private static <T> T guarded(Supplier<T> body) {
        // Only LinkageError is translated. A GhostException or any other runtime exception thrown
        // by the body passes through unchanged.
        try {
            return body.get();
        } catch (LinkageError missing) {
            // The installed Litematica lacks an API this mod binds: log and report it with
            // the version that failed, and surface it as a GhostException.
            LOG.error("Architect: Litematica {} is not compatible with this Architect version",
                    litematicaVersion(), missing);
            // The error is reported again on every guarded call that hits the missing API, not
            // once per session.
            ErrorReporter.reportError("ghost", missing);
            throw new GhostException(Tr.of("architect.ghost.litematica_unsupported", litematicaVersion()), missing);
        }
    }
}
