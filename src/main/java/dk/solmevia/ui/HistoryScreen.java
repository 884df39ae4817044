/*
 * Shows a paged, searchable list of past conversations fetched from the session, optionally
 * narrowed to one world. init subscribes to the session's history-page and read-only-conversation
 * callbacks and builds the search box, world button and page buttons. Each world change, page
 * change or settled search edit calls request, and the reply arrives later through onInfo, which
 * replaces the shown page, page number and world list. Search edits are debounced: the responder
 * only stamps a time, and tick sends the request once the delay has passed. Opening a row from
 * another world records its id, and onReadOnly switches to the viewer only when that snapshot
 * arrives.
 */
package dk.solmevia.ui;

import dk.solmevia.ArchitectClient;
import dk.solmevia.ArchitectSession;
import dk.solmevia.compat.gui.CompatScreen;
import dk.solmevia.compat.gui.Input;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.ui.render.ChatTheme;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The architect's books: a paged list of past conversations, searchable and filterable by world.
 * Conversations from other worlds open in read-only form ({@link ConversationViewScreen}).
 */
public final class HistoryScreen extends CompatScreen {

    private static final int PAD = 10;
    private static final int ROW_H = 24;
    /**
     * Y of the first row; rowsVisible keeps 32 px below the list free for the footer buttons.
     */
    private static final int LIST_TOP = 44;
    private static final long SEARCH_DELAY_MS = 300;

    private static final int BG = ChatTheme.SCRIM_DEEP;
    private static final int ROW_HOVER = ChatTheme.HOVER_WASH;
    /**
     * The current conversation's row tint is the accent colour at alpha 64, under the hover wash.
     */
    private static final int ROW_CURRENT = ChatTheme.withAlpha(0xFFE07A3F, 64);
    private static final int TEXT = 0xFFFFFFFF;
    private static final int MUTED = 0xFFA9B0B8;

    private final ArchitectSession session;
    private final @Nullable Screen parent;
    /**
     * Cancel handles returned by the session subscriptions, run and cleared by unsubscribeAll.
     */
    private final List<Runnable> unsubscribe = new ArrayList<>();

    private EditBox search;
    private Button worldButton;
    private Button prev;
    private Button next;

    /** The last page received, or {@code null} while loading. */
    private ServerMessage.@Nullable HistoryInfo info;
    /** Worlds listed with the last page received, for cycling the filter. */
    private List<ServerMessage.WorldRef> worlds = List.of();
    /** Index into {@link #worlds}, or -1 for all worlds. */
    private int worldIndex = -1;
    /**
     * World id sent with every request, or null for all worlds; selectWorld can set an id that is
     * absent from worlds, which leaves worldIndex at -1 while requests stay filtered.
     */
    private @Nullable String worldFilter;
    private int page;
    /**
     * Millis of the last search edit, or -1 when no debounced request is pending.
     */
    private long searchChangedAt = -1;
    /**
     * Makes only the first init send a request, so a later re-init such as a resize keeps the
     * current page.
     */
    private boolean requested;

    /** Set after an open request is sent, awaiting the read-only snapshot to jump to. */
    private @Nullable String opening;

    public HistoryScreen(ArchitectSession session, @Nullable Screen parent) {
        super(Component.translatable("architect.history.title"));
        this.session = session;
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init can run more than once, so old subscriptions are dropped first to keep exactly one
        // per event.
        unsubscribeAll();
        unsubscribe.add(session.onHistoryInfo(this::onInfo));
        unsubscribe.add(session.onReadOnlyConversation(this::onReadOnly));

        // The widgets are rebuilt on every init, so the typed query is carried over; search is
        // null on the first init.
        String query = search == null ? "" : search.getValue();
        // The filter button is at most 140 px or a third of the width; for width 480 it is 140 and
        // the search box gets 480 - 30 - 140 = 310.
        int filterW = Math.min(140, this.width / 3);
        search = addRenderableWidget(
                new EditBox(this.font, PAD, 20, this.width - PAD * 3 - filterW, 18,
                        Component.translatable("architect.history.search")));
        search.setHint(Component.translatable("architect.history.search"));
        search.setMaxLength(100);
        search.setValue(query);
        search.setResponder(s -> searchChangedAt = Util.getMillis());

        worldButton = addRenderableWidget(
                        BrandButton.of(worldLabel(), b -> cycleWorld())
                                .bounds(this.width - PAD - filterW, 19, filterW, 20)
                                .build());

        int by = this.height - 26;
        prev = addRenderableWidget(
                BrandButton.of(Component.literal("<"), b -> goTo(page - 1))
                        .bounds(PAD, by, 20, 20)
                        .build());
        next = addRenderableWidget(
                BrandButton.of(Component.literal(">"), b -> goTo(page + 1))
                        .bounds(PAD + 90, by, 20, 20)
                        .build());
        addRenderableWidget(
                BrandButton.of(Component.translatable("architect.history.close"), b -> onClose())
                        .bounds(this.width - PAD - 60, by, 60, 20)
                        .build());

        if (!requested) {
            requested = true;
            request();
        }
        updateButtons();
    }

