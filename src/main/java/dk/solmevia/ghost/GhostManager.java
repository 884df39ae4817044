package dk.solmevia.ghost;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dk.solmevia.i18n.Tr;
import dk.solmevia.litematica.GhostHandle;
import dk.solmevia.util.Gsons;
import dk.solmevia.world.AreaBounds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ghost build state: ordered versions of a build, each its own file in a
 * per-build folder under the builds root.
 *
 * <p>Each build is shown by Litematica as its own ghost placement. Builds belong
 * to a <i>context</i> — the world/dimension read through the injected supplier —
 * and only the current context's builds are counted, addressed and selectable.
 * On first use in a context, ghosts already placed in Litematica are adopted and
 * the context's remaining builds are restored from the index
 * ({@code dimensions.json}), which also keeps the build order and the active
 * build per context.
 */
public final class GhostManager {

    public static final int MAX_BUILDS = 16;

    static final String STATE_FILE = "build.json";
    static final String CLEARED_DIR = ".cleared";
    static final String CLEARED_FILE = "cleared.json";

    /**
     * How many cleared builds are kept for undo. Clearing moves the build's folder into
     * {@code .cleared} instead of erasing it; the oldest entries beyond this are deleted.
     */
    public static final int MAX_CLEARED = 4;
    static final String INDEX_FILE = "dimensions.json";

    /**
     * One version of a build. {@code origin} is where the ghost is actually rendered;
     * {@code requestedOrigin} is where the version asked to be, before any player move.
     * {@code approvedArea}, when present, is the wider approved bounds of the version,
     * shifted along with the ghost.
     */
    public record Version(
            int number,
            Path file,
            BlockPos origin,
            String name,
            Vec3i size,
            BlockPos requestedOrigin,
            @Nullable AreaBounds approvedArea
    ) {
        public Version(int number, Path file, BlockPos origin, String name, Vec3i size) {
            // Without a separate request the version asked for where it is shown, so
            // movedByPlayer() is false.
            this(number, file, origin, name, size, origin, null);
        }

        public Version(int number, Path file, BlockPos origin, String name, Vec3i size, BlockPos requestedOrigin) {
            this(number, file, origin, name, size, requestedOrigin, null);
        }

        public boolean movedByPlayer() {
            return !origin.equals(requestedOrigin);
        }
    }

    /**
     * {@code live} is non-null while the build's ghost is still placed; {@code null} when the
     * player removed it in Litematica. {@code name} is the {@code shown} version's name.
     */
    public record BuildInfo(String id, String name, Version shown, int versionsTotal, @Nullable GhostHandle live, boolean active, @Nullable String key) {}

    /** What a draft asked to save into. */
    public record Target(@Nullable String buildId, boolean newBuild, @Nullable String key) {
        public static final Target ACTIVE = new Target(null, false, null);
        public static final Target NEW = new Target(null, true, null);

        public Target(@Nullable String buildId, boolean newBuild) {
            this(buildId, newBuild, null);
        }
    }

    /** What the player selected in Litematica, with the build's 1-based list number. */
    public record Selected(String id, String name, int number) {}

    private static final Logger LOG = LoggerFactory.getLogger("architect");
    private static final Gson GSON = Gsons.PRETTY;

    private final Path buildsRoot;
    private final GhostIndexStore indexStore;
    private final GhostDisplay display;
    private final Supplier<String> buildIdGenerator;
    private final Supplier<@Nullable String> contextSupplier;

    private @Nullable String context;
    private boolean contextKnown;

    private static final class Build {
        final String id;
        final List<Version> versions = new ArrayList<>();
        /**
         * -1 means no version is current.
         */
        int current = -1;
        @Nullable GhostHandle shown;
        @Nullable String key;

        /**
         * Draft reply key for the version currently at the end of {@code versions}, or
         * null. When a later export carries the SAME reply key, the manager rewrites that
         * last version in place instead of appending a new one.
         */
        @Nullable String reply;

        Build(String id) {
            this.id = id;
        }

        @Nullable Version shownOrLatest() {
            if (versions.isEmpty()) {
                return null;
            }
            return current >= 0 ? versions.get(current) : versions.get(versions.size() - 1);
        }
    }

    private final List<Build> builds = new ArrayList<>();
    /** The build that New/Undo/Redo act on, or null. */
    private @Nullable Build active;
    /** New was pressed and no version was built yet: the next export creates a fresh build. */
    private boolean pendingNew;
    private boolean adoptChecked;
    /** Set by the last newVersion(): true when it rewrote the parked draft in place. */
    private boolean replacedDraft;
    /** Builds hidden because their current version is already placed. */
    private final Set<String> hiddenPlaced = new HashSet<>();
    /** Builds already seen by the placed-visibility rule. Their first observation can create a hide. */
    private final Set<String> visibilitySeen = new HashSet<>();
    /** While true, visibility synchronisation leaves every ghost's visible state alone. */
    private boolean hideHeld;
    /** The disabled build the last notice was given for, so it is given only once. */
    private @Nullable String disabledHinted;
    /** Timestamp of the last clear; keeps the cleared trail strictly ordered. */
    private long lastClearedAt;

    GhostManager(Path buildsRoot, GhostDisplay display) {
        this(buildsRoot, display, () -> null, GhostManager::newBuildId);
    }

    /** Constructor with a fixed null context. */
    GhostManager(Path buildsRoot, GhostDisplay display, Supplier<String> buildIdGenerator) {
        this(buildsRoot, display, () -> null, buildIdGenerator);
    }

    GhostManager(Path buildsRoot, GhostDisplay display, Supplier<@Nullable String> context,
                 Supplier<String> buildIdGenerator) {
        // Normalised so the getParent() equality checks on paths below it match.
        this.buildsRoot = buildsRoot.toAbsolutePath().normalize();
        this.indexStore = new GhostIndexStore(this.buildsRoot);
        this.display = display;
        this.contextSupplier = context;
        this.buildIdGenerator = buildIdGenerator;
    }

    /** The world/dimension context id currently in effect. */
    public @Nullable String context() {
        syncContext();
        return context;
    }

    /* -------------------------------------------------------------- index */

    /** The persisted last-active build per context. */
    Map<String, String> loadIndex() {
        return indexStore.loadActive();
    }

    /* ------------------------------------------------------------ queries */

    static int maxVersionFileNumber(Path dir) {
        return GhostFiles.maxVersionFileNumber(dir);
    }

    static int parseVersionNumber(Path file) {
        return GhostFiles.parseVersionNumber(file);
    }

    static String newBuildId() {
        return GhostFiles.newBuildId();
    }

    public Path buildsRoot() {
        return buildsRoot;
    }

    public @Nullable String buildId() {
        ensureAdopted();
        return active == null ? null : active.id;
    }

