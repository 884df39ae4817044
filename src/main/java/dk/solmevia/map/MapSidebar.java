package dk.solmevia.map;

import com.google.gson.JsonObject;

import dk.solmevia.ArchitectSession;
import dk.solmevia.capture.Captures;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.compat.gui.Cursors;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.i18n.Tr;
import dk.solmevia.litematica.GhostHandle;
import dk.solmevia.litematica.SchematicCells;
import dk.solmevia.state.ClientState;
import dk.solmevia.ui.MaterialsSidebar;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.render.ChatTheme;
import dk.solmevia.ui.render.Face;
import dk.solmevia.ui.render.Laid;
import dk.solmevia.ui.render.MarkdownRenderer;
import dk.solmevia.ui.render.OpPainter;
import dk.solmevia.ui.render.Run;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The build map: a 2D overhead view of the active build on which areas can be
 * marked by dragging. A singleton pane, bound each tick to the active build;
 * the marks are dropped when the level changes.
 *
 * <p>The map image is computed off the render thread, reduced to runs, and put
 * on screen as {@code fill()} rows.
 */
public final class MapSidebar {
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** The narrowest the pane may be; below it the pane is not shown. */
    public static final int MIN_WIDTH = 100;
    /** The world view an open pane always leaves. */
    public static final int MIN_WORLD = 120;
    /** Inset of the map area from the pane edges. */
    public static final int MAP_INSET = 6;

    /** Inner padding of the pane. */
    private static final int PAD = 5;
    /** Title band of the pane. */
    private static final int HEADER_H = 18;
    private static final int BTN_H = 13;

    /** How long a status note stays in the hint line before the hint returns. */
    private static final long NOTE_MS = 3000L;

    /** The fixed mark palette, in ARGB. */
    private static final int[] MARK_COLORS = {0xFFE8503A, 0xFF3A9BE8, 0xFFE8C23A, 0xFF54D26B};

    /** Map background and missing-samples fill. */
    private static final int MAP_BG = 0xFF0F1114;

    private static @Nullable MapSidebar instance;

    private final ArchitectSession session;

    private boolean open;
    private View view = View.TOP;
    /**
     * -1 means unset; tick turns it into one above the bottom once cells are known.
     */
    private int lay = -1;

    private final MapMarks marks = new MapMarks();

    private @Nullable Active active;
    private @Nullable Data data;
    private @Nullable ClientLevel lastLevel;