    private void request() {
        // A failed send drops the stale page, so the screen shows the not-connected notice instead.
        if (!session.requestHistory(worldFilter, search == null ? null : search.getValue(), page)) {
            info = null;
        }
    }

    private void goTo(int p) {
        // Moves are ignored before any page has arrived or outside 0..pages-1; with 3 pages,
        // goTo(3) does nothing.
        if (info == null || p < 0 || p >= info.pages()) return;
        page = p;
        request();
    }

    private void cycleWorld() {
        // -1 (all) -> each known world -> back to all.
        worldIndex = worlds.isEmpty() ? -1 : (worldIndex + 2) % (worlds.size() + 1) - 1;
        worldFilter = worldIndex < 0 ? null : worlds.get(worldIndex).worldId();
        worldButton.setMessage(worldLabel());
        page = 0;
        request();
    }

    /** Scope to one world. {@code null} clears it. */
    public void selectWorld(@Nullable String worldId) {
        worldFilter = worldId;
        worldIndex = -1;
        // Linear scan where a later match overwrites an earlier one; worldButton must already
        // exist, so this needs init to have run.
        for (int k = 0; k < worlds.size(); k++) {
            if (worlds.get(k).worldId().equals(worldId)) worldIndex = k;
        }
        worldButton.setMessage(worldLabel());
        page = 0;
        request();
    }

    private Component worldLabel() {
        // The index can outlive a shorter world list from a newer reply, so it is range-checked
        // before use.
        if (worldIndex < 0 || worldIndex >= worlds.size()) {
            return Component.translatable("architect.history.all_worlds");
        }
        return Component.literal(worlds.get(worldIndex).worldLabel());
    }

    private void onInfo(ServerMessage.HistoryInfo info) {
        this.info = info;
        // The page number follows the server's reply rather than the last value requested.
        this.page = info.page();
        this.worlds = info.worlds();
        // Without a filter the index is left as is; with one it is re-derived so the button label
        // matches the new world list.
        if (worldFilter != null) { // keep the cycle index in sync with the server's world list
            worldIndex = -1;
            for (int k = 0; k < worlds.size(); k++) {
                if (worlds.get(k).worldId().equals(worldFilter)) worldIndex = k;
            }
        }
        // The subscription is made in init before the widgets exist, so the button can still be
        // null here.
        if (worldButton != null) worldButton.setMessage(worldLabel());
        updateButtons();
    }

    private void onReadOnly(ServerMessage.SessionResumed read) {
        // Snapshots this screen did not ask for, or for a different conversation, are ignored.
        if (minecraft == null || opening == null || !opening.equals(read.conversationId())) return;
        opening = null;
        minecraft.gui.setScreen(new ConversationViewScreen(session, this, read));
    }

    private void updateButtons() {
        // Can run from onInfo before init has created the buttons.
        if (prev == null) return;
        prev.active = info != null && page > 0;
        // On page 1 of 3 both buttons are active; on page 2 next is inactive because 3 < 3 fails.
        next.active = info != null && page + 1 < info.pages();
    }

    @Override
    public void tick() {
        if (searchChangedAt >= 0
                && Util.getMillis() - searchChangedAt >= SEARCH_DELAY_MS) {
            // The stamp is cleared before requesting, so each settled edit sends exactly one
            // request.
            searchChangedAt = -1;
            // A new query starts again from the first page.
            page = 0;
            request();
        }
    }

    // ---- layout ----

    private int rowsVisible() {
        // For height 240 this gives (240 - 44 - 32) / 24 = 6 rows, and never fewer than 1.
        return Math.max(1, (this.height - LIST_TOP - 32) / ROW_H);
    }

