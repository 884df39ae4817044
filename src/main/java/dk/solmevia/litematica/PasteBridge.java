/*
 * Pastes Architect's `.litematic` files into the world through Litematica's per-chunk paste tasks.
 * prepare checks the file, loads it (voiding untouched cells for a partial source) and registers a
 * temporary unsaved placement. start then builds a direct or command task under forced paste
 * settings and schedules it; on the command path it first switches off overlapping Architect
 * placements. Either the task's completion listener or the tick watchdog calls finish, which
 * removes the temporary placement, re-enables the switched-off ones and completes the job's
 * future. The active list is shared by start, finish and watchdog, and the watchdog only runs once
 * install has been called.
 */
package dk.solmevia.litematica;

import dk.solmevia.compat.Nbt;
import dk.solmevia.creative.CreativeException;
import dk.solmevia.creative.KeptCells;
import dk.solmevia.creative.PasteCells;
import dk.solmevia.creative.PasteSource;
import dk.solmevia.creative.Paster;
import dk.solmevia.creative.Refusal;
import dk.solmevia.creative.Written;
import dk.solmevia.ghost.progress.PlacementTransform;
import dk.solmevia.litematica.compat.PasteOptions;
import dk.solmevia.litematica.compat.Placements;
import dk.solmevia.litematica.compat.SchematicFiles;
import dk.solmevia.telemetry.ErrorReporter;
import dk.solmevia.world.AreaBounds;

import fi.dy.masa.litematica.config.Configs;
import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.scheduler.ITask;
import fi.dy.masa.litematica.scheduler.TaskScheduler;
import fi.dy.masa.litematica.scheduler.tasks.TaskPasteSchematicPerChunkCommand;
import fi.dy.masa.litematica.scheduler.tasks.TaskPasteSchematicPerChunkDirect;
import fi.dy.masa.litematica.scheduler.tasks.TaskProcessChunkMultiPhase;
import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.container.ILitematicaBlockStatePalette;
import fi.dy.masa.litematica.schematic.container.LitematicaBitArray;
import fi.dy.masa.litematica.schematic.container.LitematicaBlockStateContainer;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.litematica.schematic.placement.SubRegionPlacement;
import fi.dy.masa.litematica.selection.Box;
import fi.dy.masa.litematica.util.PasteNbtBehavior;
import fi.dy.masa.litematica.util.ReplaceBehavior;
import fi.dy.masa.malilib.config.IConfigOptionListEntry;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.config.options.ConfigOptionList;
import fi.dy.masa.malilib.gui.Message;
import fi.dy.masa.malilib.gui.interfaces.IMessageConsumer;
import fi.dy.masa.malilib.interfaces.ICompletionListener;
import fi.dy.masa.malilib.util.position.IntBoundingBox;
import fi.dy.masa.malilib.util.position.LayerRange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.DataFormatException;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only class that talks to Litematica's paste machinery, so everything touching its
 * internals lives behind {@link Paster}.
 *
 * <p>A paste reuses Litematica's chunk tasks: a temporary placement carries the file at the
 * requested origin and is driven through the direct task (integrated server) or the command
 * task (dedicated server).
 */
public final class PasteBridge implements Paster {
    /** Prefix marking our temporary placements. */
    public static final String PASTE_PREFIX = "Architect paste: ";
    /**
     * Shared by the static Messages consumer and every instance method, so Litematica's placement
     * messages and Architect's own paste logs land in the same logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** Our `.litematic` roots, to recognise Architect's own placements among the user's others. */
    private final Path buildsRoot;
    /**
     * Files under either root count as Architect's in isOurFile, but only files under buildsRoot
     * go through the safety check in prepare.
     */
    private final Path snapshotsRoot;

    /**
     * The abort watchdog: if a task's progress token does not move for this many client
     * ticks, the job is aborted rather than left to spin.
     */
    static final int STALL_TICKS = 20 * 60;

    /** Metadata key marking a file whose air cells are written explicitly. */
    static final String EXPLICIT_AIR = "ArchitectExplicitAir";

    /** Sends Litematica's placement messages to the log instead of the screen. */
    private static final class Messages {
        /**
         * Only the message type and translation key are logged; the format arguments are dropped.
         */
        static final IMessageConsumer LOG_MESSAGES = new IMessageConsumer() {
            public void addMessage(Message.MessageType type, String key, Object... args) {
                LOG.warn("Architect: Litematica says {} {}", type, key);
            }

            // The variant with a display lifetime delegates to the plain one, so both produce the
            // same log line.
            public void addMessage(Message.MessageType type, int lifeTime, String key, Object... args) {
                addMessage(type, key, args);
            }
        };
    }

    /**
     * Jobs that were scheduled and not yet finished: start adds one only after scheduling
     * succeeds, finish removes it, and watchdog iterates over a copy because finish changes this
     * list mid-loop.
     */
    private final List<JobImpl> active = new ArrayList<>();
    /**
     * Keeps the tick listener from being registered twice when install is called more than once.
     */
    private boolean installed;