    /** The computed map images by key; past eight, the least recently used is dropped. */
    private final Map<ImgKey, Img> images = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ImgKey, Img> eldest) {
            // Runs after each put, so the map holds at most eight images; the ninth put drops one.
            return size() > 8;
        }
    };
    /**
     * Read by the worker thread to skip tasks that a newer request has superseded, so it is
     * volatile. The client thread alone uses requested.
     */
    private volatile @Nullable ImgKey wanted;
    /**
     * The key whose computation is pending, so a frame that asks again for the same key does not
     * queue a second task.
     */
    private @Nullable ImgKey requested;
    private @Nullable ImgKey lastKey;
    private @Nullable Img lastImg;

    private @Nullable String note;
    private long noteUntil;

    /** This frame's click targets, rebuilt by {@link #render}. */
    private final List<Hit> buttons = new ArrayList<>();
    private final Map<String, int[]> named = new LinkedHashMap<>();
    private final List<Hit> badges = new ArrayList<>();

    /**
     * From the last render; input is tested against these.
     */
    private int sideX0, sideX1;

    /**
     * Set by the last render that drew a map. Clicks, drags and the crosshair all read this
     * geometry.
     */
    private int mapX, mapY, mapScale = 1, mapCols, mapRows, mapStep = 1;
    private boolean mapShown;

    private boolean dragging;
    private int dragBx0, dragBz0, dragBx1, dragBz1;

    /** The map area last laid out; image keys are fitted against it. */
    private int mapAvailW, mapAvailH;

    /** Which height of the build the map looks down at. */
    public enum View {
        TOP("top"),
        LAYER("layer");

        /** The name sent along with the marks. */
        final String wire;

        View(String wire) {
            this.wire = wire;
        }
    }

    public enum Status {
        /** Nothing is being built on yet. */
        NO_BUILD,
        /** A build is active, its map is not ready yet. */
        LOADING,
        READY,
        /** The active version could not be read or drawn. */
        FAILED
    }

    /** The active build at a version, its file, and its live orientation. */
    private record Active(String buildId, int version, Path file, String name,
                          String rotation, String mirror) {}

    /** One read of the active version. A failed read still gets a record (no
        cells): otherwise an unreadable file would be re-read every tick. */
    private static final class Data {
        final String buildId;
        final int version;
        final Path file;
        final @Nullable SchematicCells cells;
        /**
         * Set on the client thread when a computation fails.
         */
        volatile boolean failed;
        /** Lazily built: the top column map, shared by every top-view image size. */
        int @Nullable [] top;

        Data(Active active, @Nullable SchematicCells cells, boolean failed) {
            this.buildId = active.buildId();
            this.version = active.version();
            this.file = active.file();
            this.cells = cells;
            this.failed = failed;
        }

        boolean matches(Active a) {
            return buildId.equals(a.buildId()) && version == a.version()
                    && file.equals(a.file());
        }

        boolean topAllowed() {
            // The top view is offered only up to 16,000,000 cells; above that tick forces the
            // layer view and setView refuses the top view.
            return cells != null && cells.volume() <= 16_000_000L;
        }
    }

    /**
     * The layer is -1 in the top view, so every layer shares one top image. The step is part of
     * the key because a resized pane can change the step and with it the image size.
     */
    private record ImgKey(String buildId, int version, View view, int layer,
                          int turns, int mirror, int step) {}

    private record Img(int[] runs, int cols, int rows, int step) {}

    private record Hit(int x0, int y0, int x1, int y1, Runnable action) {
        boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    private MapSidebar(ArchitectSession session) {
        this.session = session;
    }

    /** Builds the sidebar, wires it into the session and the tick loop and makes
        it reachable through {@link #get}. Call once. */
    public static void install(ArchitectSession session) {
        MapSidebar s = new MapSidebar(session);
        instance = s;
        session.setMarksProvider(s::snapshotForSend);
        session.setMarksSent(s::afterSend);
        ClientTickEvents.END_CLIENT_TICK.register(s::tick);
        // These commands change the build, so they drop the marks before they run.
        for (String name : new String[]{"undo", "redo", "new"}) {
            // The existing handler is fetched before its name is re-registered, so the wrapper
            // calls through to it. A name with no handler is left unwrapped.
            SlashCommands.Handler inner = session.commands().handler(name);
            if (inner != null) {
                session.commands().register(name, (ctx, argv) -> {
                    s.dropMarks();
                    inner.run(ctx, argv);
                });
            }
        }
    }

    /** The installed sidebar, or {@code null} before {@link #install}. */
    public static @Nullable MapSidebar get() {
        return instance;
    }

    /**
     * The pane's width on a screen: half the screen, capped so an open pane
     * always leaves at least {@link #MIN_WORLD} of world view. {@code 0} when
     * that leaves less than {@link #MIN_WIDTH}.
     */
    public static int width(int screenW, int panelW) {
        // Example: screenW 800, panelW 300 gives min(380, 400) = 380. With screenW 400 and panelW
        // 250 it gives min(30, 200) = 30, which is below MIN_WIDTH, so the width is 0.
        int space = Math.min(screenW - panelW - MIN_WORLD, Math.round(screenW * 0.5f));
        return space >= MIN_WIDTH ? space : 0;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean on) {
        // One pane at a time: opening this shuts the materials pane.
        if (on && !open) {
            MaterialsSidebar m = MaterialsSidebar.get();
            if (m != null && m.isOpen()) m.setOpen(false);
        }
        this.open = on;
        // A drag in progress never survives the pane opening or closing.
        cancelDrag();
    }

    public void toggle() {
        setOpen(!open);
    }

    public View view() {
        return view;
    }

    public MapMarks marks() {
        return marks;
    }

    public int layer() {
        return lay;
    }

    public Status status() {
        if (active == null) return Status.NO_BUILD;
        Data d = data;
        // Data for another build, version or file counts as still loading.
        if (d == null || !d.matches(active)) return Status.LOADING;
        if (d.failed) return Status.FAILED;
        // Ready only when the image last drawn is the one the current key asks for. A stale image
        // shown during a change reads as loading.
        return lastImg != null && lastKey != null && lastKey.equals(imageKey())
                ? Status.READY : Status.LOADING;
    }

    public @Nullable SchematicCells cells() {
        Data d = data;
        return d == null ? null : d.cells;
    }

    // ── tick: bind the marks, load the active cells, drop what went stale ─

    void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Compared by identity, so leaving to no level also counts as a change.
        if (level != lastLevel) {
            lastLevel = level;
            // The marks name blocks of the old level: drop them.
            dropMarks();
            data = null;
            images.clear();
            lastImg = null;
        }
        GhostManager m = Ghosts.manager();
        Active a = null;
        if (level != null && m != null) {
            try {
                a = activeOf(m);
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("Architect: could not read the active build for the map", e);
            }
        }
        active = a;
        if (a == null) {
            data = null;
            bind(null);
            return;
        }
        // Closed with no marks there is nothing to show, so nothing is read.
        if (!open && marks.isEmpty()) {
            data = null;
            images.clear();
            lastImg = null;
            return;
        }
        Data d = data;
        // Any change of build, version or file re-reads the cells. Clearing requested lets the new
        // version's image be requested at once.
        if (d == null || !d.matches(a)) {
            d = load(a);
            data = d;
            images.clear();
            lastImg = null;
            requested = null;
        }
        SchematicCells c = d.cells;
        // A failed read leaves no extent, so the marks are unbound, which can clear them.
        if (c == null) {
            bind(null);
            return;
        }
        bind(new MapMarks.Scope(a.buildId(), a.version(), c.minX(), c.minY(), c.minZ(),
                c.sizeX(), c.sizeY(), c.sizeZ()));
        // An unset layer starts one above the bottom; an out-of-range one is clamped.
        if (lay < 0 || lay >= c.sizeY()) {
            // Example: sizeY 10 turns -1 into 1 and 12 into 9. With sizeY 1, -1 becomes 0.
            lay = Math.max(0, Math.min(lay < 0 ? 1 : lay, c.sizeY() - 1));
        }
        if (view == View.TOP && !d.topAllowed()) {
            view = View.LAYER;
        }
    }

    /** The active build and its live orientation, or null when there is none. */
    private static @Nullable Active activeOf(GhostManager m) {
        String id = m.buildId();
        Optional<GhostManager.Version> cur = m.currentVersion();
        // With no build id or no current version there is no active build, even with a live ghost.
        if (id == null || cur.isEmpty()) return null;
        GhostHandle live = m.liveGhost();
        // With no live ghost, both orientations are "none".
        return new Active(id, cur.get().number(), cur.get().file(), cur.get().name(),
                live == null ? "none" : ClientState.rotationName(live.rotation()),
                live == null ? "none" : ClientState.mirrorName(live.mirror()));
    }

    /** Reads the cells of a version; a failed read yields a record marked failed. */
    private Data load(Active a) {
        try {
            SchematicCells c = SchematicCells.open(a.file());
            // A null from open counts as a failed read, the same as a thrown error.
            return new Data(a, c, c == null);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Architect: could not read the build for the map", e);
            return new Data(a, null, true);
        }
    }

    /** {@link MapMarks#bind} plus a note when that cleared the marks. */
    private void bind(MapMarks.@Nullable Scope s) {
        if (marks.bind(s)) noticeCleared();
    }

    private void noticeCleared() {
        session.showSystemMessage(Tr.of("architect.map.marks_cleared"));
    }

    /** Drops every mark, with a note if there were any. The undo, redo and new
        commands do this before they run. */
    public void dropMarks() {
        cancelDrag();
        if (marks.clear()) noticeCleared();
    }

    // ── the send lifecycle: snapshot at commit, forget once sent ─

    /** The marks with the shown view for an outgoing request, or null with none.
        Ticks first so the marks are bound to the current build. */
    private @Nullable JsonObject snapshotForSend() {
        if (marks.isEmpty()) return null;
        // Ticking first can clear marks that were bound to an earlier build or version.
        tick(Minecraft.getInstance());
        return marks.toJson(view.wire);
    }

    /** A prompt carried the marks, so the next marking starts fresh. */
    private void afterSend() {
        cancelDrag(); // a drag in flight started before this commit
        marks.clear();
    }

    // ── the chips: one per pending mark ──

    public List<Captures.Chip> chips() {
        List<Captures.Chip> out = new ArrayList<>();
        MapMarks.Scope s = marks.scope();
        for (MapMark m : marks.marks()) {
            // The number is captured, not the list position, so a chip still removes its own mark
            // after others are removed.
            int n = m.n();
            out.add(new Captures.Chip(Tr.of("architect.map.chip", n, describe(m, s)),
                    () -> removeMark(n), Tr.of("architect.map.chip_name", n)));
        }
        return out;
    }

    /** The installed sidebar's chips, or none before {@link #install}. */
    public static List<Captures.Chip> pendingChips() {
        MapSidebar s = instance;
        return s == null ? List.of() : s.chips();
    }

    /** The block ranges of a mark as text. A mark spanning every layer of a
        build taller than one says so instead of listing the range, and a
        single value is never written as a range. */
    static String describe(MapMark m, MapMarks.@Nullable Scope s) {
        String xz = (m.minX() == m.maxX() ? "x" + m.minX() : "x" + m.minX() + ".." + m.maxX())
                + " " + (m.minZ() == m.maxZ() ? "z" + m.minZ() : "z" + m.minZ() + ".." + m.maxZ());
        // Example: a scope with minY 60 and sy 5. A mark over y 60..64 reads as all layers, and a
        // mark over y 62..62 reads "y 62". A build one layer tall never reads as all layers.
        boolean all = s != null && s.sy() > 1 && m.minY() == s.minY()
                && m.maxY() == s.minY() + s.sy() - 1;
        String y = all ? Tr.of("architect.map.chip_all").resolve()
                : m.minY() == m.maxY() ? "y " + m.minY() : "y " + m.minY() + ".." + m.maxY();
        return xz + " · " + y;
    }

    /** Removes one mark by number (from a badge or a chip). */
    public void removeMark(int n) {
        marks.remove(n);
    }

    // ── the controls the input routes in ───────────────────────────────────

    public void setView(View v) {
        Data d = data;
        // The top view is refused with no data or when the build is too large for it; the current
        // view stays.
        if (v == View.TOP && (d == null || !d.topAllowed())) return;
        view = v;
        cancelDrag();
    }

    public void stepLayer(int delta) {
        Data d = data;
        if (d == null || d.cells == null) {
            return;
        }
        // Stepping a layer switches to the layer view.
        view = View.LAYER;
        // Clamped to 0..sizeY-1, so stepping past either end stays there.
        lay = Math.max(0, Math.min(d.cells.sizeY() - 1, lay + delta));
        cancelDrag(); // the marks stay
    }

    /** The Clear button: forget every mark. */
    public void clearMarks() {
        marks.clear();
    }

    private void cancelDrag() {
        dragging = false;
    }

    public boolean dragging() {
        return dragging;
    }

    // ── input: clicks and drags, against the targets of the last render ─

    /** Whether a widget-local point lies within the pane's columns. */
    public boolean over(double x, double y) {
        return x >= sideX0 && x < sideX1;
    }

    public boolean mouseClicked(double x, double y) {
        if (!open || !over(x, y)) {
            return false;
        }
        // Badges sit on the map, so they are tested before the map. A click on a badge removes its
        // mark and starts no drag.
        for (Hit h : badges) {
            if (h.contains(x, y)) {
                h.action.run();
                return true;
            }
        }
        for (Hit h : buttons) {
            if (h.contains(x, y)) {
                h.action.run();
                return true;
            }
        }
        // mapShown and the map geometry come from the last render.
        if (mapShown && inMap(x, y)) {
            int[] b = blockAt(x, y);
            // Both corners start on the pressed block, so a click without movement marks a single
            // view block.
            dragBx0 = dragBx1 = b[0];
            dragBz0 = dragBz1 = b[1];
            dragging = true;
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double x, double y) {
        if (!dragging) {
            return false;
        }
        int[] b = blockAt(x, y);
        dragBx1 = b[0];
        dragBz1 = b[1];
        return true;
    }

    public boolean mouseReleased() {
        if (!dragging) {
            return false;
        }
        dragging = false;
        finishMark();
        return true;
    }

    /** Scrolling over the map flips layers (top→layer; cells required). */
    public boolean mouseScrolled(double x, double y, double scrollY) {
        // Only scrolling over a drawn map is taken; scrolling elsewhere in the pane falls through.
        if (!open || !over(x, y) || scrollY == 0.0 || !mapShown || !inMap(x, y)) {
            return false;
        }
        stepLayer(scrollY > 0 ? 1 : -1);
        return true;
    }

    private boolean inMap(double x, double y) {
        return x >= mapX && x < mapX + mapCols * mapScale
                && y >= mapY && y < mapY + mapRows * mapScale;
    }

    /** The view block under a widget-local point, clamped onto the map (a drag
        off the edge rides the border). */
    private int[] blockAt(double x, double y) {
        // Floor keeps points left of or above the map negative, and the clamp then pins them to
        // the first column or row.
        int bx = (int) Math.floor((x - mapX) / mapScale);
        int bz = (int) Math.floor((y - mapY) / mapScale);
        return new int[]{Math.max(0, Math.min(mapCols - 1, bx)),
                Math.max(0, Math.min(mapRows - 1, bz))};
    }

    /**
     * Ends a drag: the dragged region becomes a mark, spanning every layer in
     * the top view or only the shown layer in the layer view. With the marks
     * full, a note shows instead.
     */
    private void finishMark() {
        Data d = data;
        SchematicCells c = d == null ? null : d.cells;
        if (c == null || !mapShown) {
            return;
        }
        // A full set of marks takes no new one; the note replaces the hint for NOTE_MS.
        if (marks.full()) {
            note = Tr.of("architect.map.max_marks").resolve();
            noteUntil = Util.getMillis() + NOTE_MS;
            return;
        }
        MapFrame f = frame(c);
        // mapStep turns view blocks, sampled at the image step, back into build-local block ranges
        // under the live orientation.
        int[] l = f.blocksToLocal(mapStep, dragBx0, dragBz0, dragBx1, dragBz1);
        int y0, y1;
        if (view == View.LAYER) {
            // lay is an index from the bottom; marks hold absolute y.
            int y = c.minY() + lay;
            y0 = y1 = y;
        } else {
            y0 = c.minY();
            y1 = c.minY() + c.sizeY() - 1;
        }
        // The mark keeps exactly what was dragged.
        marks.add(l[0], y0, l[1], l[2], y1, l[3]);
    }

    // ── geometry shared by the columns image, the drag and the crosshair ──

    /** The orientation-aware frame of the active version. */
    private MapFrame frame(SchematicCells c) {
        Active a = active;
        return new MapFrame(c.minX(), c.minZ(), c.sizeX(), c.sizeZ(),
                a == null ? "none" : a.rotation(), a == null ? "none" : a.mirror());
    }

    private @Nullable ImgKey imageKey() {
        Active a = active;
        Data d = data;
        if (a == null || d == null || d.cells == null || !d.matches(a)
                || mapAvailW <= 0 || mapAvailH <= 0) {
            return null;
        }
        MapFrame f = frame(d.cells);
        MapScale s = MapScale.fit(mapAvailW, mapAvailH, f.cols(), f.rows());
        return new ImgKey(a.buildId(), a.version(), view,
                view == View.LAYER ? lay : -1,
                MapFrame.quarterTurns(a.rotation()),
                MapFrame.mirrorId(a.mirror()),
                s.step());
    }

    // ── geometry exposed to the panel ────────────────

    /** Widget-local {@code {x0, y0, x1, y1}} rects of the pane's buttons by id,
        as last drawn. */
    public Map<String, int[]> buttonRects() {
        // A copy, so callers cannot change the rects that render keeps.
        return Map.copyOf(named);
    }

    /** {@code {x, y, scale, cols, rows, step}} while a map is drawn; {@code null}
        otherwise. {@code step} is the block step the columns image was built at. */
    public int @Nullable [] mapGeometry() {
        return mapShown ? new int[]{mapX, mapY, mapScale, mapCols, mapRows, mapStep} : null;
    }

    /** Widget-local centre of a view block on the drawn map. */
    public double[] cellCenter(int bx, int bz) {
        return new double[]{mapX + (bx + 0.5) * mapScale, mapY + (bz + 0.5) * mapScale};
    }

    // ── render ────────────────────────────────────────────────────────────

    private void button(GuiGraphicsExtractor g, Font font, ChatFonts fonts, String id,
                        int x0, int y0, int x1, int y1, @Nullable String label,
                        boolean on, boolean enabled,
                        double mx, double my, Runnable action) {
        boolean hover = enabled && mx >= x0 && mx < x1 && my >= y0 && my < y1;
        // A disabled button uses the same fill as MAP_BG.
        g.fill(x0, y0, x1, y1, !enabled ? 0xFF0F1114
                : on ? 0xFFA8501F : hover ? 0xFF353B43 : 0xFF2A2F36);
        if (label != null) {
            int small = fonts.size().small();
            int w = Math.round(fonts.width(label, Face.SEMIBOLD, small));
            MaterialsSidebar.text(g, font, fonts, label, Face.SEMIBOLD, small,
                    enabled ? 0xFFFFFFFF : 0xFF6F767E,
                    x0 + (x1 - x0 - w) / 2,
                    y0 + (y1 - y0 - fonts.lineHeight(small)) / 2);
        }
        // Disabled buttons still report a rect but never become click targets.
        named.put(id, new int[]{x0, y0, x1, y1});
        if (enabled) buttons.add(new Hit(x0, y0, x1, y1, action));
    }

    /** A small solid up/down chevron. */
    private static void arrow(GuiGraphicsExtractor g, int cx, int cy, boolean up, int color) {
        for (int i = 0; i < 3; i++) {
            // Example: pointing up, the rows are 1, 3 and 5 pixels wide from the top, so the tip
            // is on top.
            int w = up ? i : 2 - i;
            g.fill(cx - w, cy - 1 + i, cx + w + 1, cy + i, color);
        }
    }

    /**
     * Draws the pane. {@code mouseX/mouseY} are widget-local. Also rebuilds the
     * click targets and (when a map is drawn) the geometry the crosshair and
     * marks are read against.
     */
    public void render(GuiGraphicsExtractor g, Font font, ChatFonts fonts,
                       int x0, int x1, int top, int bottom,
                       double mouseX, double mouseY) {
        sideX0 = x0;
        sideX1 = x1;
        buttons.clear();
        badges.clear();
        named.clear();
        // mapStep was set by the previous frame, so the ratio is shown only if that frame drew a
        // map.
        boolean shownBefore = mapShown;
        mapShown = false;

        final int small = fonts.size().small();
        final int body = fonts.size().body();
        final int lh = fonts.lineHeight(small);
        final int gap = 3;

        // Shell: the panel surface, the title band, an accent rule up top and a
        // divider on the right.
        g.fill(x0, top, x1, bottom, ChatTheme.PANEL_BG);
        g.fill(x0, top, x1, top + HEADER_H, ChatTheme.HEADER_BG);
        g.fill(x0, top, x1, top + 2, 0xFF5FAE3E);
        g.fill(x1 - 1, top, x1, bottom, 0xFF4A515A);

        int innerX = x0 + PAD;
        int innerW = x1 - x0 - 2 * PAD;
        MaterialsSidebar.text(g, font, fonts,
                MaterialsSidebar.fit(fonts, Tr.of("architect.map.title").resolve(),
                        innerW, Face.SEMIBOLD, body),
                Face.SEMIBOLD, body, 0xFFFFFFFF,
                innerX, top + (HEADER_H - fonts.lineHeight(body)) / 2);

        Active a = active;
        Data d = data;
        SchematicCells c = d == null ? null : d.cells;
        int y = top + HEADER_H + 3;

        if (a == null) {
            paragraph(g, font, fonts, Tr.of("architect.map.no_build").resolve(),
                    innerX, y, innerW, 0xFFA9B0B8);
            return;
        }

        // The context line: name and version, with the map's reduction factor on
        // the right while the map is drawn at a step above one.
        String ratio = mapStep > 1 && shownBefore ? "1:" + mapStep : "";
        int ratioW = ratio.isEmpty() ? 0 : Math.round(fonts.width(ratio, Face.SEMIBOLD, small)) + 3;
        String name = a.name() + " v" + a.version();
        MaterialsSidebar.text(g, font, fonts,
                MaterialsSidebar.fit(fonts, name, innerW - ratioW, Face.REGULAR, small),
                Face.REGULAR, small, 0xFFA9B0B8, innerX, y);
        if (!ratio.isEmpty()) {
            MaterialsSidebar.text(g, font, fonts, ratio, Face.SEMIBOLD, small,
                    0xFFF2C744, innerX + innerW - ratioW + 3, y);
        }
        y += lh + 2;

        // The view buttons.
        boolean topOk = d != null && d.topAllowed();
        int half = innerW / 2;
        button(g, font, fonts, "top", innerX, y, innerX + half - 1, y + BTN_H,
                Tr.of("architect.map.view_top").resolve(), view == View.TOP, topOk,
                mouseX, mouseY, () -> setView(View.TOP));
        button(g, font, fonts, "layer", innerX + half, y, innerX + innerW, y + BTN_H,
                Tr.of("architect.map.view_layer").resolve(), view == View.LAYER, c != null,
                mouseX, mouseY, () -> setView(View.LAYER));
        int rowsY = y + BTN_H + 3;

        // Bottom block, bottom-up: the hint line, the layer row above it.
        boolean haveMarks = !marks.isEmpty();
        // An unexpired note takes the hint line. Otherwise the default hint shows only while there
        // are no marks.
        String hint = note != null && Util.getMillis() < noteUntil ? note
                : haveMarks ? null : Tr.of("architect.map.hint").resolve();
        boolean hintShown = hint != null;
        // The hint is laid out by the markdown engine.
        int hintH = 0;
        Laid hintLaid = null;
        if (hintShown) {
            hintLaid = new Laid();
            hintH = MarkdownRenderer.text(hintLaid,
                    List.of(new Run(hint, Face.REGULAR, small, 0xFFA9B0B8)),
                    0, 0, innerW, small, fonts);
        }

        int bottomY = bottom - PAD; // the clear button's bottom edge
        int clearY = bottomY - BTN_H;
        // Example: bottom 300, PAD 5, BTN_H 13, gap 3, hintH 10. With marks the clear button spans
        // 282..295, the hint 270..280 and the layer row starts at 254. With no marks the hint
        // starts at 285 and the layer row at 269.
        int layerRowY = (haveMarks ? clearY - gap : bottom - PAD - hintH - gap) - BTN_H;
        if (hintShown && haveMarks) layerRowY -= hintH + 2;
        int hintY = haveMarks ? layerRowY + BTN_H + gap : bottom - PAD - hintH;
        if (hintShown) {
            OpPainter.paint(g, font, fonts, hintLaid, innerX, hintY,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);
        }
        if (haveMarks) {
            button(g, font, fonts, "clear", innerX, clearY, innerX + innerW, clearY + BTN_H,
                    Tr.of("architect.map.clear").resolve(), false, true,
                    mouseX, mouseY, this::clearMarks);
        }

        // The layer flipper row: up, down, the read-out.
        int bw = 15;
        boolean can = c != null;
        button(g, font, fonts, "up", innerX, layerRowY, innerX + bw, layerRowY + BTN_H,
                null, false, can, mouseX, mouseY, () -> stepLayer(1));
        // The up chevron is drawn one pixel lower so both chevrons look centred in their buttons.
        arrow(g, innerX + bw / 2, layerRowY + 6 + 1, true,
                can ? 0xFFFFFFFF : 0xFF6F767E);
        button(g, font, fonts, "down", innerX + bw + 2, layerRowY, innerX + 2 * bw + 2,
                layerRowY + BTN_H, null, false, can, mouseX, mouseY, () -> stepLayer(-1));
        arrow(g, innerX + bw + 2 + bw / 2, layerRowY + 6, false,
                can ? 0xFFFFFFFF : 0xFF6F767E);
        if (c != null) {
            // Shown 1-based: layer index 0 reads as layer 1.
            String lab = Tr.of("architect.map.layer", lay + 1, c.sizeY()).resolve();
            int lx = innerX + 2 * bw + 6;
            MaterialsSidebar.text(g, font, fonts,
                    MaterialsSidebar.fit(fonts, lab, innerX + innerW - lx,
                            Face.REGULAR, small),
                    Face.REGULAR, small,
                    view == View.LAYER ? 0xFFFFFFFF : 0xFFA9B0B8,
                    lx, layerRowY + (BTN_H - lh) / 2);
        }

        // The map area: inset from the pane edges, between the view buttons and
        // the layer row.
        int areaX0 = x0 + MAP_INSET;
        int areaX1 = x1 - MAP_INSET;
        int areaY0 = rowsY;
        int areaY1 = layerRowY - gap;
        mapAvailW = areaX1 - areaX0;
        mapAvailH = areaY1 - areaY0;
        if (a == null || d == null || c == null || mapAvailW <= 0 || mapAvailH <= 0) {
            // No map to draw: say why.
            if (d != null && d.failed) {
                paragraph(g, font, fonts, Tr.of("architect.map.read_failed").resolve(),
                        areaX0, areaY0, mapAvailW, 0xFFFF6B5E);
            } else {
                paragraph(g, font, fonts, Tr.of("architect.map.reading").resolve(),
                        areaX0, areaY0, Math.max(10, mapAvailW), 0xFFA9B0B8);
            }
            return;
        }

        // The columns image: the cached one, or a request for it. While it
        // computes, the last image stays up if only the view or layer differs.
        ImgKey key = imageKey();
        // A hit counts as a use and keeps this image from being evicted.
        Img img = key == null ? null : images.get(key);
        if (img != null) {
            lastKey = key;
            lastImg = img;
        } else if (key != null && !d.failed) {
            request(key, d, a);
            Img stale = lastImg;
            ImgKey sk = lastKey;
            // Same build, version, step and orientation give the same cols and rows, so the old
            // image fits the frame while the new view or layer computes.
            if (stale != null && sk != null && sk.buildId().equals(key.buildId())
                    && sk.version() == key.version() && sk.step() == key.step()
                    && sk.turns() == key.turns() && sk.mirror() == key.mirror()) {
                img = stale;
            }
        }
        if (img == null) {
            paragraph(g, font, fonts, Tr.of(d.failed ? "architect.map.read_failed"
                            : "architect.map.reading").resolve(),
                    areaX0, areaY0, mapAvailW, d.failed ? 0xFFFF6B5E : 0xFFA9B0B8);
            return;
        }

        MapFrame f = frame(c);
        MapScale s = MapScale.fit(mapAvailW, mapAvailH, f.cols(), f.rows());
        mapScale = s.scale();
        mapStep = s.step();
        // The columns and rows come from the image, not the frame, so a stale image is laid out at
        // its own size.
        mapCols = img.cols();
        mapRows = img.rows();
        // Centred in the area; leftover pixels split evenly, with any odd pixel on the far side.
        mapX = areaX0 + (mapAvailW - mapCols * mapScale) / 2;
        mapY = areaY0 + (mapAvailH - mapRows * mapScale) / 2;
        mapShown = true;

        // A one-pixel border is drawn under the map, then the map background inside it.
        g.fill(mapX - 1, mapY - 1, mapX + mapCols * mapScale + 1,
                mapY + mapRows * mapScale + 1, 0xFF4A515A);
        g.fill(mapX, mapY, mapX + mapCols * mapScale, mapY + mapRows * mapScale, MAP_BG);
        int[] runs = img.runs();
        // Runs come in fours: row, first column, column past the end, and ARGB colour. Example:
        // {2, 0, 5, c} fills columns 0..4 of row 2.
        for (int i = 0; i < runs.length; i += 4) {
            int rz = runs[i];
            g.fill(mapX + runs[i + 1] * mapScale, mapY + rz * mapScale,
                    mapX + runs[i + 2] * mapScale, mapY + (rz + 1) * mapScale, runs[i + 3]);
        }
        drawMarks(g, font, fonts, f, c);
        if (mapShown && inMap(mouseX, mouseY)) {
            Cursors.crosshair(g);
        }
    }

    /** The mark rectangles, the drag's live region, and the numbered badges; in
        the layer view, only the marks that include the shown layer. */
    private void drawMarks(GuiGraphicsExtractor g, Font font, ChatFonts fonts,
                           MapFrame f, SchematicCells c) {
        int small = fonts.size().small();
        // The clip includes the border pixel, so mark outlines at the edge stay visible.
        g.enableScissor(mapX - 1, mapY - 1, mapX + mapCols * mapScale + 1,
                mapY + mapRows * mapScale + 1);
        for (MapMark m : marks.marks()) {
            // Compared in absolute y: lay plus the build's minY.
            if (view == View.LAYER
                    && (lay + c.minY() < m.minY() || lay + c.minY() > m.maxY())) {
                continue;
            }
            int[] r = f.localToRect(m.minX(), m.minZ(), m.maxX(), m.maxZ());
            // Build-local block rects become view blocks by dividing by the step. Example: at step
            // 4, x 8..15 becomes 2..3.
            rect(g, m.n(), r[0] / mapStep, r[1] / mapStep, r[2] / mapStep, r[3] / mapStep,
                    false, font, fonts, small);
        }
        if (dragging) {
            // The preview takes the number the mark will get; 0 (none free) is drawn as 1.
            int n = marks.nextFree();
            rect(g, n == 0 ? 1 : n,
                    Math.min(dragBx0, dragBx1), Math.min(dragBz0, dragBz1),
                    Math.max(dragBx0, dragBx1), Math.max(dragBz0, dragBz1),
                    true, font, fonts, small);
        }
        g.disableScissor();
    }

    /** One rectangle mark in view-block coordinates (inclusive). {@code preview}
        draws the in-drag state: same colour, not clickable. */
    private void rect(GuiGraphicsExtractor g, int n, int bx0, int bz0, int bx1, int bz1,
                      boolean preview, Font font, ChatFonts fonts, int small) {
        // The colour cycles through the four entries: marks 1 and 5 share a colour.
        int color = MARK_COLORS[(n - 1) & 3];
        int px0 = mapX + bx0 * mapScale, py0 = mapY + bz0 * mapScale;
        int px1 = mapX + (bx1 + 1) * mapScale, py1 = mapY + (bz1 + 1) * mapScale;
        // The preview fill is a little more opaque than a placed mark's.
        g.fill(px0, py0, px1, py1, (color & 0xFFFFFF) | (preview ? 0x60000000 : 0x50000000));
        g.fill(px0, py0, px1, py0 + 1, color);
        g.fill(px0, py1 - 1, px1, py1, color);
        g.fill(px0, py0, px0 + 1, py1, color);
        g.fill(px1 - 1, py0, px1, py1, color);

        int bw = 9;
        // The badge sits just above the mark when that stays on the map, otherwise inside its top
        // edge.
        int by = py0 - bw >= mapY ? py0 - bw : py0;
        // Kept from sticking out past the map's right edge.
        int bx = Math.min(px0, mapX + mapCols * mapScale - bw);
        g.fill(bx, by, bx + bw, by + bw, color);
        String s = Integer.toString(n);
        MaterialsSidebar.text(g, font, fonts, s, Face.SEMIBOLD, small, 0xFF101010,
                bx + (bw - Math.round(fonts.width(s, Face.SEMIBOLD, small))) / 2,
                by + (bw - fonts.lineHeight(small)) / 2);
        // Only placed marks get a clickable badge.
        if (!preview) badges.add(new Hit(bx, by, bx + bw, by + bw, () -> removeMark(n)));
    }

    /** A paragraph of small italic text. */
    private void paragraph(GuiGraphicsExtractor g, Font font, ChatFonts fonts, String text,
                           int x, int y, int w, int color) {
        dk.solmevia.ui.render.Laid l = new dk.solmevia.ui.render.Laid();
        MarkdownRenderer.text(l, List.of(new dk.solmevia.ui.render.Run(text, Face.ITALIC,
                        fonts.size().small(), color)),
                0, 0, Math.max(10, w), fonts.size().small(), fonts);
        OpPainter.paint(g, font, fonts, l, x, y, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * One off-thread map computation: pick the block columns, map them to the
     * frame rect, reduce to runs. The result is stored on the client thread.
     */
    private void request(ImgKey key, Data d, Active a) {
        // A key already pending is not queued twice. Data without cells has nothing to draw.
        if (key.equals(requested) || d.cells == null) {
            return;
        }
        requested = key;
        wanted = key;
        SchematicCells cells = d.cells;
        MapFrame f = frame(cells);
        worker.execute(() -> {
            // Tasks run in order on one thread, so a queued task whose key is no longer wanted
            // ends at once.
            if (!key.equals(wanted)) return; // superseded before starting
            try {
                int[] columns;
                if (key.view() == View.TOP) {
                    // Computed once per Data and reused by every step and orientation.
                    if (d.top == null) d.top = MapSlice.top(cells);
                    columns = d.top;
                } else {
                    // MAP_BG is passed as the fill where a layer has no sample.
                    columns = MapSlice.layer(cells, key.layer(), MAP_BG);
                }
                // Sample at the image's block step.
                int[] img = MapSlice.image(f, cells.minX(), cells.minZ(),
                        cells.sizeX(), cells.sizeZ(), columns, key.step());
                // Rounds up, so a partial step still gets a column. Example: 100 columns at step 3
                // give 34.
                int cols = (f.cols() + key.step() - 1) / key.step();
                int rows = (f.rows() + key.step() - 1) / key.step();
                Img done = new Img(MapSlice.runs(img, cols, rows), cols, rows, key.step());
                // The image map and requested are touched only on the client thread, so the result
                // is handed back there.
                Minecraft.getInstance().execute(() -> {
                    images.put(key, done);
                    // Clearing only a matching key lets a later request for the same key queue
                    // again, for example after eviction, without disturbing a newer request.
                    if (key.equals(requested)) requested = null;
                });
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("Architect: could not draw the build map", e);
                Minecraft.getInstance().execute(() -> {
                    if (key.equals(requested)) requested = null;
                    // The failure is kept on this Data, so status reports FAILED until a new
                    // version is read.
                    d.failed = true;
                });
            }
        });
    }

    /** One daemon thread computes the map images. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "architect-map");
        t.setDaemon(true);
        return t;
    });
}
