package dk.solmevia.ui;

import dk.solmevia.ArchitectSession;
import dk.solmevia.compat.gui.CompatScreen;
import dk.solmevia.i18n.Tr;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.permissions.PermissionCategory;
import dk.solmevia.permissions.PermissionsFeature;
import dk.solmevia.settings.Settings;
import dk.solmevia.settings.SettingsService;
import dk.solmevia.ui.render.BrandButtonStyle;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.render.ChatTheme;
import dk.solmevia.ui.render.Face;
import dk.solmevia.ui.render.FontCommands;
import dk.solmevia.ui.render.FontSize;
import dk.solmevia.ui.render.Laid;
import dk.solmevia.ui.render.OpPainter;
import dk.solmevia.ui.render.Run;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * The settings as a GUI over {@link SettingsService}: options the player cannot use
 * aren't shown at all. A flat, scrollable list of rows, one control each, grouped
 * under section headers: cyclers show their current value and cycle on click, action
 * buttons run a settings command. {@link #tick()} rebuilds the rows in place when the
 * stored keys or memory entries change.
 */
public final class SettingsScreen extends CompatScreen {

    private static final int TITLE_H = 24;
    private static final int FOOTER_H = 30;
    private static final int ROW_H = 20;
    private static final int SECTION_H = 16;
    private static final int BUTTON_H = 16;
    private static final int BUTTON_W = 88;
    private static final int MAX_COLUMN_W = 320;

    // Plan meter colours: up to 80%, above 80%, above 95% or at the limit.
    private static final int PLAN_OK = 0xFF5FAE3E;
    private static final int PLAN_WARN = 0xFFF2C744;
    private static final int PLAN_BAD = 0xFFFF6B5E;

    private static final String OPEN_KEY = "key.architect.open_terminal";

    private final Screen parent;
    private final ArchitectSession session;
    private final SettingsService settings;
    private final ChatFonts fonts = ChatFonts.get();

    /** One logical row: {@code section} marks a section header, a non-null {@code draw} the plan row. */
    private record Row(Tr label, @Nullable Tr hint, @Nullable Button button,
                       boolean section, @Nullable Runnable draw) {
    }

    private final List<Row> rows = new ArrayList<>();
    /** The laid-out value widget per cycler, re-labelled from {@link #valueLabel} each frame. */
    private final Map<SettingsService.Option, Button> toggles = new EnumMap<>(SettingsService.Option.class);

    private @Nullable Button doneButton;
    private @Nullable Button contextButton;
    /** The memory snapshot the current rows were built from (change → rebuild in {@link #tick()}). */
    private @Nullable List<String> memoryShown;
    /** The key values the provider rows were built from (change → rebuild in {@link #tick()}). */
    private @Nullable String keyShown;
    /** Scroll offset of the settings column in pixels; clamped against {@link #maxScroll}. */
    private double scroll;

    /** x origin and width of the centred column, set in {@link #init}. */
    private int columnX;
    private int columnW;

    public SettingsScreen(Screen parent, ArchitectSession session) {
        super(Component.translatable("architect.settings.title"));
        this.parent = parent;
        this.session = session;
        this.settings = session.settingsService();
        SettingsService.Memory m = settings.memory();
        if (m != null) m.refresh();
    }

    @Override
    protected void init() {
        // init runs again on resize, on return from the keybind screen and from rebuildWidgets in
        // tick, so both collections must start empty or every row would appear twice.
        rows.clear();
        toggles.clear();
        columnW = Math.min(MAX_COLUMN_W, width - 20);
        columnX = (width - columnW) / 2;

        section("architect.settings.section.architect");
        option(SettingsService.Option.MODEL, "architect.settings.model", null, null);
        option(SettingsService.Option.SCREENSHOTS, "architect.settings.screenshots", null,
                "architect.settings.screenshots.tooltip");
        option(SettingsService.Option.INSTABUILD, "architect.settings.instabuild",
                "architect.settings.instabuild.hint", "architect.settings.instabuild.tooltip");
        option(SettingsService.Option.PLAN, "architect.settings.plan_first", null,
                "architect.settings.plan_first.tooltip");

        // Provider choice, a paste button for a key, and one masked row with a clear
        // button per stored vendor key.
        if (settings.available(SettingsService.Option.PROVIDER)) {
            section("architect.settings.section.provider");
            option(SettingsService.Option.PROVIDER, "architect.settings.provider", null,
                    "architect.settings.provider.tooltip");
            // This must be set whenever the provider rows are built, since tick compares the live
            // keys with it.
            keyShown = shownKeys();
            Button paste = button(Tr.of("architect.settings.api_key.paste").resolve(),
                    b -> settings.run("provider", "paste"));
            paste.setTooltip(Tooltip.create(Component.literal(
                    Tr.of("architect.settings.api_key.paste.tooltip").resolve())));
            // shownKeys gives "|" only when neither vendor key has a value, that is, when both are
            // null or empty.
            rows.add(new Row(Tr.of("architect.settings.api_key"),
                    keyShown.equals("|") ? Tr.of("architect.settings.api_key.none") : null,
                    paste, false, null));
            keyRow(SettingsService.Option.API_KEY,
                    "architect.settings.api_key.anthropic", "anthropic");
            keyRow(SettingsService.Option.OPENAI_KEY,
                    "architect.settings.api_key.openai", "openai");
        }

        section("architect.settings.section.chat");
        option(SettingsService.Option.FONT, "architect.settings.font", null, null);
        option(SettingsService.Option.NOTIFICATIONS, "architect.settings.notifications", null,
                "architect.settings.notifications.tooltip");
        option(SettingsService.Option.SOUND, "architect.settings.sound", null, null);
        option(SettingsService.Option.MARK_OPACITY, "architect.settings.mark_opacity", null,
                "architect.settings.mark_opacity.tooltip");
        option(SettingsService.Option.TIPS, "architect.settings.tips", null,
                "architect.settings.tips.tooltip");
        // Feedback: the toggle, plus an action row opening the composer.
        option(SettingsService.Option.FEEDBACK, "architect.settings.feedback", null,
                "architect.settings.feedback.tooltip");
        if (settings.available(SettingsService.Option.FEEDBACK)) {
            rows.add(new Row(Tr.of("architect.settings.feedback.give"), null,
                    button(Tr.of("architect.settings.feedback.open").resolve(), b -> {
                        onClose(); // leave this screen first, then open the composer
                        settings.run("feedback", "");
                    }), false, null));
        }

        // The open-terminal keybind: opens the vanilla keybind list, whose Done returns
        // to this screen.
        Button key = button(keyName(), b -> minecraft.gui.setScreen(
                new KeyBindsScreen(this, minecraft.options)));
        key.setTooltip(Tooltip.create(Component.literal(
                Tr.of("architect.settings.open_key.tooltip").resolve())));
        rows.add(new Row(Tr.of("architect.settings.open_key"), null, key, false, null));

        // The whole section is gated on PERM_SCREENSHOTS. Each category row is still filtered on
        // its own by option().
        if (settings.available(SettingsService.Option.PERM_SCREENSHOTS)) {
            section("architect.settings.section.permissions");
            for (var c : PermissionCategory.values()) {
                option(PermissionsFeature.option(c),
                        "architect.permissions.category." + c.key(), null,
                        "architect.settings.permission.tooltip");
            }
        }

        // The header appears only if at least one of the three options will produce a row.
        if (settings.available(SettingsService.Option.ERROR_REPORTS)
                || settings.available(SettingsService.Option.IMPROVEMENT)
                || settings.available(SettingsService.Option.SHARE_CONVERSATIONS)) {
            section("architect.settings.section.privacy");
            option(SettingsService.Option.ERROR_REPORTS, "architect.settings.error_reports", null,
                    "architect.settings.error_reports.tooltip");
            option(SettingsService.Option.IMPROVEMENT, "architect.settings.improvement", null,
                    "architect.settings.improvement.tooltip");
            option(SettingsService.Option.SHARE_CONVERSATIONS, "architect.settings.conversations",
                    null, "architect.settings.conversations.tooltip");
        }

        if (settings.available(SettingsService.Option.LIBRARY)) {
            section("architect.settings.section.library");
            option(SettingsService.Option.LIBRARY, "architect.settings.library", null,
                    "architect.settings.library.tooltip");
            rows.add(new Row(Tr.of("architect.settings.rescan_label"), null,
                    button(Tr.of("architect.settings.rescan").resolve(), b -> settings.run("library", "rescan")),
                    false, null));
        }

        SettingsService.Memory memory = settings.memory();
        if (memory != null) {
            section("architect.settings.section.memory");
            // This is a snapshot, so memoryShown keeps the state the rows were built from.
            // List.copyOf also rejects null entries.
            List<String> entries = List.copyOf(memory.entries());
            memoryShown = entries;
            if (entries.isEmpty()) {
                rows.add(new Row(Tr.of("architect.settings.memory.empty"), null, null, false, null));
            }
            for (int i = 0; i < entries.size(); i++) {
                // n is captured per iteration, so each delete button forgets its own entry.
                int n = i + 1; // the 1-based number passed to forget
                rows.add(new Row(Tr.literal(n + ". " + entries.get(i)), null,
                        button(Tr.of("architect.settings.memory.delete").resolve(), b -> settings.forget(n)),
                        false, null));
            }
        } else {
            // With no memory, tick compares null with null and doesn't rebuild.
            memoryShown = null;
        }

        // The plan row is painted by drawPlan; the context button runs the report and closes.
        section("architect.settings.section.usage");
        rows.add(new Row(Tr.of("architect.settings.plan"), null, null, false, this::noop));
        // Unlike the feedback action, the command runs before the screen closes.
        contextButton = button(Tr.of("architect.settings.context.button").resolve(), b -> {
            settings.run("context", "");
            onClose();
        });
        rows.add(new Row(Tr.of("architect.settings.context"), null, contextButton, false, null));

        // The Done button is registered directly and kept out of rows, so layoutRows never moves
        // it. It stays centred in the footer, 150 wide.
        doneButton = addRenderableWidget(BrandButton.of(CommonComponents.GUI_DONE, b -> onClose())
                .variant(BrandButtonStyle.Variant.PRIMARY)
                .bounds(width / 2 - 75, height - FOOTER_H + 6, 150, 20).build());
        // All row buttons were created at 0,0; this places them.
        layoutRows();
    }

    /** Marker for the plan row; {@link #drawPlan} does the drawing. */
    private void noop() {
    }

    private void section(String key) {
        rows.add(new Row(Tr.of(key), null, null, true, null));
    }

    private void option(SettingsService.Option o, String labelKey, @Nullable String hintKey,
                        @Nullable String tooltipKey) {
        if (!settings.available(o)) return; // not available to this player: no row
        Button b = button(valueLabel(o), btn -> settings.cycle(o));
        if (tooltipKey != null) {
            b.setTooltip(Tooltip.create(Component.literal(Tr.of(tooltipKey).resolve())));
        }
        // Cyclers are re-labelled each frame from this map, so a cycle shows its new value without
        // a rebuild.
        toggles.put(o, b);
        rows.add(new Row(Tr.of(labelKey), hintKey == null ? null : Tr.of(hintKey), b, false, null));
    }

    /**
     * A vendor key row: the masked key as hint and a button that clears it. Skipped
     * while no key is stored for that vendor.
     */
    private void keyRow(SettingsService.Option o, String labelKey, String vendor) {
        String masked = settings.value(o);
        if (masked == null) return; // nothing to clear
        rows.add(new Row(Tr.of(labelKey), Tr.literal(masked),
                button(Tr.of("architect.settings.api_key.clear").resolve(),
                        b -> settings.run("provider", "clear " + vendor)),
                false, null));
    }

    /** The key rows' shown state, for change detection in {@link #tick}. */
    private String shownKeys() {
        // The separator keeps "a|" apart from "|a". A missing key counts as empty.
        return Objects.toString(settings.value(SettingsService.Option.API_KEY), "")
                + "|" + Objects.toString(settings.value(SettingsService.Option.OPENAI_KEY), "");
    }

    private Button button(String label, Button.OnPress press) {
        // Every button is registered as a widget at 0,0 and gets its position from layoutRows.
        return addRenderableWidget(BrandButton.of(Component.literal(label), press)
                .bounds(0, 0, BUTTON_W, BUTTON_H).build());
    }

    /** The current setting as a word for its button. */
    String valueLabel(SettingsService.Option o) {
        String v = settings.value(o);
        return switch (o) {
            case MODEL -> {
                // An unrecognised or missing tier shows the default-model label.
                String t = Settings.tierName(v);
                yield t == null
                        ? Tr.of("architect.settings.model_default").resolve()
                        : t;
            }
            case FONT -> {
                // A value that doesn't parse falls back to the default size.
                FontSize f = FontSize.parse(v);
                yield FontCommands.sizeName(f == null ? FontSize.DEFAULT : f).resolve();
            }
            // Any value other than the two own-key ones, null included, shows the account label.
            case PROVIDER -> Tr.of("own-key".equals(v) ? "architect.settings.provider.own_key"
                    : "own-openai".equals(v) ? "architect.settings.provider.own_openai_key"
                    : "architect.settings.provider.account").resolve();
            // No stored value shows as 100%.
            case MARK_OPACITY -> (v == null ? "100" : v) + "%";
            case PERM_SCREENSHOTS, PERM_LARGE_READS, PERM_GHOST_UPDATES, PERM_EXPORTS -> Tr.of(
                    "ask".equals(v)
                            ? "architect.settings.permission.ask"
                            : "architect.settings.permission.allow").resolve();
            // Every other option is just on/off.
            default -> Tr.of("on".equals(v) ? "architect.settings.on" : "architect.settings.off").resolve();
        };
    }

    /** The open-terminal keybind's display name, for the row button (vanilla's own key-name
     *  rendering, so a rebound key shows correctly). */
    private String keyName() {
        for (KeyMapping k : minecraft.options.keyMappings) {
            // The first mapping with this name wins.
            if (OPEN_KEY.equals(k.getName())) return k.getTranslatedKeyMessage().getString();
        }
        // Shown when no mapping carries OPEN_KEY.
        return "?";
    }

    private int contentTop() {
        return TITLE_H;
    }

    private int contentBottom() {
        return height - FOOTER_H;
    }

    /** Total height of all rows. */
    private int contentHeight() {
        int h = 0;
        // Example: 2 sections and 5 rows give 2 × 16 + 5 × 20 = 132.
        for (Row r : rows) h += r.section() ? SECTION_H : ROW_H;
        return h;
    }

    private int maxScroll() {
        // This is zero when everything fits. Example: height 240 leaves a band of 240 - 24 - 30 =
        // 186, and content 300 gives 114.
        return Math.max(0, contentHeight() - (contentBottom() - contentTop()));
    }

    /**
     * Positions every row's button against the current scroll, right-aligned in the
     * column and centred in its row. A button is visible only while it sits fully
     * inside the content band, so it cannot be clicked over the title or footer.
     */
    private void layoutRows() {
        // The clamp is needed because rows may have shrunk or the screen been resized since the
        // offset was set.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        int y = contentTop() - (int) scroll;
        for (Row r : rows) {
            int h = r.section() ? SECTION_H : ROW_H;
            Button b = r.button();
            if (b != null) {
                b.setX(columnX + columnW - BUTTON_W);
                // The button is centred vertically, (20 - 16) / 2 = 2 px below a row's top.
                b.setY(y + (h - BUTTON_H) / 2);
                boolean inside = b.getY() >= contentTop() && b.getY() + BUTTON_H <= contentBottom();
                b.visible = inside;
            }
            y += h;
        }
    }

    /** Rebuilds the rows when the stored keys or the memory entries change. */
    @Override
    public void tick() {
        SettingsService.Memory m = settings.memory();
        // Compared element by element against the copy taken in init. Any edit, reorder or removal
        // of an entry triggers a rebuild.
        List<String> now = m == null ? null : m.entries();
        boolean keyChanged = settings.available(SettingsService.Option.PROVIDER)
                && !shownKeys().equals(keyShown);
        if (keyChanged || !Objects.equals(now, memoryShown)) {
            // init rebuilds rows and toggles from scratch but leaves the scroll field alone.
            double keep = scroll;
            rebuildWidgets();
            scroll = keep; // a rebuild shouldn't jump the page back to the top
            // This second pass clamps the restored offset against the rebuilt rows, which may now
            // be shorter.
            layoutRows();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // This must come before any width or line-height measurement this frame.
        fonts.refresh();
        for (Map.Entry<SettingsService.Option, Button> e : toggles.entrySet()) {
            e.getValue().setMessage(Component.literal(valueLabel(e.getKey())));
        }

        final int body = fonts.size().body();
        final int small = fonts.size().small();

        // Title, centred.
        text(g, Tr.of("architect.settings.title").resolve(), Face.SEMIBOLD, body + 1,
                0xFFFFFFFF, (width - Math.round(fonts.width(
                        Tr.of("architect.settings.title").resolve(), Face.SEMIBOLD, body + 1))) / 2, 8);

        // Rows are clipped to the band between the title and the Done row; the buttons
        // are hidden by the matching `visible` check in `layoutRows`.
        g.enableScissor(0, contentTop(), width, contentBottom());
        int y = contentTop() - (int) scroll;
        for (Row r : rows) {
            int h = r.section() ? SECTION_H : ROW_H;
            // Rows wholly outside the band are skipped. Partly visible ones are drawn and cut by
            // the scissor.
            if (y + h <= contentTop() || y >= contentBottom()) {
                y += h;
                continue; // scrolled outside the band
            }
            if (r.section()) {
                // A small accented head over a thin rule.
                text(g, r.label().resolve(), Face.SEMIBOLD, small, 0xFFE07A3F,
                        columnX, y + h - fonts.lineHeight(small) - 1);
                g.fill(columnX, y + h - 1, columnX + columnW, y + h, 0xFF4A515A);
            } else {
                int ty = y + (h - fonts.lineHeight(body)) / 2;
                // Label, then the hint in the small face on the same baseline, both
                // clipped with an ellipsis to the space left of the button.
                int maxW = columnW - BUTTON_W - 6;
                String label = fit(r.label().resolve(), maxW, Face.REGULAR, body);
                text(g, label, Face.REGULAR, body, 0xFFE8EBE6, columnX, ty);
                if (r.hint() != null) {
                    // The hint starts 4 px past the label's drawn width.
                    int lw = Math.round(fonts.width(label, Face.REGULAR, body)) + 4;
                    String hint = fit(r.hint().resolve(), maxW - lw, Face.ITALIC, small);
                    // The hint is empty when not even one character plus the ellipsis fits.
                    if (!hint.isEmpty()) {
                        text(g, hint, Face.ITALIC, small, 0xFFA9B0B8,
                                columnX + lw, ty + fonts.baseline(body) - fonts.baseline(small));
                    }
                }
                // The plan meter is painted over this row's button column, where a control would
                // otherwise sit.
                if (r.draw() != null) drawPlan(g, y, h);
            }
            y += h;
        }
        g.disableScissor();

        // A thumb makes "there are more rows below" legible.
        if (maxScroll() > 0) {
            int top = contentTop();
            int visible = contentBottom() - top;
            // The thumb is sized to the visible share, never below 10 px. Example: a 186 band over
            // 300 content gives 186 × 186 / 300 = 115.
            int barH = Math.max(10, visible * visible / Math.max(1, contentHeight()));
            // scroll / maxScroll runs from 0 to 1, and maxScroll is above zero here by the guard.
            int barY = top + (int) ((visible - barH) * (scroll / maxScroll()));
            int x = columnX + columnW + 4;
            g.fill(x, top, x + 2, contentBottom(), ChatTheme.SCROLL_TRACK);
            g.fill(x, barY, x + 2, barY + barH, ChatTheme.SCROLL_THUMB);
        }
        // Called last so the widgets paint over the rows.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * The live usage row: a thin progress bar coloured by usage, with the exact
     * percentage next to it, in the button column. Without a known percentage an
     * italic placeholder is shown instead.
     */
    private void drawPlan(GuiGraphicsExtractor g, int y, int h) {
        ServerMessage.Status st = session.backendStatus();
        // A missing status or a missing percentage both fall back to the placeholder.
        Integer pct = st == null ? null : st.planUsedPct();
        int small = fonts.size().small();
        int x0 = columnX + columnW - BUTTON_W; // same column as the buttons
        if (pct == null) {
            String t = Tr.of("architect.settings.plan.unknown").resolve();
            text(g, t, Face.ITALIC, small, 0xFFA9B0B8, x0, y + (h - fonts.lineHeight(small)) / 2);
            return;
        }
        boolean limit = "limit".equals(st.planState());
        // The "limit" state is red whatever the number. Otherwise 96 and above are red, 81 to 95
        // yellow and up to 80 green.
        int color = limit || pct > 95 ? PLAN_BAD : pct > 80 ? PLAN_WARN : PLAN_OK;
        String label = pct + "%";
        int lw = Math.round(fonts.width(label, Face.REGULAR, small));
        // The bar gives up the label's width plus a 4 px gap. Example: a 20 px label leaves 88 -
        // 24 = 64.
        int barW = BUTTON_W - lw - 4;
        int by = y + h / 2 - 2;
        g.fill(x0, by, x0 + barW, by + 4, 0xFF4A515A);
        // The percentage is clamped to 0..100, so the fill never overruns or inverts. Example: 64
        // wide at 50% fills 32.
        g.fill(x0, by, x0 + barW * Math.max(0, Math.min(100, pct)) / 100, by + 4, color);
        text(g, label, Face.REGULAR, small, color, x0 + barW + 4, y + (h - fonts.lineHeight(small)) / 2);
    }

    private void text(GuiGraphicsExtractor g, String s, Face face, int size, int color, int x, int y) {
        Laid l = new Laid();
        l.add(new Laid.Text(0, 0, fonts.lineHeight(size), fonts.baseline(size),
                List.of(new Run(s, face, size, color))));
        OpPainter.paint(g, font, fonts, l, x, y, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Trims {@code s} to fit {@code max} pixels, appending an ellipsis when it does
     * not fit whole; empty when not even one character fits.
     */
    private String fit(String s, int max, Face face, int size) {
        // A width of zero or less yields an empty string.
        if (max <= 0) return "";
        if (fonts.width(s, face, size) <= max) return s;
        // Tries the longest prefix first and keeps at least one character. Trailing spaces are
        // stripped so the ellipsis doesn't follow a space.
        for (int end = s.length() - 1; end > 0; end--) {
            String t = s.substring(0, end).stripTrailing() + '\u2026';
            if (fonts.width(t, face, size) <= max) return t;
        }
        return "";
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Returns false when there is nothing to scroll, so the event isn't consumed.
        if (maxScroll() <= 0) return false;
        // Positive scrollY moves up. One notch moves one row, 20 px.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - scrollY * ROW_H));
        layoutRows();
        return true;
    }

    @Override
    public void onClose() {
        // The screen returns to the parent it was opened from.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    /** The laid-out control for an option — {@code null} when it isn't available. */
    public @Nullable Button toggle(SettingsService.Option o) {
        return toggles.get(o);
    }

    /** The row texts, label plus hint on one entry, control names in brackets. */
    public List<String> rowTexts() {
        List<String> out = new ArrayList<>();
        for (Row r : rows) {
            // Texts are resolved at call time. A button shows its last set message.
            out.add(r.label().resolve()
                    + (r.hint() == null ? "" : " " + r.hint().resolve())
                    + (r.button() == null ? "" : " [" + r.button().getMessage().getString() + "]"));
        }
        return out;
    }

    /** The Done button. */
    public @Nullable Button doneButton() {
        return doneButton;
    }

    /** Scrolls down until {@code b} is visible, in at most 50 steps. */
    public void scrollTo(Button b) {
        // This only scrolls down, stopping at maxScroll. A button that never becomes visible just
        // ends the loop after 50 steps.
        for (int i = 0; i < 50 && !b.visible; i++) {
            scroll = Math.min(maxScroll(), scroll + ROW_H);
            layoutRows();
        }
    }
}