    /**
     * Only LinkageError, such as a missing class or method in an incompatible Litematica, becomes
     * the no_litematica refusal; any other exception from the body, including a CreativeException,
     * passes through unchanged.
     */
    private static <T> T guarded(Supplier<T> body) {
        try {
            return body.get();
        } catch (LinkageError e) {
            LOG.error("Architect: Litematica {} is not compatible with Architect's paste",
                    LitematicaBridge.litematicaVersion(), e);
            throw new CreativeException(Refusal.of("architect.creative.refused.no_litematica"), e);
        }
    }

    /**
     * Both roots are made absolute and normalised once, so isOurFile can compare them with
     * Path.startsWith against paths normalised the same way.
     */
    public PasteBridge(Path buildsRoot, Path snapshotsRoot) {
        this.buildsRoot = buildsRoot.toAbsolutePath().normalize();
        this.snapshotsRoot = snapshotsRoot.toAbsolutePath().normalize();
    }

    public void install() {
        // References every Litematica class the paste touches, so an incompatible version
        // fails here rather than in the middle of a build.
        guarded(() -> {
            // Reading this static field initialises Messages, which builds its anonymous
            // IMessageConsumer and so loads Litematica's message types now.
            Objects.requireNonNull(Messages.LOG_MESSAGES);
            PasteOptions.layerAll();
            // Resolving these class literals, including the two nested task subclasses whose
            // superclasses are Litematica tasks, is where a missing class surfaces as a
            // LinkageError; the list itself is thrown away.
            return List.of(TaskScheduler.class,
                    TaskPasteSchematicPerChunkDirect.class,
                    TaskPasteSchematicPerChunkCommand.class,
                    ReplaceBehavior.class,
                    PasteNbtBehavior.class,
                    LayerRange.class,
                    ICompletionListener.class,
                    Configs.Generic.class,
                    DirectTask.class,
                    CommandTask.class);
        });
        if (!installed) {
            installed = true;
            // The watchdog runs at the end of every client tick; at 20 ticks per second
            // STALL_TICKS of 1200 ticks is 60 seconds without progress.
            ClientTickEvents.END_CLIENT_TICK.register(client -> watchdog());
        }
    }

    /**
     * A player hosting an integrated server gets DIRECT; start reads this again, so the mode is
     * decided when the paste starts, not when it is prepared.
     */
    @Override
    public Mode mode() {
        // Integrated server: the direct task sets blocks on the server;
        // dedicated server: Litematica's command path sends setblock commands.
        return Minecraft.getInstance().hasSingleplayerServer() ? Mode.DIRECT : Mode.COMMANDS;
    }

    /**
     * Reports only whether the option exists; its current value does not matter because
     * pasteSettings forces it to true wherever it exists.
     */
    @Override
    public boolean strictCommands() {
        // Strict commands are available when this Litematica version has the option.
        return PasteOptions.commandUseStrict() != null;
    }