    private ServerMessage.@Nullable HistoryEntry rowAt(double x, double y) {
        if (info == null || x < PAD || x > this.width - PAD || y < LIST_TOP) return null;
        // Integer division maps y to a row; y = 70 gives (70 - 44) / 24 = 1, the second row.
        int idx = (int) ((y - LIST_TOP) / ROW_H);
        // Only items actually drawn can be hit; later items of the page are not reachable.
        return idx < Math.min(rowsVisible(), info.items().size()) ? info.items().get(idx) : null;
    }

    @Override
    public boolean mouseClicked(Input.Click event, boolean doubleClick) {
        // Widgets get the click first, so a press on a button never also opens a row.
        if (super.mouseClicked(event, doubleClick)) return true;
        // Only mouse button 1 opens a row.
        ServerMessage.HistoryEntry row = event.button() == 1 ? rowAt(event.x(), event.y()) : null;
        if (row != null && minecraft != null) {
            open(row);
            return true;
        }
        return false;
    }

    /**
     * Open a history row. The current conversation is the terminal itself; another conversation in the
     * current world is resumed in the terminal; one from another world is requested and shown read-only
     * once its snapshot arrives.
     */
    public void open(ServerMessage.HistoryEntry row) {
        if (row.current()) {
            // openTerminal uses minecraft unchecked, so open expects the screen to be attached.
            ArchitectClient.openTerminal(minecraft);
        } else if (row.worldId().equals(session.currentWorldId())) {
            // Another conversation in this same world: resume it here.
            if (session.openConversation(row.conversationId())) ArchitectClient.openTerminal(minecraft);
        } else if (session.openConversation(row.conversationId())) {
            // The id is recorded only after openConversation reports the request as sent.
            opening = row.conversationId(); // the read-only snapshot arrives and is applied here
        }
    }

    public ServerMessage.@Nullable HistoryInfo info() {
        return info;
    }

    // ---- rendering ----

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, BG);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.centeredText(this.font, this.title, this.width / 2, PAD - 4, TEXT);

        if (info == null) {
            // A null page while connected means a request is in flight; otherwise the
            // not-connected notice shows.
            String msg = session.isConnected() ? "architect.history.loading" : "architect.error.not_connected";
            g.centeredText(this.font, Component.translatable(msg), this.width / 2, LIST_TOP + 10, MUTED);
        } else if (info.items().isEmpty()) {
            g.centeredText(
                    this.font, Component.translatable("architect.history.empty"), this.width / 2, LIST_TOP + 10, MUTED);
        } else {
            ZoneId zone = ZoneId.systemDefault();
            // Rows are drawn only up to what fits on screen, even if the page holds more items.
            int n = Math.min(rowsVisible(), info.items().size());
            for (int i = 0; i < n; i++) {
                ServerMessage.HistoryEntry row = info.items().get(i);
                int y = LIST_TOP + i * ROW_H;
                boolean hover = mouseY >= y && mouseY < y + ROW_H && mouseX >= PAD && mouseX <= this.width - PAD;
                // Rows stop 2 px short of the next row to leave a gap; the hover wash is filled
                // after the current tint so both show.
                if (row.current()) g.fill(PAD, y, this.width - PAD, y + ROW_H - 2, ROW_CURRENT);
                if (hover) g.fill(PAD, y, this.width - PAD, y + ROW_H - 2, ROW_HOVER);
                // An empty summary is drawn as an ellipsis so the row is never blank.
                String summary = row.summary().isEmpty() ? "…" : row.summary();
                if (row.current()) {
                    summary = Component.translatable("architect.history.current").getString() + " " + summary;
                }
                // Both lines are cut to the row width minus a 4 px inset on each side.
                int w = this.width - PAD * 2 - 8;
                g.text(this.font, this.font.plainSubstrByWidth(summary, w), PAD + 4, y + 2, TEXT);
                g.text(
                        this.font,
                        this.font.plainSubstrByWidth(HistoryText.details(row, zone), w),
                        PAD + 4,
                        y + 12,
                        MUTED);
            }
        }

        if (info != null) {
            // Pages are shown 1-based.
            String pages = Component.translatable("architect.history.page", info.page() + 1, info.pages())
                    .getString();
            // Centred at PAD + 55, between the previous button at PAD and the next button at PAD +
            // 90.
            g.centeredText(this.font, pages, PAD + 55, this.height - 20, MUTED);
        }

        // Widgets are drawn last so they sit over the list.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        super.removed();
        // Once removed, the screen no longer receives history or snapshot callbacks.
        unsubscribeAll();
    }

    private void unsubscribeAll() {
        unsubscribe.forEach(Runnable::run);
        unsubscribe.clear();
    }
}