    /** The active build's key, or null. */
    public @Nullable String buildKey() {
        ensureAdopted();
        return active == null ? null : active.key;
    }

    /** One build's key, or null. */
    public @Nullable String buildKey(String id) {
        Build b = find(id);
        return b == null ? null : b.key;
    }

    public List<Version> versions() {
        ensureAdopted();
        return active == null ? List.of() : List.copyOf(active.versions);
    }

    public List<Version> versions(String id) {
        Build b = find(id);
        return b == null ? List.of() : List.copyOf(b.versions);
    }

    public Optional<Version> currentVersion() {
        ensureAdopted();
        return active == null || active.current < 0
                ? Optional.empty()
                : Optional.of(active.versions.get(active.current));
    }

    /** The reply key behind the active build's last export, or null. */
    public @Nullable String currentReply() {
        return active == null ? null : active.reply;
    }

    public Optional<Version> currentVersion(String id) {
        Build b = find(id);
        return b == null || b.current < 0
                ? Optional.empty()
                : Optional.of(b.versions.get(b.current));
    }

    /** Whether builds can be displayed at all. */
    public boolean renderingEnabled() {
        return display.renderingEnabled();
    }

    /* ---------------------------------------------------------- builds UI */

    /** All builds of the current context, in list order (1-based in the popup). */
    public List<BuildInfo> builds() {
        ensureAdopted();
        List<BuildInfo> out = new ArrayList<>();
        for (Build b : builds) {
            Version v = b.shownOrLatest();
            if (v != null) {
                out.add(new BuildInfo(b.id, v.name(), v, b.versions.size(),
                        b.shown == null ? null : display.find(b.shown), b == active, b.key));
            }
        }
        return out;
    }

    /**
     * Make a build the active one; also selects its ghost in Litematica if it is
     * still placed. False if the id is unknown.
     */
    public boolean select(String id) {
        Build b = find(id);
        if (b == null) {
            return false;
        }
        this.active = b;
        rememberInIndex();
        selectInLitematica(b);
        return true;
    }

    /**
     * Mirror a build's selection into Litematica. A selection on a placement that is
     * not an Architect ghost is left untouched.
     */
    private void selectInLitematica(Build b) {
        GhostHandle ghost = b.shown;
        if (ghost == null) {
            return;
        }
        try {
            UUID now = display.selectedPlacement();
            // No selection, or an Architect ghost selected, lets the selection move; a foreign
            // placement keeps it.
            if (now != null && display.ownedGhosts().stream().noneMatch(g -> g.placementId().equals(now))) {
                return;
            }
            display.selectGhost(ghost);
        } catch (GhostException e) {
            LOG.warn("Architect: could not select build {}'s ghost in Litematica", b.id, e);
        }
    }

    /**
     * Litematica's selected placement becomes Architect's active build. Unknown placement
     * ids and the already active build give null.
     */
    public @Nullable Selected selectedInLitematica(@Nullable UUID placementId) {
        if (placementId == null) {
            return null;
        }
        ensureAdopted();
        for (int i = 0; i < builds.size(); i++) {
            Build b = builds.get(i);
            if (b.shown != null && placementId.equals(b.shown.placementId())) {
                // A click on the already active build reports nothing, so callers see only
                // changes.
                if (b == active) {
                    return null;
                }
                active = b;
                rememberInIndex();
                Version v = b.shownOrLatest();
                LOG.info("Architect: build {} selected in Litematica; it is the active build now", b.id);
                // List numbers are 1-based; a build without versions is named by its id.
                return new Selected(b.id, v == null ? b.id : v.name(), i + 1);
            }
        }
        return null;
    }

    /**
     * Name or 1-based /list number to build id. The name must be unambiguous
     * in the current context. Null when nothing matches.
     */
    public @Nullable String resolve(String query) {
        List<GhostManager.BuildInfo> all = builds();
        String q = query.strip();
        if (q.isEmpty()) {
            return null;
        }
        try {
            // A query that parses as an integer is only ever taken as a list number, never as a
            // name or id.
            int n = Integer.parseInt(q);
            return n >= 1 && n <= all.size() ? all.get(n - 1).id() : null;
        } catch (NumberFormatException ignored) {
            // a name
        }
        String lower = q.toLowerCase(Locale.ROOT);
        List<String> exact = new ArrayList<>();
        List<String> prefix = new ArrayList<>();
        for (GhostManager.BuildInfo b : all) {
            // An exact, case-sensitive id match wins at once.
            if (b.id().equals(q)) {
                return b.id();
            }
            String name = b.name().toLowerCase(Locale.ROOT);
            if (name.equals(lower)) {
                exact.add(b.id());
            } else if (name.startsWith(lower)) {
                prefix.add(b.id());
            }
        }
        // One exact name beats any number of prefix matches. For example, "tower" picks "Tower"
        // even with "Tower 2" present.
        if (exact.size() == 1) {
            return exact.get(0);
        }
        return exact.isEmpty() && prefix.size() == 1 ? prefix.get(0) : null;
    }

    /** True when the name matches more than one current build and the number form is the safer address. */
    public boolean ambiguous(String query) {
        String lower = query.strip().toLowerCase(Locale.ROOT);
        if (lower.isEmpty()) {
            return false;
        }
        int exact = 0;
        int prefix = 0;
        for (BuildInfo b : builds()) {
            String name = b.name().toLowerCase(Locale.ROOT);
            if (name.equals(lower)) {
                exact++;
            } else if (name.startsWith(lower)) {
                prefix++;
            }
        }
        // The same rules as resolve: two exact matches, or no exact and two prefix matches, make
        // the name ambiguous.
        return exact > 1 || exact == 0 && prefix > 1;
    }

    /* ------------------------------------------------------------ mutation */

    /** Arm a new build: the next export creates it. */
    public void startNewBuild() {
        ensureAdopted();
        pendingNew = true;
    }

    /** Read a source {@code .litematic} and store it as a new version of the active build. */
    public Version newVersion(Path source, BlockPos origin, String name) {
        try {
            return newVersion(Files.readAllBytes(source), origin, name);
        } catch (IOException e) {
            throw new GhostException(Tr.of("architect.ghost.read_failed", String.valueOf(source.getFileName())), e);
        }
    }

    /** Write and show one exported build as its own version of the active build. */
    public Version newVersion(byte[] litematic, BlockPos requested, String name) {
        return newVersion(litematic, requested, name, null);
    }

    /** Write and show one exported build, retaining its approved area. */
    public Version newVersion(byte[] litematic, BlockPos requested, String name, @Nullable AreaBounds approvedArea) {
        return newVersion(litematic, requested, name, approvedArea, null);
    }