    /**
     * Checks run in order: a world is loaded, the file lies under one of the two roots, it exists,
     * then builds pass the safety check; only after all of them is a placement created. Every
     * refusal is a CreativeException with a translation key.
     */
    @Override
    public Prepared prepare(PasteSource source) {
        return guarded(() -> SelectionWatcher.own(() -> {
            if (Minecraft.getInstance().level == null) {
                throw new CreativeException(Refusal.of("architect.creative.refused.no_world"));
            }
            Path abs = source.file().toAbsolutePath().normalize();
            // A path outside both roots is refused even when the file exists.
            if (!isOurFile(abs)) {
                throw new CreativeException(Refusal.of("architect.creative.failed", "not an Architect file: " + abs.getFileName()));
            }
            if (!Files.isRegularFile(abs)) {
                throw new CreativeException(Refusal.of("architect.creative.failed", "file missing: " + abs.getFileName()));
            }
            // Read the root only when something needs it: a partial source's cells, or the
            // safety check on Architect's own builds.
            Written written = null;
            // The root is read for partial sources and for anything under buildsRoot; a full paste
            // from the snapshots root leaves it null and is loaded straight from the file below.
            CompoundTag blueprint = source.partial() || abs.startsWith(buildsRoot) ? readRoot(abs) : null;
            // Snapshot files skip the safety check; builds must pass it whether the paste is full
            // or partial.
            if (abs.startsWith(buildsRoot)) {
                try {
                    // Builds must pass the safety check before anything is placed.
                    BackendSchematicGuard.requireSafe(blueprint);
                } catch (IllegalArgumentException e) {
                    throw new CreativeException(Refusal.of("architect.creative.failed", e.getMessage()));
                }
            }
            LitematicaSchematic schematic;
            if (source.partial()) {
                // A source that names specific cells always treats air as explicit; otherwise the
                // file's Metadata decides, and the default byte 0 means a file without the key
                // counts as not explicit.
                boolean explicitAir = source.only() != null
                        || Nbt.byteOr(Nbt.compoundOrEmpty(blueprint, "Metadata"), EXPLICIT_AIR, (byte) 0) != 0;
                // The partial path is given the root already read above rather than reading the
                // file again.
                schematic = SchematicLoads.fromNbt(abs, blueprint);
                // onlyWritten voids cells inside this loaded schematic before any placement
                // exists, so the placement created below pastes the voided version.
                written = onlyWritten(schematic, source, explicitAir);
            } else {
                try {
                    // A full paste loads the file directly; an IllegalArgumentException from the
                    // loader becomes the same failure refusal as the safety check's.
                    schematic = SchematicLoads.createFromFile(abs);
                } catch (IllegalArgumentException e) {
                    throw new CreativeException(Refusal.of("architect.creative.failed", e.getMessage()));
                }
            }
            // One null check covers both branches: neither loader's null result reaches the
            // placement manager.
            if (schematic == null) {
                throw new CreativeException(Refusal.of("architect.creative.failed",
                        "Litematica could not read " + abs.getFileName()));
            }
            SchematicPlacementManager mgr = manager();
            // The selection is captured before adding so it can be put back, even when it was
            // null.
            SchematicPlacement before = mgr.getSelectedSchematicPlacement();
            // The PASTE_PREFIX name is what findTemp, removeTemp and isArchitectPlacement test to
            // recognise this placement later.
            SchematicPlacement p = SchematicPlacement.createFor(schematic, source.origin(), PASTE_PREFIX + source.label(), false, true);
            // Temporary: never saved with the user's placements.
            p.setShouldBeSaved(false);
            mgr.addSchematicPlacement(p, false);
            // Adding may select the new placement; keep the user's own selection.
            if (mgr.getSelectedSchematicPlacement() == p && before != p) {
                mgr.setSelectedSchematicPlacement(before);
            }
            // Entities are never pasted.
            if (!p.ignoreEntities()) {
                // Toggled only when not already ignoring, since toggling a placement that already
                // ignores entities would switch entities back on.
                p.toggleIgnoreEntities(Messages.LOG_MESSAGES);
            }
            // Apply the source's transform to the placement.
            if (source.rotation() != Rotation.NONE) {
                // The transform is applied before enclosing is computed, so the bounds describe
                // the rotated and mirrored footprint.
                p.setRotation(source.rotation(), Messages.LOG_MESSAGES);
            }
            if (source.mirror() != Mirror.NONE) {
                p.setMirror(source.mirror(), Messages.LOG_MESSAGES);
            }
            AreaBounds box = enclosing(p);
            if (box == null) {
                // The placement is removed before refusing, so an empty schematic leaves no
                // temporary placement behind.
                removeTemp(p);
                throw new CreativeException(Refusal.of("architect.creative.failed", "empty schematic " + abs.getFileName()));
            }
            // Only the placement's UUID is kept; start and discard look the placement up again by
            // id, so one removed in between is reported as gone or ignored.
            return new PreparedImpl(Placements.id(p), box, source.label(), written);
        }));
    }

    /** Reads the root compound of a validated file, turning I/O trouble into a refusal. */
    private static CompoundTag readRoot(Path abs) {
        try {
            // Both I/O errors and runtime errors from reading become a failure refusal that keeps
            // the original exception as its cause.
            return SchematicLoads.readNbt(abs);
        } catch (IOException | RuntimeException e) {
            throw new CreativeException(Refusal.of("architect.creative.failed",
                    "could not read " + abs.getFileName()), e);
        }
    }

    @Override
    public void discard(Prepared prepared) {
        guarded(() -> {
            // An id that no longer matches a temporary Architect paste makes discard a no-op.
            SchematicPlacement p = findTemp(((PreparedImpl) prepared).id);
            if (p != null) {
                removeTemp(p);
            }
            return null;
        });
    }

    @Override
    public @Nullable String foreignPlacementOverlapping(AreaBounds box) {
        return guarded(() -> {
            // Returns the name of the first enabled placement that is not Architect's and whose
            // enabled sub-region boxes overlap the box, or null when there is none.
            for (SchematicPlacement p : manager().getAllSchematicsPlacements()) {
                if (p.isEnabled() && !isArchitectPlacement(p) && overlaps(p, box)) {
                    return p.getName();
                }
            }
            return null;
        });
    }

