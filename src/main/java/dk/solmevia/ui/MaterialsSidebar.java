/*
 * Draws a side panel that lists the materials a build needs, how many of each the player carries,
 * and how many are still to place. `install` creates one instance and hooks it into the session:
 * the session pushes each materials table into `onInfo`, and `/materials` opens the panel before
 * running the handler already registered under that name. Each `render` first calls `refresh`,
 * which runs at most every 500 ms. It asks for a new table when the ghost's id or version changes,
 * and at most every 5 seconds starts an asynchronous count of built blocks, which is applied on
 * the client thread. `rows` joins the table with cached carried counts, and with the built counts
 * only when their versions agree.
 */
package dk.solmevia.ui;

import dk.solmevia.ArchitectSession;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.compat.gui.Gfx;
import dk.solmevia.config.ArchitectConfig;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.ghost.progress.BuiltProgress;
import dk.solmevia.ghost.progress.ProgressReader;
import dk.solmevia.i18n.Tr;
import dk.solmevia.map.MapSidebar;
import dk.solmevia.materials.MaterialsTable;
import dk.solmevia.materials.MinecraftItems;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.telemetry.ErrorReporter;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.render.ChatTheme;
import dk.solmevia.ui.render.Face;
import dk.solmevia.ui.render.Laid;
import dk.solmevia.ui.render.MarkdownRenderer;
import dk.solmevia.ui.render.OpPainter;
import dk.solmevia.ui.render.Run;
import dk.solmevia.ui.render.ScrollArea;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MaterialsSidebar {
    private static final Logger LOG = LoggerFactory.getLogger("architect");

    /** The sidebar's share of the screen width. */
    static final float FRACTION = 0.24F;
    /** The narrowest the sidebar gets. */
    static final int MIN_WIDTH = 96;
    /** The world must stay at least this wide, or the panel has taken too much of it. */
    static final int MIN_WORLD = 120;

    private static final int PAD = 5;
    private static final int ICON = 12;
    /**
     * Used twice: as the throttle for `refresh` and as the safety timer after which the carried
     * counts are re-taken even if the inventory counter did not move.
     */
    private static final long REFRESH_MS = 500L;
    /** How often to re-measure what is built. */
    private static final long MEASURE_EVERY_MS = 5_000L;

    private static final int BG = ChatTheme.PANEL_BG;
    private static final int HEADER_BG = ChatTheme.HEADER_BG;
    /**
     * Green for rows whose remaining count is 0 or whose carried count is enough; `MISSING` marks
     * a carried count that falls short.
     */
    private static final int OK = 0xFF5FAE3E;
    private static final int MISSING = 0xFFFF6B5E;

    /**
     * Set by `install`; a second `install` replaces the earlier instance.
     */
    private static @Nullable MaterialsSidebar instance;

    private final ArchitectSession session;
    private final ArchitectConfig config;
    private final Path configFile;

    /**
     * The latest table from the session, set by `onInfo`; null until the first one arrives, and
     * `render` shows a loading or offline message until then.
     */
    private ServerMessage.@Nullable MaterialsInfo info;
    /**
     * Built counts keyed by item id, so they line up with the table's rows; null when nothing is
     * measured or no ghost is shown.
     */
    private @Nullable Map<String, Long> built;
    /**
     * Version of the measured build, compared against the table's version in `builtFor`; -1 when
     * the last measurement returned no counts.
     */
    private int builtVersion = -1;
    /**
     * Non-null while a measurement is running, so `refresh` never starts a second one alongside
     * it.
     */
    private @Nullable CompletableFuture<?> measuring;
    private long lastMeasure;
    private long lastRefresh;
    /**
     * The ghost key the table was last requested for; null forces the next `refresh` to request
     * again.
     */
    private @Nullable String requestedFor;
    /**
     * Set when `/materials` opened the panel but the screen has no room for it, so the next table
     * is printed through the session instead.
     */
    private boolean printNext;

    private final ScrollArea scroll = new ScrollArea();
    /**
     * Per-id icon cache; ids that do not resolve are stored as `EMPTY`, so the registry lookup
     * runs once per id.
     */
    private final Map<String, ItemStack> icons = new HashMap<>();
    private Map<String, Long> carried = Map.of();
    private @Nullable Player carriedOf;
    private int carriedChanges;
    private long carriedAt;

    private MaterialsSidebar(ArchitectSession session, ArchitectConfig config, Path configFile) {
        this.session = session;
        this.config = config;
        this.configFile = configFile;
    }

    /** Wires the sidebar and makes `/materials` open it and fetch the table. */
    public static void install(
        ArchitectSession session, ArchitectConfig config, Path configFile) {
        // `install` keeps the only reference `get` hands out, and `onInfo` becomes the session's
        // materials sink.
        MaterialsSidebar s = new MaterialsSidebar(session, config, configFile);
        instance = s;
        session.setMaterialsSink(s::onInfo);
        SlashCommands commands = session.commands();
        // The handler registered under "materials" before this call is captured here, so the new
        // command can open the panel and still run it.
        SlashCommands.Handler request = commands.handler("materials");
        commands.register("materials", (ctx, args) -> {
            s.setOpen(true);
            var mc = net.minecraft.client.Minecraft.getInstance();
            int w = mc.getWindow().getGuiScaledWidth();
            // A width of 0 means the sidebar cannot fit. Example: screen 400, panel 200 gives w =
            // max(96, 96) = 96, and 400 − 200 − 96 = 104 < 120, so the table is printed on arrival
            // instead.
            if (width(w, ArchitectScreen.panelWidth(w)) == 0) {
                s.printNext = true;
            } else {
                ctx.showSystemMessage(Tr.of("architect.materials.panel_opened"));
            }
            // Marks the request as already made for this ghost when it is sent now, so the next
            // refresh does not send a second one.
            if (request != null) {
                // When offline, `requestedFor` stays as `setOpen` left it (null), so `refresh`
                // sends the request once the session connects.
                if (s.session.isConnected()) s.requestedFor = s.ghostKey();
                request.run(ctx, args);
            }
        });
    }

    public static @Nullable MaterialsSidebar get() { return instance; }

    /**
     * The width the sidebar would take, or 0 when there is no room for it: next to the panel,
     * the world must keep {@link #MIN_WORLD} visible.
     */
    public static int width(int screenW, int panelW) {
        // Example: screen 854 gives round(204.96) = 205; with a 300 panel, 854 − 300 − 205 = 349 ≥
        // 120, so the sidebar is 205 wide.
        int w = Math.max(MIN_WIDTH, Math.round(screenW * FRACTION));
        return screenW - panelW - w >= MIN_WORLD ? w : 0;
    }

    public boolean isOpen() { return config.materialsPanel; }

    /** Opening closes the map sidebar. */
    public void setOpen(boolean open) {
        // The config is written only when the flag actually changes.
        if (config.materialsPanel != open) {
            config.materialsPanel = open;
            config.save(configFile);
        }
        if (open) {
            MapSidebar map = MapSidebar.get();
            if (map != null && map.isOpen()) map.setOpen(false);
            // Clearing both makes the next `refresh` request a fresh table and start a new
            // measurement right away, rather than waiting up to 5 seconds.
            requestedFor = null;
            lastMeasure = 0L;
        }
    }

    public void toggle() { setOpen(!isOpen()); }

    public ServerMessage.@Nullable MaterialsInfo info() { return info; }

    private void onInfo(ServerMessage.MaterialsInfo mi) {
        this.info = mi;
        // `printNext` is consumed by the first table that arrives after it was set.
        if (printNext) {
            printNext = false;
            session.showMaterials(mi);
        }
    }

    /** What the table is a table OF: the ghost's id and version. */
    private @Nullable String ghostKey() {
        GhostManager g = Ghosts.manager();
        // With no manager the key is "", which still differs from a null `requestedFor`, so one
        // request goes out. Otherwise the key is id and version number, e.g. "abc:3", or "abc:0"
        // when there is no current version.
        if (g == null) return "";
        try {
            return g.buildId() + ":" + g.currentVersion().map(v -> v.number()).orElse(0);
        } catch (RuntimeException e) {
            ErrorReporter.reportError("screen", e);
            return "";
        }
    }

    private void refresh(Minecraft mc) {
        long now = Util.getMillis();
        // `render` calls this every frame; the 500 ms gate keeps requests and measurements off the
        // per-frame path.
        if (now - lastRefresh < REFRESH_MS) return;
        lastRefresh = now;

        String key = ghostKey();
        // A request is sent once per distinct ghost key while connected; `Objects.equals` also
        // covers a null `requestedFor`.
        if (session.isConnected() && !Objects.equals(key, requestedFor)) {
            requestedFor = key;
            session.requestMaterials();
        }

        // The request check above still runs while a measurement is in flight; only measuring is
        // skipped, either while one runs or within 5 seconds of the last start.
        if (measuring != null || now - lastMeasure <= MEASURE_EVERY_MS) return;
        lastMeasure = now;
        // With no ghost on screen the old counts are dropped, so rows show no "left" numbers.
        if (!ProgressReader.ghostShown()) {
            built = null;
            return;
        }
        try {
            // The callback runs with `mc` as its executor, which puts it on the client thread;
            // `built` and `builtVersion` are therefore written on the same thread that `render`
            // reads them from.
            measuring = ProgressReader.builtPerBlock(mc).whenCompleteAsync((counts, err) -> {
                measuring = null;
                // On failure the previous `built` is kept, and `measuring` is cleared so another
                // attempt starts after the interval.
                if (err != null) {
                    LOG.debug("Architect: materials sidebar could not measure the built progress",
                        err);
                    return;
                }
                builtVersion = counts == null ? -1 : counts.version();
                built = counts == null ? null : toItems(counts);
            }, mc);
        } catch (RuntimeException e) {
            // Covers a synchronous throw from starting the measurement, as opposed to a failed
            // future.
            measuring = null;
            built = null;
        }
    }

    /** Block counts to the item ids the table is keyed by, so blocks match. */
    private static Map<String, Long> toItems(BuiltProgress.BlockCounts counts) {
        // Block ids that do not parse, are not registered, or have no item form are skipped.
        // Blocks that map to the same item are summed; for example, counts of 3 and 4 become 7.
        Map<String, Long> out = new HashMap<>();
        for (Map.Entry<String, Integer> e : counts.built().entrySet()) {
            Identifier id = Identifier.tryParse(e.getKey());
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) continue;
            var item = BuiltInRegistries.BLOCK.getValue(id).asItem();
            if (item == Items.AIR) continue;
            out.merge(BuiltInRegistries.ITEM.getKey(item).toString(), (long) e.getValue(), Long::sum);
        }
        return out;
    }

    private ItemStack icon(String itemId) {
        return icons.computeIfAbsent(itemId, id -> {
            Identifier key = Identifier.tryParse(id);
            return key != null && BuiltInRegistries.ITEM.containsKey(key)
                ? new ItemStack(BuiltInRegistries.ITEM.getValue(key))
                : ItemStack.EMPTY;
        });
    }

    public List<MaterialsTable.Row> rows(Minecraft mc) {
        ServerMessage.MaterialsInfo mi = info;
        if (mi == null) return List.of();
        // Returns an empty list until a table exists; the built counts passed in are null whenever
        // `builtFor` rejects them.
        return MaterialsTable.rows(mi, MinecraftItems::lookup, carried(mc.player), builtFor(mi));
    }

    /**
     * The built counts, used only when the table has no version or its version matches the one
     * measured. Otherwise null, so no stale "left" numbers show.
     */
    private @Nullable Map<String, Long> builtFor(ServerMessage.@Nullable MaterialsInfo mi) {
        // Example: table version 4 with measured version 3 gives null. A table without a version
        // accepts whatever was measured.
        return built != null && mi != null
            && (mi.version() == null || mi.version() == builtVersion) ? built : null;
    }

    /**
     * Counting the carried items walks the whole inventory, so the count is cached. It watches
     * the inventory's change counter and is re-taken only when the inventory really changed
     * (or on the slow safety timer).
     */
    private Map<String, Long> carried(@Nullable Player player) {
        // Resetting `carriedOf` makes the next non-null player always trigger a fresh count.
        if (player == null) {
            carriedOf = null;
            return carried = Map.of();
        }
        long now = Util.getMillis();
        int changes = player.getInventory().getTimesChanged();
        // The count is re-taken for a different player object, a changed inventory counter, or
        // after 500 ms.
        if (player != carriedOf || changes != carriedChanges
            || now - carriedAt >= REFRESH_MS) {
            carried = MinecraftItems.carried(player);
            carriedOf = player;
            carriedChanges = changes;
            carriedAt = now;
        }
        return carried;
    }

    public void render(GuiGraphicsExtractor g, Font font, ChatFonts fonts,
        int x0, int x1, int top, int bottom) {
        Minecraft mc = Minecraft.getInstance();
        refresh(mc);
        int small = fonts.size().small();
        int body = fonts.size().body();
        int headerH = 18;

        g.fill(x0, top, x1, bottom, BG);
        g.fill(x0, top, x1, top + headerH, HEADER_BG);
        // A 2-pixel green strip runs along the top edge of the header, and the next fill draws a
        // 1-pixel border down the right side.
        g.fill(x0, top, x1, top + 2, 0xFF5FAE3E);
        g.fill(x1 - 1, top, x1, bottom, 0xFF4A515A);

        int innerX = x0 + PAD;
        int innerW = (x1 - x0) - 2 * PAD;
        String title = Tr.of("architect.materials.panel.title").resolve();
        // The title is centred vertically in the 18-pixel header and cut with an ellipsis to the
        // inner width.
        text(g, font, fonts, fit(fonts, title, innerW, Face.SEMIBOLD, body),
            Face.SEMIBOLD, body, 0xFFFFFFFF, innerX, top + (headerH - fonts.lineHeight(body)) / 2);

        ServerMessage.MaterialsInfo mi = info;
        int y = top + headerH + 3;
        // Offline takes precedence over loading, and loading over an empty table.
        if (mi == null || mi.items().isEmpty()) {
            String msg;
            if (!session.isConnected()) msg = Tr.of("architect.materials.panel.offline").resolve();
            else if (mi == null) msg = Tr.of("architect.materials.panel.loading").resolve();
            else msg = Tr.of("architect.materials.none").resolve();
            Laid l = new Laid();
            MarkdownRenderer.text(l, List.of(new Run(msg, Face.ITALIC, small, 0xFFA9B0B8)),
                0, 0, innerW, small, fonts);
            OpPainter.paint(g, font, fonts, l, innerX, y, top, bottom);
            return;
        }

        // When `buildName` is null the name is ""; otherwise the version is appended, so "House"
        // with version 2 reads "House v2".
        String name = mi.buildName() == null ? "" : mi.buildName()
            + (mi.version() == null ? "" : " v" + mi.version());
        if (!name.isEmpty()) {
            text(g, font, fonts, fit(fonts, name, innerW, Face.REGULAR, small),
                Face.REGULAR, small, 0xFFA9B0B8, innerX, y);
            y += fonts.lineHeight(small) + 2;
        }

        List<MaterialsTable.Row> rows = rows(mc);
        // Each row has two lines: the first is as tall as the icon or the text, whichever is
        // larger; then a text line and 4 pixels of gap. With a line height of 9: 12 + 9 + 4 = 25.
        int rowH = Math.max(ICON, fonts.lineHeight(small)) + fonts.lineHeight(small) + 4;
        int listTop = y;
        int total = rows.size() * rowH;
        int visible = bottom - listTop;
        scroll.resize(total, visible);
        ScrollArea.Bar bar = scroll.bar(listTop);
        // When a scrollbar is shown, rows give up 4 pixels so their right column stays clear of
        // the bar drawn at x1−4 to x1−2.
        int rowW = innerW - (bar == null ? 0 : 4);
        // The scissor clips rows that are partly scrolled out; the check below skips rows that are
        // entirely outside.
        g.enableScissor(x0, listTop, x1, bottom);
        int ry = listTop - (int) scroll.offset();
        for (MaterialsTable.Row r : rows) {
            if (ry + rowH > listTop && ry < bottom) {
                drawRow(g, font, fonts, r, innerX, rowW, ry, Math.max(ICON, fonts.lineHeight(small)),
                    small);
            }
            ry += rowH;
        }
        g.disableScissor();
        if (bar != null) {
            g.fill(x1 - 4, bar.trackTop(), x1 - 2, bar.trackBottom(), ChatTheme.SCROLL_TRACK);
            g.fill(x1 - 4, bar.y(), x1 - 2, bar.y() + bar.h(), ChatTheme.SCROLL_THUMB);
        }
    }

    private void drawRow(GuiGraphicsExtractor g, Font font, ChatFonts fonts,
        MaterialsTable.Row r, int x, int w, int y, int line1, int small) {
        ItemStack icon = icon(r.itemId());
        if (!icon.isEmpty()) {
            Gfx.push(g);
            // Items draw 16 pixels wide; scaled by 0.75 into the 12-pixel icon slot.
            Gfx.translate(g, x, y + (line1 - ICON) / 2.0F);
            Gfx.scale(g, 0.75F);
            g.fakeItem(icon, 0, 0);
            Gfx.pop(g);
        }
        // The name starts after the 12-pixel icon slot plus a 3-pixel gap.
        int nameX = x + ICON + 3;

        int lh = fonts.lineHeight(small);
        // "what is missing" is about the BUILD, so it is drawn only when the build is known
        // to be counted; a row claiming everything is missing because nothing was measured
        // would be a lie.
        boolean known = builtFor(info) != null;
        String left = known ? Tr.of("architect.materials.panel.left", r.remaining()).resolve() : "";
        // The measured width includes a 3-pixel gap, and drawing at x + w − leftW + 3 makes the
        // count end at the row's right edge.
        int leftW = left.isEmpty() ? 0 : Math.round(fonts.width(left, Face.SEMIBOLD, small)) + 3;
        int ty = y + (line1 - lh) / 2;
        // The name gets whatever is left after the icon slot and the "left" column, so it is cut
        // before it reaches the count.
        text(g, font, fonts, fit(fonts, r.name().resolve(), w - (nameX - x) - leftW,
                Face.REGULAR, small),
            Face.REGULAR, small, 0xFFE8EBE6, nameX, ty);
        if (!left.isEmpty()) {
            text(g, font, fonts, left, Face.SEMIBOLD, small,
                r.remaining() == 0 ? OK : 0xFFFFFFFF, x + w - leftW + 3, ty);
        }

        int y2 = y + line1 + 1;
        // The second line shows the needed count, followed by the stack breakdown when the row has
        // one.
        String need = r.needed() + (r.stacks() == null ? "" : " · " + r.stacks().resolve());
        String have = Tr.of("architect.materials.panel.have", r.have()).resolve();
        int haveW = Math.round(fonts.width(have, Face.REGULAR, small));
        // The need text is cut to leave the "have" column plus 4 pixels free at the right.
        text(g, font, fonts, fit(fonts, need, w - (nameX - x) - haveW - 4, Face.REGULAR, small),
            Face.REGULAR, small, 0xFFA9B0B8, nameX, y2);
        text(g, font, fonts, have, Face.REGULAR, small, r.enough() ? OK : MISSING, x + w - haveW, y2);
    }

    public boolean mouseScrolled(double scrollY, int step) {
        scroll.wheel(scrollY, step);
        // Always reports the wheel event as consumed, whether or not the offset moved.
        return true;
    }

    public ScrollArea scroll() { return scroll; }

    /** A string drawn at a position through a one-line layout, so the op painter places it. */
    public static void text(GuiGraphicsExtractor g, Font font, ChatFonts fonts, String s,
        Face face, int size, int color, int x, int y) {
        if (s.isEmpty()) return;
        Laid l = new Laid();
        l.add(new Laid.Text(0, 0, fonts.lineHeight(size), fonts.baseline(size),
            List.of(new Run(s, face, size, color))));
        // The clip range is unbounded, so the painter culls nothing vertically; callers rely on
        // their own scissor.
        OpPainter.paint(g, font, fonts, l, x, y, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** A label cut down to what fits, so a long item name cannot break the columns. */
    public static String fit(ChatFonts fonts, String s, int max, Face face, int size) {
        // A non-positive width gives "", which `text` then skips drawing.
        if (max <= 0) return "";
        if (fonts.width(s, face, size) <= max) return s;
        // Characters are dropped one at a time from the end, trailing whitespace is stripped, and
        // "…" is added; the first result that fits is returned. If even one character plus "…" is
        // too wide, the result is "".
        for (int end = s.length() - 1; end > 0; end--) {
            String t = s.substring(0, end).stripTrailing() + "…";
            if (fonts.width(t, face, size) <= max) return t;
        }
        return "";
    }
}