    /**
     * Path of the <em>keep</em> companion of a version file — the same basename with {@code .keep}
     * for {@code .litematic}. It carries the converter's keep mask beside the version.
     */
    public static Path keptFile(Path versionFile) {
        String n = versionFile.getFileName().toString();
        // The name must end in ".litematic"; those ten characters become ".keep", so v3.litematic
        // gives v3.keep.
        return versionFile.resolveSibling(n.substring(0, n.length() - ".litematic".length()) + ".keep");
    }

    /** Same, additionally storing the converter's keep mask beside the version (see {@link #keptFile}). */
    public Version newVersion(byte[] litematic, BlockPos requested, String name,
                              @Nullable AreaBounds approvedArea, byte @Nullable [] kept) {
        return newVersion(litematic, requested, name, approvedArea, kept, Target.ACTIVE);
    }

    /** Same, storing the new version into the build the draft asked for, guarded against deletion. */
    public Version newVersion(byte[] litematic, BlockPos requested, String name,
                              @Nullable AreaBounds approvedArea, byte @Nullable [] kept, Target target) {
        return newVersion(litematic, requested, name, approvedArea, kept, target, false);
    }

    /**
     * Same, but an {@code exactOrigin} build renders exactly where the shape asks, neither
     * following the build's player moves nor taking over the spot of a version that asks for
     * the same one.
     */
    public Version newVersion(byte[] litematic, BlockPos requested, String name,
                              @Nullable AreaBounds approvedArea, byte @Nullable [] kept, Target target,
                              boolean exactOrigin) {
        return newVersion(litematic, requested, name, approvedArea, kept, target, exactOrigin, null);
    }