    @Override
    public Job start(Prepared prepared) {
        // The cast happens outside guarded, so it is not subject to the LinkageError translation.
        PreparedImpl prep = (PreparedImpl) prepared;
        return guarded(() -> {
            SchematicPlacement p = findTemp(prep.id);
            if (p == null) {
                throw new CreativeException(Refusal.of("architect.creative.failed", "the prepared placement is gone"));
            }
            Mode mode = mode();
            List<UUID> disabled = new ArrayList<>();
            // The direct path leaves other placements as they are; foreign placements are never
            // switched off here on either path.
            if (mode == Mode.COMMANDS) {
                // On the command path, other enabled Architect placements overlapping the box
                // are switched off until the paste ends.
                for (SchematicPlacement other : manager().getAllSchematicsPlacements()) {
                    if (other != p && other.isEnabled() && isArchitectPlacement(other)
                            && overlaps(other, prep.box)) {
                        other.setEnabled(false);
                        // Disabled placements are remembered by UUID so cleanup can find them
                        // again and re-enable exactly these.
                        disabled.add(Placements.id(other));
                    }
                }
            }
            p.setEnabled(true);
            JobImpl job = new JobImpl(mode, prep, disabled);
            try {
                // A non-null written means a partial source, so blocksOnly selects WITH_NON_AIR
                // instead of ALL.
                ITask task = newTask(mode, p, job, prep.written != null);
                // The task is attached before scheduling, so progress counts and the watchdog can
                // see it as soon as the job is active.
                job.task = task;
                var scheduler = mode == Mode.DIRECT
                        ? TaskScheduler.getInstanceServer() : TaskScheduler.getInstanceClient();
                // The interval is at least 1 tick: a configured 0 or negative value is scheduled
                // as 1.
                scheduler.scheduleTask(task, Math.max(1, Configs.Generic.COMMAND_TASK_INTERVAL.getIntegerValue()));
            } catch (RuntimeException | LinkageError e) {
                // Never strand the disabled placements.
                cleanup(job);
                // CreativeException is an expected refusal and is not sent to the error reporter;
                // anything else is reported, then rethrown unchanged.
                if (!(e instanceof CreativeException)) {
                    ErrorReporter.reportError("paste", e);
                }
                throw e;
            }
            // Added only after scheduling succeeded, so a failed start never reaches the watchdog.
            active.add(job);
            LOG.info("Architect: paste '{}' started ({}, box {})", prep.label, mode, prep.box.toJson());
            return job;
        });
    }

    /**
     * The forced config values are in force only while the task object is constructed;
     * withPasteSettings reverts them as soon as the supplier returns.
     */
    private ITask newTask(Mode mode, SchematicPlacement p, JobImpl job, boolean blocksOnly) {
        return withPasteSettings(blocksOnly, () -> {
            LayerRange all = new LayerRange(null);
            if (mode == Mode.DIRECT) {
                DirectTask t = new DirectTask(List.of(p), all);
                t.setCompletionListener(job.listener());
                return t;
            }
            CommandTask t = new CommandTask(List.of(p), all);
            // Only the command task has its completion message disabled; both kinds report through
            // the job's listener.
            t.disableCompletionMessage();
            t.setCompletionListener(job.listener());
            return t;
        });
    }

    /** A use-site force: read, override, revert after the body. */
    record Forced<V>(Supplier<V> get, Consumer<V> set, V value) {
        /** Applies the override and returns the revert body for it. */
        Runnable force() {
            // The old value is read before overriding, so the returned Runnable restores exactly
            // what was there.
            V before = get.get();
            set.accept(value);
            return () -> set.accept(before);
        }
    }

    /** Applies the forced values in order, runs {@code body}, then reverts in reverse order. */
    static <T> T withForced(List<Forced<?>> forced, Supplier<T> body) {
        // push and pop make restore a stack, so overrides are undone last-first; if the second of
        // three forces throws, only the first is reverted, since only it was pushed.
        ArrayDeque<Runnable> restore = new ArrayDeque<>();
        try {
            for (Forced<?> f : forced) {
                restore.push(f.force());
            }
            return body.get();
        } finally {
            while (!restore.isEmpty()) {
                restore.pop().run();
            }
        }
    }

    /** Runs {@code body} with Litematica's paste NBT behaviour set to NONE, then restores it. */
    static void withNbtBehaviorNone(Runnable body) {
        // The old value is read before the try, so the finally block restores it even when the
        // body throws.
        IConfigOptionListEntry nbt = Configs.Generic.PASTE_NBT_BEHAVIOR.getOptionListValue();
        try {
            Configs.Generic.PASTE_NBT_BEHAVIOR.setOptionListValue(PasteNbtBehavior.NONE);
            body.run();
        } finally {
            Configs.Generic.PASTE_NBT_BEHAVIOR.setOptionListValue(nbt);
        }
    }

    /**
     * The config overrides every Architect paste runs under: entities ignored, no NBT, and
     * {@code blocksOnly} picks WITH_NON_AIR instead of ALL as the replace behaviour. The layer
     * behaviour and strict commands are forced too where this Litematica version has them.
     */
    private static List<Forced<?>> pasteSettings(boolean blocksOnly) {
        // Three overrides always apply, the layer and strict options only where they exist, so the
        // list holds three to five entries in this order and withForced reverts them in the
        // reverse.
        List<Forced<?>> forced = new ArrayList<>(List.of(
                new Forced<Boolean>(Configs.Generic.PASTE_IGNORE_ENTITIES::getBooleanValue,
                        Configs.Generic.PASTE_IGNORE_ENTITIES::setBooleanValue, true),
                new Forced<IConfigOptionListEntry>(Configs.Generic.PASTE_NBT_BEHAVIOR::getOptionListValue,
                        Configs.Generic.PASTE_NBT_BEHAVIOR::setOptionListValue, PasteNbtBehavior.NONE),
                new Forced<IConfigOptionListEntry>(Configs.Generic.PASTE_REPLACE_BEHAVIOR::getOptionListValue,
                        Configs.Generic.PASTE_REPLACE_BEHAVIOR::setOptionListValue,
                        blocksOnly ? ReplaceBehavior.WITH_NON_AIR : ReplaceBehavior.ALL)));
        // Null when this Litematica version has no layer behaviour option, in which case it is
        // simply not forced.
        ConfigOptionList layer = PasteOptions.layerBehavior();
        if (layer != null) {
            forced.add(new Forced<IConfigOptionListEntry>(layer::getOptionListValue, layer::setOptionListValue,
                    PasteOptions.layerAll()));
        }
        ConfigBoolean strict = PasteOptions.commandUseStrict();
        if (strict != null) {
            forced.add(new Forced<Boolean>(strict::getBooleanValue, strict::setBooleanValue, true));
        }
        return forced;
    }

    /** Applies the use-site overrides around {@code build}, then reverts them in reverse order. */
    static <T> T withPasteSettings(boolean blocksOnly, Supplier<T> build) {
        return withForced(pasteSettings(blocksOnly), build);
    }

    /** Progress the abort watchdog can read without knowing which task kind it holds. */
    private interface Counted {
        int total();
        int remaining();
        long progressToken();
    }

    /** Litematica's direct paste task, with chunk counts for progress and the watchdog. */
    private static final class DirectTask extends TaskPasteSchematicPerChunkDirect implements Counted {
        /**
         * -1 marks a task that has not run init yet; total() then reports 0 and remaining()
         * reports 0.
         */
        private volatile int total = -1;

        DirectTask(Collection<SchematicPlacement> placements, LayerRange range) {
            super(placements, range, true);
        }

        protected void initPhaseStartProbe() {
            // No command feedback; start by waiting for chunks.
            shouldEnableFeedback = false;
            phase = TaskProcessChunkMultiPhase.TaskPhase.WAIT_FOR_CHUNKS;
        }

        @Override
        public void init() {
            super.init();
            // Read right after super.init, so total is the chunk count as init leaves it and stays
            // fixed while pendingChunks shrinks.
            total = pendingChunks.size();
        }

        @Override
        public int total() {
            return Math.max(0, total);
        }

        @Override
        public int remaining() {
            // Before init, pendingChunks is ignored and nothing is reported as remaining.
            return total < 0 ? 0 : pendingChunks.size();
        }

        @Override
        public long progressToken() {
            // Only finished chunks count as progress here, so a single chunk that takes longer
            // than STALL_TICKS without finishing trips the watchdog.
            return remaining();
        }
    }

    /**
     * Litematica's command paste task, with chunk counts for progress and the watchdog; its
     * fill volumes are generated without NBT.
     */
    private static final class CommandTask extends TaskPasteSchematicPerChunkCommand implements Counted {
        private volatile int total = -1;

        CommandTask(Collection<SchematicPlacement> placements, LayerRange range) {
            super(placements, range, true);
        }

        protected void initPhaseStartProbe() {
            shouldEnableFeedback = false;
            phase = TaskProcessChunkMultiPhase.TaskPhase.WAIT_FOR_CHUNKS;
        }

        @Override
        public void init() {
            super.init();
            total = pendingChunks.size();
        }

        @Override
        protected void generateFillVolumes(IntBoundingBox bb) {
            // The use-site override from newTask is already reverted by the time this runs, so
            // NONE is applied again around each generation and restored afterwards.
            withNbtBehaviorNone(() -> super.generateFillVolumes(bb));
        }

        @Override
        public int total() {
            return Math.max(0, total);
        }

        @Override
        public int remaining() {
            return total < 0 ? 0 : pendingChunks.size();
        }

        /**
         * Any change in chunks left or commands sent moves the token: 5 chunks left with 3 fill
         * and 10 setblock commands sent gives (5 << 32) + 13.
         */
        @Override
        public long progressToken() {
            // Chunks left in the high half, commands sent in the low half.
            return ((long) remaining() << 32) + sentFillCommands + sentSetblockCommands;
        }
    }

    /**
     * written is non-null only for partial sources; start uses that to pick the replace behaviour.
     */
    private record PreparedImpl(UUID id, AreaBounds box, String label, @Nullable Written written) implements Prepared {}