    /**
     * Store the export; a non-null {@code reply} makes it a draft, and a later export carrying
     * the SAME reply replaces that version in place (a new reply keeps history).
     * Sets {@link #replacedDraft} to record which.
     */
    public Version newVersion(byte[] litematic, BlockPos requested, String name,
                              @Nullable AreaBounds approvedArea, byte @Nullable [] kept, Target target,
                              boolean exactOrigin, @Nullable String reply) {
        ensureAdopted();
        replacedDraft = false;

        Build b = targetBuild(target);

        int last = b.versions.size() - 1;
        // A draft is replaced only when a reply is given, the build has a version, and the reply
        // equals the one stored for the last version. Any other reply, or none, appends a new
        // version.
        Version draft = reply != null && last >= 0 && reply.equals(b.reply) ? b.versions.get(last) : null;
        BlockPos origin = effectiveOriginForNew(b, requested, exactOrigin);
        Path dir = buildsRoot.resolve(b.id);
        // A replaced draft keeps its number. Otherwise the number is one past the highest of the
        // in-memory versions and the version files already in the folder, so a file left on disk
        // is never reused. For example, versions 1 and 2 with a stray v5.litematic give v6.
        int number = draft != null ? draft.number()
                : Math.max(b.versions.stream().mapToInt(Version::number).max().orElse(0),
                        maxVersionFileNumber(dir)) + 1;
        Path file = draft != null ? GhostFiles.draftFile(dir, number)
                : dir.resolve("v" + number + ".litematic");
        try {
            Files.createDirectories(dir);
            // CREATE_NEW fails on an existing file. The write then surfaces as a save failure and
            // never overwrites a stored version.
            Files.write(file, litematic, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            if (kept != null && kept.length > 0) {
                // Unlike the version file, the keep file may overwrite one already there. An empty
                // mask writes nothing.
                Files.write(keptFile(file), kept, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
            }
        } catch (IOException e) {
            throw new GhostException(Tr.of("architect.ghost.save_failed", number, String.valueOf(e.getMessage())), e);
        }

        // Nothing in memory has changed yet at this point. A failed display only needs the two
        // freshly written files removed, and the build is left exactly as it was.
        GhostHandle handle;
        try {
            handle = display(b, file, origin, name);
        } catch (RuntimeException e) {
            try {
                Files.deleteIfExists(file);
                Files.deleteIfExists(keptFile(file));
            } catch (IOException cleanup) {
                // best-effort cleanup; the original failure is rethrown
            }
            throw e;
        }
        // The shift the display applied to the requested spot. For example, requested (10,64,10)
        // and shown at (12,64,10) give (2,0,0), and the approved area moves 2 along x with it.
        Vec3i moved = handle.origin().subtract(requested);
        AreaBounds area = approvedArea == null
                ? null
                : approvedArea.offset(moved.getX(), moved.getY(), moved.getZ());
        // The version keeps the requested origin, not the shown one. A later export asking for the
        // same spot can then be recognised and follow the ghost.
        Version v = new Version(number, file, handle.origin(), name, handle.size(), requested, area);
        if (draft != null) {
            b.versions.set(last, v);
            b.current = last;
            replacedDraft = true;
        } else {
            b.versions.add(v);
            b.current = b.versions.size() - 1;
        }
        // Stored even when null. An export without a reply ends the draft, so the next reply
        // always appends.
        b.reply = reply;
        // A fresh build from targetBuild is not in the list yet. It joins only after its first
        // version is displayed, and only then is a pending New used up.
        if (!builds.contains(b)) {
            builds.add(b);
            pendingNew = false;
        }
        active = b;
        // build.json is written to the new file before the old draft file is deleted. The saved
        // state never points at a file already gone.
        saveState(b);
        if (draft != null) {
            // The replaced draft's old file is no longer referenced.
            GhostFiles.deleteDraft(draft.file());
        }
        return v;
    }

    /** Whether the last {@link #newVersion} rewrote the parked draft in place. */
    public boolean replacedDraft() {
        return replacedDraft;
    }

    /**
     * The build an export lands in: the addressed or active build, else the build made for
     * the target's key, else a fresh build. Exports for cleared builds are refused.
     */
    private Build targetBuild(Target target) {
        // The addressed or active build is used unless a new build was asked for. A pending New
        // also overrides the active build, but not an explicit build id.
        if (!target.newBuild() && (!pendingNew || target.buildId() != null)) {
            Build b = target.buildId() != null ? find(target.buildId()) : active;
            if (b != null) {
                return b;
            }
            if (target.buildId() != null) {
                LOG.info("Architect: build {} is not in {}; starting a new build here", target.buildId(), context);
            }
        }
        // Reached only when the addressed id is not a live build here. A cleared id, from any
        // context, is refused rather than recreated under a new id.
        if (target.buildId() != null && !target.newBuild() && deletedAnywhere(target.buildId())) {
            throw deleted(target);
        }
        // A key reattaches to its live build; a key whose build was cleared is refused
        // instead of starting a fresh build.
        Build keyed = target.key() == null ? null : findByKey(target.key());
        if (keyed != null) {
            LOG.info("Architect: build {} was made for key {}; the version goes there", keyed.id, target.key());
            return keyed;
        }
        // A key alone, with no build id, is refused when its build was cleared. Otherwise a fresh
        // build would silently take the key's place.
        if (target.buildId() == null && target.key() != null && deletedWithKey(target.key())) {
            throw deleted(target);
        }
        // The limit applies only to fresh builds. Exports into existing builds are never refused
        // for it.
        if (builds.size() >= MAX_BUILDS) {
            throw tooMany();
        }
        // The new build is not added to the list here; newVersion adds it once its ghost is shown.
        Build b = new Build(buildIdGenerator.get());
        b.key = target.key();
        return b;
    }

    private static GhostException deleted(Target target) {
        LOG.info("Architect: version for deleted build {} (key {}) refused", target.buildId(), target.key());
        return new GhostException(Tr.of("architect.ghost.deleted"));
    }

    private GhostException tooMany() {
        List<String> oldest = new ArrayList<>();
        // Up to the first three builds in list order are named in the message.
        for (int i = 0; i < Math.min(3, builds.size()); i++) {
            Version v = builds.get(i).shownOrLatest();
            oldest.add((i + 1) + ". " + (v == null ? builds.get(i).id : v.name()));
        }
        return new GhostException(Tr.of("architect.ghost.too_many", MAX_BUILDS, String.join(", ", oldest)));
    }

    public Optional<Version> undo() {
        ensureAdopted();
        Build b = active;
        // Undo needs a version before the current one; redo needs one after it.
        if (b != null && b.current > 0) {
            return Optional.of(switchTo(b, b.current - 1));
        }
        return Optional.empty();
    }

    public Optional<Version> redo() {
        ensureAdopted();
        Build b = active;
        if (b != null && b.current >= 0 && b.current < b.versions.size() - 1) {
            return Optional.of(switchTo(b, b.current + 1));
        }
        return Optional.empty();
    }

    /** The active build's live parts (empty without a live ghost). */
    public List<GhostDisplay.Part> parts() {
        GhostHandle live = liveGhost();
        return live == null ? List.of() : display.parts(live);
    }

    /** Hide/show one part of the active build's ghost; false without a live ghost or when the part is unknown. */
    public boolean setPartShown(String part, boolean shown) {
        GhostHandle live = liveGhost();
        return live != null && display.setPartShown(live, part, shown);
    }

    /* ---------------------------------------------------------- placement */

    /** The active build's live ghost, if it is still placed. */
    public @Nullable GhostHandle liveGhost() {
        ensureAdopted();
        return active == null || active.shown == null ? null : display.find(active.shown);
    }

    public @Nullable GhostHandle liveGhost(String id) {
        Build b = find(id);
        return b == null || b.shown == null ? null : display.find(b.shown);
    }

    /** Make {@code index} the shown version, recording its (possibly changed) size. */
    private Version switchTo(Build b, int index) {
        // The move must be absorbed before the ghost is replaced. Afterwards the live origin would
        // be the target's own and the move would be lost.
        absorbPlayerMove(b);
        Version target = b.versions.get(index);
        GhostHandle handle = display(b, target.file(), target.origin(), target.name());
        // The displayed size wins over the stored one, and the corrected version is written back.
        if (!handle.size().equals(target.size())) {
            target = new Version(target.number(), target.file(), target.origin(), target.name(),
                    handle.size(), target.requestedOrigin(), target.approvedArea());
            b.versions.set(index, target);
        }
        b.current = index;
        saveState(b);
        return target;
    }

    /** Carry a player move of the live ghost over to every version of the build; returns the offset. */
    private Vec3i absorbPlayerMove(Build b) {
        if (b.current < 0 || b.shown == null) {
            return Vec3i.ZERO;
        }
        GhostHandle live = display.find(b.shown);
        if (live == null) {
            return Vec3i.ZERO;
        }
        // The player's move is how far the live ghost is from where the current version says it
        // is. For example, live (7,64,0) against (5,64,0) gives (2,0,0).
        Vec3i offset = live.origin().subtract(b.versions.get(b.current).origin());
        if (offset.equals(Vec3i.ZERO)) {
            return offset;
        }
        LOG.info("Architect: player moved the ghost by {}; shifting build {} by the same offset", offset, b.id);
        // Only origin and approved area shift. requestedOrigin stays, so every shifted version
        // reports movedByPlayer().
        b.versions.replaceAll(v -> new Version(v.number(), v.file(), v.origin().offset(offset),
                v.name(), v.size(), v.requestedOrigin(), v.approvedArea() == null
                ? null
                : v.approvedArea().offset(offset.getX(), offset.getY(), offset.getZ())));
        saveState(b);
        return offset;
    }

    /**
     * Re-anchor a plain follow-mode export without overwriting the player's move. A repeated
     * request keeps the current origin; a fresh request keeps the player's offset.
     */
    private BlockPos effectiveOriginForNew(Build b, BlockPos requested, boolean exact) {
        // Any move of the live ghost is first carried into every version's origin. The returned
        // offset is only the move detected by this call.
        Vec3i offset = absorbPlayerMove(b);
        // An exact export, or the first version of a build, renders at the requested spot.
        if (exact || b.current < 0) {
            return requested;
        }
        Version cur = b.versions.get(b.current);
        // A repeat of the current version's request lands where the current version now is, with
        // all moves included. A new request is shifted by the move just detected. For example,
        // requested (20,64,0) after a move of (3,0,0) gives (23,64,0).
        if (requested.equals(cur.requestedOrigin())) {
            return cur.origin();
        }
        return requested.offset(offset);
    }

    /* ------------------------------------------------- build summaries */

    /** Summary of a build — what the removal popups show. */
    public record BuildSummary(String buildId, String name, int versions) {}

    public @Nullable BuildSummary buildSummary() {
        ensureAdopted();
        return active == null ? null : summary(active);
    }

    public @Nullable BuildSummary buildSummary(String id) {
        Build b = find(id);
        return b == null ? null : summary(b);
    }

    private static @Nullable BuildSummary summary(Build b) {
        Version v = b.shownOrLatest();
        return v == null ? null : new BuildSummary(b.id, v.name(), b.versions.size());
    }

    /* ---------------------------------------------------------- removal */

    /**
     * Remove the active build: its ghost, its folder, its index entry; the
     * latest remaining build becomes active. Returns what was removed.
     */
    public @Nullable BuildSummary clearBuild() {
        ensureAdopted();
        return active == null ? null : clearBuild(active.id);
    }

    /** Remove a specific build by id, whether it is active or not. */
    public @Nullable BuildSummary clearBuild(String id) {
        Build b = find(id);
        BuildSummary s = b == null ? null : summary(b);
        if (b == null || s == null) {
            return null;
        }
        // The player's move is written into build.json before the folder is moved away. A restored
        // build comes back where it was last seen.
        absorbPlayerMove(b);
        // Captured before the ghosts are removed, so the clear record can keep the ghost's
        // rotation and mirror.
        GhostHandle live = b.shown == null ? null : display.find(b.shown);
        // Every ghost of this build Litematica still holds.
        for (GhostHandle h : display.ownedGhosts()) {
            // Every ghost Litematica holds from this build's folder is removed, not just the one
            // the build tracks.
            if (id.equals(buildIdOf(h))) {
                display.removeGhost(h);
            }
        }
        // Keep the folder under .cleared so /undo can bring it back; if that fails, delete it.
        if (!moveToCleared(s.buildId(), live)) {
            deleteBuildFolder(s.buildId());
        }
        builds.remove(b);
        // These sets make later exports addressed to this id or key fail instead of starting a new
        // build.
        deletedIds.add(s.buildId());
        if (b.key != null) {
            deletedKeys.add(b.key);
        }
        if (active == b) {
            // The last build in list order takes over, or none when the list is empty.
            active = builds.isEmpty() ? null : builds.get(builds.size() - 1);
        }
        // The id is dropped from every context's entries, then the current context's list and
        // active build are written afresh.
        removeFromIndex(s.buildId());
        rememberInIndex();
        LOG.info("Architect: cleared build {} ({} versions, context {})", s.buildId(), s.versions(), context);
        return s;
    }

    /** What undo brought back of a cleared build: its summary, its key and its list number. */
    public record Restored(BuildSummary build, @Nullable String key, int number) {}

    /** The record written at {@code .cleared/<id>/cleared.json} when a build is cleared. */
    private record Cleared(String id, Path dir, @Nullable String context, long at, boolean shown,
                           Rotation rotation, Mirror mirror) {}

    /** Build ids this manager cleared. */
    private final Set<String> deletedIds = new HashSet<>();

    /** Keys this manager cleared the build of. */
    private final Set<String> deletedKeys = new HashSet<>();

    /** Whether {@code id} names a cleared build of the current context that can be brought back. */
    public boolean restorable(String id) {
        ensureAdopted();
        return find(id) == null && cleared(id) != null;
    }

    /**
     * Bring back a cleared build of the current context at its saved current version, its
     * ghost shown with the rotation and mirror it had if it was shown. Null when the build is
     * live, not restorable here, or its folder cannot be moved back or read.
     */
    public @Nullable Restored restoreBuild(String id) {
        ensureAdopted();
        // A live build is never restored over, so c stays null for it.
        Cleared c = find(id) == null ? cleared(id) : null;
        Path dir = buildsRoot.resolve(id).normalize();
        // The parent check refuses ids that would leave the builds root, such as ones with
        // separators or "..". A folder or link already at the target also refuses the restore.
        if (c == null || !buildsRoot.equals(dir.getParent())
                || Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        // Checked before the folder is moved, so a refused restore leaves the trail entry in
        // place.
        if (builds.size() >= MAX_BUILDS) {
            throw tooMany();
        }
        try {
            Files.move(c.dir(), dir);
        } catch (IOException e) {
            LOG.warn("Architect: could not bring back build {}", id, e);
            return null;
        }
        // The clear record does not belong in a live build's folder.
        try {
            // The clear record does not belong in a live build's folder.
            Files.deleteIfExists(dir.resolve(CLEARED_FILE));
        } catch (IOException e) {
            LOG.warn("Architect: could not remove {} of build {}", CLEARED_FILE, id, e);
        }
        GhostStateFile.Loaded loaded = GhostStateFile.load(dir);
        if (loaded == null || loaded.versions().isEmpty()) {
            return null;
        }
        Build b = new Build(id);
        b.key = loaded.key();
        b.reply = loaded.reply();
        if (b.key != null) {
            // The key is no longer counted as cleared, so exports carrying it are accepted again.
            deletedKeys.remove(b.key);
        }
        // A key belongs to one build: if a live build holds it, this one comes back without it.
        Build holder = b.key == null ? null : findByKey(b.key);
        if (holder != null) {
            LOG.info("Architect: build {} comes back without key {} (build {} has it)", id, b.key, holder.id);
            b.key = null;
        }
        b.versions.addAll(loaded.versions());
        // current is found by version number. When no version has the saved number, the last
        // version is current.
        b.current = b.versions.size() - 1;
        for (int i = 0; i < b.versions.size(); i++) {
            if (b.versions.get(i).number() == loaded.current()) {
                b.current = i;
            }
        }
        if (c.shown()) {
            Version v = b.versions.get(b.current);
            try {
                b.shown = display.showGhost(v.file(), v.origin(), v.name(), c.rotation(), c.mirror());
            } catch (GhostException e) {
                // The build is back, just without its ghost.
                LOG.warn("Architect: build {} is back without its ghost", id, e);
            }
        }
        builds.add(b);
        deletedIds.remove(id);
        active = b;
        // saveState also updates the index, so only one of the two writes is needed.
        if (holder != null) {
            // The key was dropped, so build.json is rewritten too.
            saveState(b);
        } else {
            rememberInIndex();
        }
        LOG.info("Architect: brought back build {} ({} versions, context {})", id, b.versions.size(), context);
        return new Restored(summary(b), b.key, builds.indexOf(b) + 1);
    }

    /**
     * Move a cleared build's folder to {@code .cleared/<buildId>} so /undo can bring it back,
     * plus a small record next to it. Trail entries beyond {@link #MAX_CLEARED} are removed,
     * oldest first. Returns whether the folder was moved.
     */
    private boolean moveToCleared(String id, @Nullable GhostHandle live) {
        Path dir = buildsRoot.resolve(id).normalize();
        Path root = buildsRoot.resolve(CLEARED_DIR);
        if (!plainFolderIn(buildsRoot, dir)) {
            return false;
        }
        Path to = root.resolve(id);
        try {
            Files.createDirectories(root);
            // The folder is created first, then checked. A linked .cleared is never written into.
            if (Files.isSymbolicLink(root)) {
                return false;
            }
            // A stale trail entry with the same id is replaced by the newer clear.
            if (Files.exists(to, LinkOption.NOFOLLOW_LINKS)) {
                deleteFolderIn(root, id);
            }
            Files.move(dir, to);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Architect: could not keep build {} for /undo", id, e);
            return false;
        }
        // Timestamps order the trail; two clears inside one millisecond are still in order.
        lastClearedAt = Math.max(System.currentTimeMillis(), lastClearedAt + 1);
        JsonObject o = new JsonObject();
        if (context != null) {
            o.addProperty("context", context);
        }
        o.addProperty("cleared_at", lastClearedAt);
        o.addProperty("shown", live != null);
        o.addProperty("rotation", (live == null ? Rotation.NONE : live.rotation()).name());
        o.addProperty("mirror", (live == null ? Mirror.NONE : live.mirror()).name());
        try {
            Files.writeString(to.resolve(CLEARED_FILE), GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("Architect: could not record the deleted build {}", id, e);
        }
        // Keep only the newest MAX_CLEARED entries.
        List<Cleared> all = new ArrayList<>(allCleared());
        all.sort(Comparator.comparingLong(Cleared::at));
        for (int i = 0; i < all.size() - MAX_CLEARED; i++) {
            deleteFolderIn(root, all.get(i).id());
        }
        return true;
    }

    /** Whether a build with this id was cleared, in this session or still on the trail, in any context. */
    private boolean deletedAnywhere(String id) {
        if (deletedIds.contains(id)) {
            return true;
        }
        Path root = buildsRoot.resolve(CLEARED_DIR);
        // The trail check ignores context, so an id cleared in another world is refused here as
        // well.
        return !id.isBlank() && !Files.isSymbolicLink(root)
                && plainFolderIn(root, root.resolve(id).normalize());
    }

    /** Whether a cleared build was made for this key. */
    private boolean deletedWithKey(String key) {
        if (deletedKeys.contains(key)) {
            return true;
        }
        // Each trail entry's build.json is read to find its key. This looks across all contexts.
        for (Cleared c : allCleared()) {
            GhostStateFile.Loaded l = GhostStateFile.load(c.dir());
            if (l != null && key.equals(l.key())) {
                return true;
            }
        }
        return false;
    }

    /** A trail entry of the current context by id, or null. */
    private @Nullable Cleared cleared(String id) {
        Path root = buildsRoot.resolve(CLEARED_DIR);
        Path dir = root.resolve(id).normalize();
        if (id.isBlank() || Files.isSymbolicLink(root) || !plainFolderIn(root, dir)) {
            return null;
        }
        Cleared c = readCleared(id, dir);
        // A trail entry left by another world is not this world's to restore.
        return c != null && Objects.equals(context, c.context()) ? c : null;
    }

    /** All trail entries, in no particular order. */
    private List<Cleared> allCleared() {
        Path root = buildsRoot.resolve(CLEARED_DIR);
        List<Cleared> out = new ArrayList<>();
        if (Files.isSymbolicLink(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            return out;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(root)) {
            for (Path dir : ds) {
                String id = dir.getFileName().toString();
                if (!plainFolderIn(root, dir.normalize())) {
                    continue;
                }
                Cleared c = readCleared(id, dir);
                // A folder without a readable record still counts toward the trail.
                out.add(c != null ? c
                        : new Cleared(id, dir, null, -1, false, Rotation.NONE, Mirror.NONE));
            }
        } catch (IOException e) {
            LOG.warn("Architect: could not list {}", root, e);
        }
        return out;
    }

    private static @Nullable Cleared readCleared(String id, Path dir) {
        Path f = dir.resolve(CLEARED_FILE);
        if (!Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS)) {
            return null;
        }
        try {
            // A non-object file, a wrong value type or an unknown rotation or mirror name throws
            // here. The whole record then reads as null.
            JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement ctx = o.get("context");
            return new Cleared(id, dir,
                    ctx != null && ctx.isJsonPrimitive() ? ctx.getAsString() : null,
                    o.has("cleared_at") ? o.get("cleared_at").getAsLong() : -1L,
                    o.has("shown") && o.get("shown").getAsBoolean(),
                    o.has("rotation") ? Rotation.valueOf(o.get("rotation").getAsString()) : Rotation.NONE,
                    o.has("mirror") ? Mirror.valueOf(o.get("mirror").getAsString()) : Mirror.NONE);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Architect: could not read {}", f, e);
            return null;
        }
    }

    /** Whether {@code dir} is a plain, non-link folder directly inside {@code root}. */
    private static boolean plainFolderIn(Path root, Path dir) {
        // The parent must be exactly root, which rules out nested paths and ones that normalise
        // out of root. Blank names and symbolic links are refused as well.
        return root.equals(dir.getParent())
                && !dir.getFileName().toString().isBlank()
                && !Files.isSymbolicLink(dir) && Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS);
    }

    /** Remove a plain build folder recursively. */
    void deleteBuildFolder(String id) {
        deleteFolderIn(buildsRoot, id);
    }

    private static void deleteFolderIn(Path root, String id) {
        Path dir = root.resolve(id).normalize();
        if (id.isBlank() || !plainFolderIn(root, dir)) {
            LOG.warn("Architect: not deleting build folder {} (outside {} or not a plain folder)", dir, root);
            return;
        }
        try {
            // walkFileTree does not follow links by default. Files are deleted as they are
            // visited, and each folder after its contents.
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, @Nullable IOException exc) throws IOException {
                    // A failure inside a folder aborts the walk rather than deleting a non-empty
                    // folder.
                    if (exc != null) {
                        throw exc;
                    }
                    Files.delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            LOG.warn("Architect: could not delete {}", dir, e);
        }
    }

    private void removeFromIndex(String id) {
        GhostIndexStore.Index index = indexStore.load();
        // Removes the id as the active build in every context, not only the current one.
        boolean changed = index.active().values().removeIf(id::equals);
        for (List<String> ids : index.all().values()) {
            changed |= ids.remove(id);
        }
        if (changed) {
            indexStore.write(index);
        }
    }

    /**
     * Remove every Architect ghost from Litematica, reset the manager state and clear the
     * current context's index entry. The folders on disk are NOT deleted.
     */
    public void removeAllGhosts() {
        syncContext();
        for (GhostHandle h : display.ownedGhosts()) {
            display.removeGhost(h);
        }
        hiddenPlaced.clear();
        visibilitySeen.clear();
        builds.clear();
        active = null;
        // Nothing is adopted again until the context changes, which resets this flag.
        adoptChecked = true; // nothing left to adopt
        // Only the current context's entries are cleared; other worlds keep theirs.
        if (context != null) {
            GhostIndexStore.Index index = indexStore.load();
            // The non-short-circuit | makes both maps lose the context even when the first removal
            // already succeeded.
            if (index.active().remove(context) != null | index.all().remove(context) != null) {
                indexStore.write(index);
            }
        }
    }

    /**
     * Hide a build's ghost while its current version is physically placed; show it again
     * as soon as another version becomes current. A build seen for the first time keeps
     * its current visibility.
     */
    public void syncPlacedVisibility(Function<String, OptionalInt> placedVersion) {
        syncContext();
        for (Build b : builds) {
            boolean hide = false;
            if (b.shown != null && b.current >= 0) {
                OptionalInt placed = placedVersion.apply(b.id);
                hide = placed.isPresent() && placed.getAsInt() == b.versions.get(b.current).number();
            }
            // The first time a build is seen, its visibility is only recorded, never changed. A
            // ghost the player already showed or hid stays as it is.
            if (visibilitySeen.add(b.id)) {
                if (hide) {
                    hiddenPlaced.add(b.id);
                }
                continue;
            }
            // Checked after the first sighting, so builds seen while held are still recorded.
            if (hideHeld) {
                continue;
            }
            boolean was = hiddenPlaced.contains(b.id);
            if (hide == was) {
                continue;
            }
            GhostHandle live = b.shown == null ? null : display.find(b.shown);
            // Without a live ghost there is nothing to hide, and the mark is dropped.
            if (live == null) {
                hiddenPlaced.remove(b.id);
                continue;
            }
            display.setGhostShown(live, !hide);
            if (hide) {
                hiddenPlaced.add(b.id);
            } else {
                hiddenPlaced.remove(b.id);
            }
        }
        // Builds that are gone no longer keep entries. A build that returns later is treated as
        // seen for the first time.
        hiddenPlaced.removeIf(id -> find(id) == null);
        visibilitySeen.removeIf(id -> find(id) == null);
    }

    /** While held, placed-visibility sync leaves every ghost's visibility alone. */
    public void holdVisibility(boolean held) {
        hideHeld = held;
    }

    /** Show or hide the active build's ghost. False when the ghost is not placed. */
    public boolean setShown(boolean shown) {
        GhostHandle live = liveGhost();
        return live != null && display.setGhostShown(live, shown);
    }

    /** Whether the active build's ghost is rendered. A missing ghost counts as shown. */
    public boolean isShown() {
        GhostHandle live = liveGhost();
        return live == null || display.ghostShown(live);
    }

    /**
     * True once when the active build's ghost becomes disabled, so the notice is given
     * only once per disabled build.
     */
    public boolean takeDisabledHint() {
        GhostHandle live = liveGhost();
        // active is non-null whenever liveGhost() returns a ghost.
        String off = live != null && !display.ghostEnabled(live) ? active.id : null;
        // Nothing new: the same disabled build as last time, or still none. Re-enabling resets the
        // mark, so a later disable gives the notice again.
        if (Objects.equals(off, disabledHinted)) {
            return false;
        }
        disabledHinted = off;
        return off != null;
    }

    /* -------------------------------------------------- context lifecycle */

    /** Full reset: the cached context is forgotten too. */
    public void forget() {
        clearState();
        contextKnown = false;
    }

    /**
     * Pick the ghosts up again after a world/dimension change, instead of waiting for
     * the next query to do it.
     */
    public void arrive() {
        try {
            ensureAdopted();
        } catch (RuntimeException e) {
            // Best-effort: the next query picks the ghosts up lazily.
            LOG.warn("Architect: could not pick up the ghosts after a world/dimension change", e);
        }
    }

    private void clearState() {
        hiddenPlaced.clear();
        visibilitySeen.clear();
        disabledHinted = null;
        builds.clear();
        active = null;
        pendingNew = false;
        adoptChecked = false;
    }

    /** Reads the context fresh and resets state on a change. */
    private void syncContext() {
        String now = contextSupplier.get();
        // contextKnown tells a first read of a null context apart from an unchanged one.
        if (contextKnown && Objects.equals(now, context)) {
            return;
        }
        if (contextKnown) {
            LOG.info("Architect: world/dimension changed ({} -> {}), switching to its builds", context, now);
        }
        // Resetting adoptChecked makes the next query adopt the new context's ghosts and index.
        clearState();
        context = now;
        contextKnown = true;
    }

    /* ------------------------------------------------------------ helpers */

    private @Nullable Build find(String id) {
        ensureAdopted();
        for (Build b : builds) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    /** The live build made for a key, current context only. */
    private @Nullable Build findByKey(String key) {
        ensureAdopted();
        for (Build b : builds) {
            if (key.equals(b.key)) {
                return b;
            }
        }
        return null;
    }

    /**
     * The build id encoded in a ghost file's path ({@code <buildsRoot>/<buildId>/<file>}).
     * Null for files outside the builds root.
     */
    private @Nullable String buildIdOf(GhostHandle h) {
        Path dir = h.file().getParent();
        // Only a file directly inside a folder directly under the builds root has an owner. Files
        // inside .cleared/<id> or directly in the root give null.
        return dir != null && buildsRoot.equals(dir.getParent()) ? dir.getFileName().toString() : null;
    }

    /**
     * Show {@code file} for {@code b}: replace the build's ghost when it has one, else
     * place a fresh one. Afterwards, remove every other owned ghost of this build or of
     * no known build; other builds' ghosts are left alone.
     */
    private GhostHandle display(Build b, Path file, BlockPos origin, String name) {
        // Replacing keeps the build on one placement; without a ghost a fresh one is placed.
        GhostHandle handle = b.shown == null
                ? display.showGhost(file, origin, name)
                : display.replaceGhost(b.shown, file, origin, name);
        b.shown = handle;
        for (GhostHandle other : display.ownedGhosts()) {
            if (other.placementId().equals(handle.placementId())) {
                continue;
            }
            String owner = buildIdOf(other);
            // Ghosts without an owner are removed too, along with this build's extra ones. Other
            // builds' ghosts stay.
            if (owner == null || owner.equals(b.id)) {
                LOG.info("Architect: removing stray Architect ghost {}", other.file());
                display.removeGhost(other);
            }
        }
        return handle;
    }

    /**
     * Bring in the state for the current context.
     *
     * <ol>
     *   <li>Adopt every owned ghost under the builds root as a build; a second ghost of
     *       the same build is removed.</li>
     *   <li>Restore the context's indexed builds that no ghost represents from their
     *       {@code build.json}, without a ghost.</li>
     *   <li>Sort the builds by the index order and pick the active build: the indexed
     *       one, else the last build.</li>
     * </ol>
     */
    private void ensureAdopted() {
        syncContext();
        if (adoptChecked) {
            return;
        }
        List<GhostHandle> owned;
        try {
            // Litematica may not be ready. adoptChecked is set only once listing works, so a later
            // query retries.
            owned = display.ownedGhosts();
        } catch (RuntimeException e) {
            return; // not loaded yet; retry on the next query
        }
        adoptChecked = true;

        GhostIndexStore.Index index = indexStore.load();
        boolean heal = false;
        for (GhostHandle g : owned) {
            String id = buildIdOf(g);
            if (id == null) {
                continue;
            }
            // The first ghost met for a build wins; any later one is removed.
            Build existing = builds.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
            if (existing != null) {
                LOG.info("Architect: removing a second ghost of build {}", id);
                display.removeGhost(g);
                continue;
            }
            heal |= adoptGhost(g, id);
        }

        // Restore the context's ghost-less builds from disk.
        String ctx = context;
        // A null context has no index entry, so only placed ghosts are adopted.
        List<String> known = ctx == null ? List.of() : index.idsOf(ctx);
        for (String id : known) {
            if (builds.stream().noneMatch(x -> x.id.equals(id))) {
                adoptFromIndex(id);
            }
        }

        // Fixed list order: by the index sequence; builds the index does not know sort last.
        builds.sort(Comparator.comparingInt(x -> {
            int i = known.indexOf(x.id);
            return i < 0 ? Integer.MAX_VALUE : i;
        }));
        String activeId = ctx == null ? null : index.active().get(ctx);
        // The indexed active build, else the last one in list order.
        active = builds.stream().filter(x -> x.id.equals(activeId)).findFirst()
                .orElse(builds.isEmpty() ? null : builds.get(builds.size() - 1));
        if (!builds.isEmpty()) {
            LOG.info("Architect: {} build(s) in {} (active {})", builds.size(), context,
                    active == null ? null : active.id);
        }
        // persist reconstructed state or a repaired index
        if (heal || !builds.isEmpty() && !known.equals(builds.stream().map(x -> x.id).toList())) {
            rememberInIndex();
        }
    }

    /**
     * Adopt a placed ghost as a build, from its folder's {@code build.json} or, without one,
     * from the folder's version files. Returns whether the state was recovered and a new
     * {@code build.json} written.
     */
    private boolean adoptGhost(GhostHandle g, String id) {
        Path dir = buildsRoot.resolve(id);
        Build b = new Build(id);
        GhostStateFile.Loaded loaded = GhostStateFile.load(dir);
        // No readable build.json: the versions come from the folder's files, and key and reply are
        // unknown.
        boolean recovered = loaded == null;
        b.versions.addAll(recovered
                ? GhostFiles.recoverFromFiles(dir, g) : loaded.versions());
        // A recovered build has no record of its key or reply.
        b.key = recovered ? null : loaded.key();
        // A build without a build.json starts with no reply.
        b.reply = recovered ? null : loaded.reply();
        for (int i = 0; i < b.versions.size(); i++) {
            if (b.versions.get(i).file().equals(g.file())) {
                b.current = i;
            }
        }
        if (b.current < 0) {
            // The ghost's file is not among the versions: it becomes one, in number order.
            int n = parseVersionNumber(g.file());
            b.versions.add(new Version(n, g.file(), g.origin(), g.name(), g.size()));
            b.versions.sort((x, y) -> Integer.compare(x.number(), y.number()));
            b.current = b.versions.indexOf(
                    b.versions.stream().filter(v -> v.file().equals(g.file())).findFirst().orElseThrow());
        }
        b.shown = g;
        builds.add(b);
        LOG.info("Architect: adopted ghost {} (build {}, {} versions, context {})",
                g.file().getFileName(), id, b.versions.size(), context);
        // Only a rebuilt state is written back; a loaded one is already on disk.
        if (recovered) {
            saveBuildJson(b);
        }
        return recovered;
    }

    /**
     * An index entry without a matching ghost: restore the build's versions, key and reply
     * from its {@code build.json}, without showing a ghost.
     */
    private void adoptFromIndex(String id) {
        Path dir = buildsRoot.resolve(id).normalize();
        // Only a folder directly under the builds root is read; ids that resolve elsewhere are
        // skipped.
        if (!buildsRoot.equals(dir.getParent()) || !Files.isDirectory(dir)) {
            return;
        }
        GhostStateFile.Loaded loaded = GhostStateFile.load(dir);
        if (loaded == null || loaded.versions().isEmpty()) {
            return;
        }
        Build b = new Build(id);
        b.key = loaded.key();
        b.reply = loaded.reply();
        b.versions.addAll(loaded.versions());
        // The last version is current unless a version carries the saved current number.
        b.current = b.versions.size() - 1;
        for (int i = 0; i < b.versions.size(); i++) {
            if (b.versions.get(i).number() == loaded.current()) {
                b.current = i;
            }
        }
        builds.add(b);
        LOG.info("Architect: restored build {} for {} from the index (no ghost shown, {} versions)",
                id, context, b.versions.size());
    }

    /** Persist build.json and the context's build list and active build. */
    private void saveState(Build b) {
        saveBuildJson(b);
        rememberInIndex();
    }

    private void saveBuildJson(Build b) {
        JsonObject root = new JsonObject();
        root.addProperty("build_id", b.id);
        if (b.key != null) {
            root.addProperty("key", b.key);
        }
        if (b.reply != null) {
            root.addProperty("reply", b.reply);
        }
        if (context != null) {
            root.addProperty("context", context);
        }
        // current stored as a version NUMBER, not a list index
        root.addProperty("current", b.current < 0 ? 0 : b.versions.get(b.current).number());
        JsonArray arr = new JsonArray();
        for (Version v : b.versions) {
            JsonObject o = new JsonObject();
            o.addProperty("number", v.number());
            // Only the file name is stored, not the full path.
            o.addProperty("file", v.file().getFileName().toString());
            o.add("origin", GhostStateFile.xyz(v.origin()));
            o.add("requested_origin", GhostStateFile.xyz(v.requestedOrigin()));
            o.addProperty("name", v.name());
            o.add("size", GhostStateFile.xyz(v.size()));
            if (v.approvedArea() != null) {
                AreaBounds a = v.approvedArea();
                JsonObject area = new JsonObject();
                area.add("min", GhostStateFile.xyz(new Vec3i(a.minX(), a.minY(), a.minZ())));
                area.add("max", GhostStateFile.xyz(new Vec3i(a.maxX(), a.maxY(), a.maxZ())));
                o.add("approved_area", area);
            }
            arr.add(o);
        }
        root.add("versions", arr);
        try {
            Path dir = buildsRoot.resolve(b.id);
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(STATE_FILE), GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("Architect: could not save build state", e);
        }
    }

    private void rememberInIndex() {
        // Builds of a null context are never indexed.
        if (context == null) {
            return;
        }
        GhostIndexStore.Index index = indexStore.load();
        List<String> ids = builds.stream().map(x -> x.id).toList();
        String act = active == null ? null : active.id;
        // An unchanged list and active build skip the write.
        if (ids.equals(index.all().get(context)) && Objects.equals(act, index.active().get(context))) {
            return;
        }
        // An empty list removes the context's entry rather than storing an empty one.
        if (ids.isEmpty()) {
            index.all().remove(context);
        } else {
            index.all().put(context, new ArrayList<>(ids));
        }
        if (act == null) {
            index.active().remove(context);
        } else {
            index.active().put(context, act);
        }
        indexStore.write(index);
    }

}