    /**
     * Works out which cells a partial paste writes: the schematic's regions are collected with
     * the kept cells and the source's transform, and every cell to leave untouched is turned
     * into a Structure Void in the loaded containers.
     */
    private static Written onlyWritten(LitematicaSchematic schematic, PasteSource source, boolean explicitAir) {
        // containers and regions grow in step, so index k of r.voided() below is matched with
        // containers.get(k).
        List<LitematicaBlockStateContainer> containers = new ArrayList<>();
        List<PasteCells.Region> regions = new ArrayList<>();
        long volume = 0;
        Map<String, BlockPos> sizes = schematic.getAreaSizes();
        Mirror mirror = source.mirror();
        Rotation rotation = source.rotation();
        for (var e : schematic.getAreaPositions().entrySet()) {
            BlockPos pos = e.getValue();
            BlockPos size = sizes.get(e.getKey());
            LitematicaBlockStateContainer c = schematic.getSubRegionContainer(e.getKey());
            // A sub-region missing its size or container is skipped and adds nothing to volume.
            if (size == null || c == null) {
                continue;
            }
            // area positions store the CORNER with negative dimensions; normalise to min corner
            int rx = size.getX() < 0 ? pos.getX() + size.getX() + 1 : pos.getX();
            int ry = size.getY() < 0 ? pos.getY() + size.getY() + 1 : pos.getY();
            int rz = size.getZ() < 0 ? pos.getZ() + size.getZ() + 1 : pos.getZ();
            // The container size is always positive and gives the cell counts; the signed size is
            // only used to find the minimum corner.
            Vec3i cs = c.getSize();
            ILitematicaBlockStatePalette palette = c.getPalette();
            int n = palette.getPaletteSize();
            // Both arrays are indexed by palette id; states stays null for void and air entries.
            PasteCells.Kind[] kinds = new PasteCells.Kind[n];
            String[] states = new String[n];
            for (int i = 0; i < n; i++) {
                BlockState s = palette.getBlockState(i);
                // Structure Void is tested before air so it is classed VOID; a null palette entry
                // is treated as air.
                if (s != null && s.is(Blocks.STRUCTURE_VOID)) {
                    kinds[i] = PasteCells.Kind.VOID;
                } else if (s == null || s.isAir()) {
                    kinds[i] = PasteCells.Kind.AIR;
                } else {
                    kinds[i] = PasteCells.Kind.BLOCK;
                    // Block states are recorded with the source's mirror and rotation applied.
                    states[i] = BlockStateParser.serialize(s.mirror(mirror).rotate(rotation));
                }
            }
            // Each cell gets one palette id, for example 16 by 4 by 8 gives 512 entries.
            int count = cs.getX() * cs.getY() * cs.getZ();
            int[] cells = new int[count];
            LitematicaBitArray array = c.getArray();
            for (int i = 0; i < count; i++) {
                cells[i] = array.getAt(i);
            }
            // volume totals the cells of every region kept and is the size KeptCells.parse is
            // given for the kept-cell data.
            volume += count;
            containers.add(c);
            regions.add(new PasteCells.Region(rx, ry, rz, cs.getX(), cs.getY(), cs.getZ(), cells, kinds, states));
        }
        // Cells the source asks to keep as the world has them.
        int[] keep = new int[0];
        // Without a keep file, keep stays empty and no cell is kept; the log divides its length by
        // 3 to count kept cells.
        Path keepFile = source.keep();
        if (keepFile != null) {
            try {
                keep = KeptCells.parse(Files.readAllBytes(keepFile), volume);
            } catch (IOException | DataFormatException e) {
                throw new CreativeException(Refusal.of("architect.creative.failed",
                        "unreadable kept cells " + keepFile.getFileName()), e);
            }
        }
        var r = PasteCells.collect(regions, keep, explicitAir,
                new PlacementTransform(source.origin().getX(), source.origin().getY(), source.origin().getZ(),
                        source.rotation().name(), source.mirror().name()), source.only());
        // Cells the paste must not touch become Structure Voids.
        BlockState voidState = Blocks.STRUCTURE_VOID.defaultBlockState();
        for (int k = 0; k < containers.size(); k++) {
            var c = containers.get(k);
            var cs = c.getSize();
            for (int i : r.voided().get(k)) {
                // The index is decoded as x + z*X + y*X*Z: with X 4 and Z 3, index 17 gives x 1, z
                // (17/4)%3 = 1 and y 17/12 = 1.
                int x = i % cs.getX();
                int z = (i / cs.getX()) % cs.getZ();
                int y = i / (cs.getX() * cs.getZ());
                c.set(x, y, z, voidState);
            }
        }
        LOG.info("Architect: paste '{}' writes {} block(s) and clears {} cell(s); {} kept cell(s) stay as the world has them",
                source.label(), r.written().blockCount(), r.written().clearCount(), keep.length / 3);
        return r.written();
    }

    private final class JobImpl implements Job {
        final Mode mode;
        final PreparedImpl prep;
        final List<UUID> disabled;
        final CompletableFuture<Result> result = new CompletableFuture<>();
        /**
         * Taken when the job is constructed, before scheduling, so the reported time includes the
         * scheduling interval.
         */
        final long startedNanos = System.nanoTime();
        @Nullable ITask task;
        /**
         * Long.MIN_VALUE makes the first watchdog reading count as progress and reset idleTicks.
         */
        long lastToken = Long.MIN_VALUE;
        int idleTicks;
        /**
         * Makes cleanup run once per job, since start's failure path and finish can both reach it.
         */
        boolean cleaned;

        JobImpl(Mode mode, PreparedImpl prep, List<UUID> disabled) {
            this.mode = mode;
            this.prep = prep;
            this.disabled = disabled;
        }

        /**
         * Both callbacks end in finish; newTask asks for one listener per task.
         */
        ICompletionListener listener() {
            return new ICompletionListener() {
                @Override
                public void onTaskCompleted() {
                    finish(JobImpl.this, true, null);
                }

                public void onTaskAborted() {
                    finish(JobImpl.this, false, "Litematica stopped the paste");
                }
            };
        }

        @Override
        public Mode mode() {
            return mode;
        }

        @Override
        public int remainingChunks() {
            // Zero until the task is attached, or when the task does not report counts.
            return task instanceof Counted c ? c.remaining() : 0;
        }

        @Override
        public int totalChunks() {
            return task instanceof Counted c ? c.total() : 0;
        }

        @Override
        public CompletableFuture<Result> result() {
            return result;
        }
    }

    /**
     * A second finish for the same job finds nothing to remove, cleanup returns at once and the
     * already completed future ignores the second result, though the log lines repeat.
     */
    private void finish(JobImpl job, boolean ok, @Nullable String why) {
        active.remove(job);
        try {
            cleanup(job);
        } catch (RuntimeException | LinkageError e) {
            // Whatever the removal failed on, the completion signal below must still reach the caller.
            LOG.warn("Architect: cleanup after paste '{}' failed", job.prep.label, e);
        }
        // Integer division truncates: 1,234,567,890 ns is reported as 1234 ms.
        long ms = (System.nanoTime() - job.startedNanos) / 1_000_000;
        if (ok) {
            LOG.info("Architect: paste '{}' done in {} ms ({} chunks, {})",
                    job.prep.label, ms, job.totalChunks(), job.mode);
            job.result.complete(new Result(job.mode, job.totalChunks(), ms));
        } else {
            LOG.warn("Architect: paste '{}' aborted after {} ms: {}", job.prep.label, ms, why);
            // An abort completes the future exceptionally with a failure refusal carrying the
            // reason string.
            job.result.completeExceptionally(new CreativeException(Refusal.of("architect.creative.failed", why)));
        }
    }

    /**
     * cleaned is set before any removal, so if removal throws, a later call does not retry it.
     * With no world loaded it returns after marking the job cleaned, so nothing is removed or
     * re-enabled for this job afterwards.
     */
    private void cleanup(JobImpl job) {
        if (job.cleaned) {
            return;
        }
        job.cleaned = true;
        if (Minecraft.getInstance().level == null) {
            return;
        }
        SchematicPlacement p = findTemp(job.prep.id);
        if (p != null) {
            removeTemp(p);
        }
        for (UUID id : job.disabled) {
            for (SchematicPlacement other : manager().getAllSchematicsPlacements()) {
                // A placement is re-enabled only if it still carries that UUID and is still
                // Architect's; one deleted meanwhile is simply not found.
                if (Placements.id(other).equals(id) && isArchitectPlacement(other)) {
                    other.setEnabled(true);
                }
            }
        }
    }

    /** Aborts a task whose progress has stopped for {@link #STALL_TICKS} ticks. */
    private void watchdog() {
        // Skips the copy when there is nothing to watch, which is the usual case each tick.
        if (active.isEmpty()) {
            return;
        }
        // Iterates a copy because finish removes the job from active during the loop.
        for (JobImpl job : List.copyOf(active)) {
            // A job whose task is not attached or does not report counts never times out here.
            if (job.task instanceof Counted c) {
                long token = c.progressToken();
                if (token != job.lastToken) {
                    job.lastToken = token;
                    job.idleTicks = 0;
                } else if (++job.idleTicks > STALL_TICKS) {
                    LOG.warn("Architect: paste '{}' made no progress for {} s, aborting",
                            job.prep.label, STALL_TICKS / 20);
                    ITask task = job.task;
                    var scheduler = job.mode == Mode.DIRECT
                            ? TaskScheduler.getInstanceServer() : TaskScheduler.getInstanceClient();
                    guarded(() -> {
                        // The task is unscheduled under guarded before finish, so a LinkageError
                        // here becomes a refusal.
                        scheduler.removeTask(task);
                        return null;
                    });
                    // The reason string is fixed text, while the log line above derives its
                    // seconds from STALL_TICKS.
                    finish(job, false, "no progress for 60 s");
                }
            }
        }
    }

    private static SchematicPlacementManager manager() {
        return DataManager.getSchematicPlacementManager();
    }

    private boolean isOurFile(@Nullable Path file) {
        if (file == null) {
            return false;
        }
        // Path.startsWith compares whole name components, so /a/builds2/x does not count as being
        // under /a/builds.
        Path abs = file.toAbsolutePath().normalize();
        return abs.startsWith(buildsRoot) || abs.startsWith(snapshotsRoot);
    }

    /** True iff {@code p} points at one of our files AND carries one of our name markers. */
    private boolean isArchitectPlacement(SchematicPlacement p) {
        String name = p.getName();
        if (name == null || !isOurFile(SchematicFiles.of(p))) {
            return false;
        }
        // PASTE_PREFIX does not begin with "Architect: ", so both prefixes have to be tested.
        return name.startsWith("Architect: ")
                || name.startsWith(PASTE_PREFIX);
    }

    private @Nullable SchematicPlacement findTemp(UUID id) {
        for (SchematicPlacement p : manager().getAllSchematicsPlacements()) {
            if (Placements.id(p).equals(id)) {
                // The first placement with the id decides: if it is not a temporary Architect
                // paste the result is null without looking further.
                return p.getName() != null && p.getName().startsWith(PASTE_PREFIX)
                        && isOurFile(SchematicFiles.of(p)) ? p : null;
            }
        }
        return null;
    }

    /** Removes a temporary paste placement; refuses anything that isn't one. */
    private void removeTemp(SchematicPlacement p) {
        // These are the same tests findTemp applies, so any placement findTemp returns passes this
        // check.
        if (p.getName() == null || !p.getName().startsWith(PASTE_PREFIX)
                || !isOurFile(SchematicFiles.of(p))) {
            throw new IllegalStateException("refusing to remove a placement that isn't a temporary Architect paste: " + p.getName());
        }
        SchematicPlacementManager mgr = manager();
        SelectionWatcher.own(() -> {
            // The selection is checked before removal so it can be cleared only when the removed
            // placement was the selected one.
            boolean selected = mgr.getSelectedSchematicPlacement() == p;
            mgr.removeSchematicPlacement(p);
            if (selected) {
                mgr.setSelectedSchematicPlacement(null);
            }
            return null;
        });
    }

    /** The world-space union of the placement's sub-region boxes, or null if every box is degenerate. */
    private static @Nullable AreaBounds enclosing(SchematicPlacement p) {
        // any, not the sentinel extremes, decides the null result, and sub-regions count here
        // whether enabled or not.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        boolean any = false;
        for (Box b : p.getSubRegionBoxes(SubRegionPlacement.RequiredEnabled.ANY).values()) {
            BlockPos a = b.getPos1();
            BlockPos q = b.getPos2();
            if (a == null || q == null) {
                continue;
            }
            any = true;
            // Each axis takes the min and max of both corners because pos1 and pos2 may be in
            // either order, for example corners x 9 and x 3 give 3 to 9.
            minX = Math.min(minX, Math.min(a.getX(), q.getX()));
            minY = Math.min(minY, Math.min(a.getY(), q.getY()));
            minZ = Math.min(minZ, Math.min(a.getZ(), q.getZ()));
            maxX = Math.max(maxX, Math.max(a.getX(), q.getX()));
            maxY = Math.max(maxY, Math.max(a.getY(), q.getY()));
            maxZ = Math.max(maxZ, Math.max(a.getZ(), q.getZ()));
        }
        return any ? new AreaBounds(minX, minY, minZ, maxX, maxY, maxZ) : null;
    }

    private static boolean overlaps(SchematicPlacement p, AreaBounds box) {
        // Unlike enclosing, only sub-regions whose placement is enabled are tested.
        for (Box b : p.getSubRegionBoxes(SubRegionPlacement.RequiredEnabled.PLACEMENT_ENABLED).values()) {
            BlockPos a = b.getPos1();
            BlockPos q = b.getPos2();
            if (a == null || q == null) {
                continue;
            }
            // Bounds are inclusive on both sides: a box ending at x 5 overlaps one starting at x
            // 5, but not one starting at x 6.
            if (Math.min(a.getX(), q.getX()) <= box.maxX() && Math.max(a.getX(), q.getX()) >= box.minX()
                    && Math.min(a.getY(), q.getY()) <= box.maxY() && Math.max(a.getY(), q.getY()) >= box.minY()
                    && Math.min(a.getZ(), q.getZ()) <= box.maxZ() && Math.max(a.getZ(), q.getZ()) >= box.minZ()) {
                return true;
            }
        }
        return false;
    }
}
