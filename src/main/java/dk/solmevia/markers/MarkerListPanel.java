package dk.solmevia.markers;

import dk.solmevia.i18n.Tr;
import dk.solmevia.ui.render.ChatTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/**
 * The marker list: a chip naming how many marker sets there are, and a panel
 * that expands above it when clicked. The chip sits to the terminal's left
 * when that margin is clear of the hotbar, else it docks at the terminal's
 * inside corner.
 *
 * <p>The panel holds:
 * <ul>
 *   <li>an opacity row: {@code - 100% +} steps;</li>
 *   <li>set rows: a color swatch, the set's label or block count, and
 *       hide/show and remove links; a hidden set's swatch and name are
 *       dimmed;</li>
 *   <li>{@code Hide all} (or {@code Show all} when everything is hidden)
 *       and {@code Remove all}.</li>
 * </ul>
 *
 * <p>Shown once there are two sets to tell apart.
 */
public final class MarkerListPanel {
    /**
     * Below this many sets, markers() yields null, so no chip is drawn and the panel closes.
     */
    private static final int MIN_MARKINGS = 2;
    private static final int MAX_W = 210;
    private static final int MARGIN = 4;
    private static final int PAD = 4;
    private static final int SWATCH = 6;
    /** Clearance right of the screen centre kept free for the hotbar. */
    private static final int HOTBAR_RIGHT_OF_CENTRE = 121;
    private static final int BG = 0xff000000 | ChatTheme.PANEL_BG;
    private static final int BORDER = ChatTheme.withAlpha(0xFFE8EBE6, 0x90);
    private static final int CHIP_BG = ChatTheme.withAlpha(0xFF0F1114, 0xe0);
    private static final int TEXT = 0xFFE8EBE6;
    private static final int DIM = ChatTheme.withAlpha(0xFFE8EBE6, 0x90);
    /** A link word's rest and hover colors. */
    private static final int LINK = 0xFFE07A3F;
    private static final int LINK_HOVER = 0xFFF0975F;

    /** A click target recorded while rendering, hit-tested on mouse click. */
    private record Hit(int x0, int y0, int x1, int y1, Runnable action) {
        boolean contains(double x, double y) {
            return x >= x0 && x < x1 && y >= y0 && y < y1;
        }
    }

    private final MarkerText text = new MarkerText();
    private boolean open;
    private final List<Hit> hits = new ArrayList<>();
    /**
     * -1 means the last frame drew no chip. Every query and mouseClicked test this first.
     */
    private int chipX0 = -1;
    private int chipY0;
    private int chipX1;
    private int chipY1;
    private int listX0;
    private int listY0;
    private int listX1;
    private int listY1;
    /** The chip docks at the terminal's inside corner. */
    private boolean inside;
    /** This frame's per-row link centres, for callers to aim at. */
    private final List<double[]> removeCentres = new ArrayList<>();
    private final List<double[]> hideCentres = new ArrayList<>();
    private double @Nullable [] plusCentre;
    private double @Nullable [] minusCentre;

    private static @Nullable Markers markers() {
        Markers m = MarkerFeature.markers();
        return m != null && m.sets().size() >= MIN_MARKINGS ? m : null;
    }

    public boolean isOpen() {
        return open && chipX0 >= 0;
    }

    /** Whether the last frame rendered the chip. */
    public boolean chipShown() {
        return chipX0 >= 0;
    }

    /**
     * Draws the chip — docked to the terminal's left when that margin is wide
     * enough, else at the terminal's inside corner — and, while open, the
     * list expanding above it. Clicking the chip toggles the list. Records
     * every click target.
     */
    public void render(GuiGraphicsExtractor g, Font font, int screenW, int screenH, int leftOfTerminal, int insideX, int insideBottom, int mouseX, int mouseY) {
        // Per-frame state is reset before anything else, so clicks and the centre getters never
        // use a stale layout.
        hits.clear();
        removeCentres.clear();
        hideCentres.clear();
        plusCentre = null;
        minusCentre = null;
        chipX0 = -1;
        Markers m = markers();
        if (m == null) {
            // The panel is closed while hidden, so it reappears collapsed once a second set
            // exists.
            open = false;
            return;
        }
        int lh = text.lineH();
        String chip = Tr.of("architect.markers.chip", m.sets().size()).resolve();
        int chipW = text.width(chip) + (PAD * 2);
        int chipH = lh + 4;
        int x = leftOfTerminal - MARGIN - chipW;
        int y = screenH - chipH - 3;
        // The chip stays outside only when its left edge clears the hotbar. Example: screenW 854
        // gives a limit of 427 + 121 = 548.
        inside = x < MARGIN || x < (screenW / 2) + HOTBAR_RIGHT_OF_CENTRE;
        if (inside) {
            // No room left of the terminal: dock at its inside corner.
            x = insideX;
            y = insideBottom - chipH;
        }
        chipX0 = x;
        chipY0 = y;
        chipX1 = x + chipW;
        chipY1 = y + chipH;
        // While open the chip stays highlighted.
        boolean hover = open || (mouseX >= chipX0 && mouseX < chipX1 && mouseY >= chipY0 && mouseY < chipY1);
        g.fill(chipX0, chipY0, chipX1, chipY1, CHIP_BG);
        // Top rule: highlighted on hover or while open, dim otherwise.
        g.fill(chipX0, chipY0, chipX1, chipY0 + 1, hover ? LINK_HOVER : DIM);
        text.draw(g, font, chip, hover ? LINK_HOVER : TEXT, chipX0 + PAD, chipY0 + 2, lh);
        // The chip's target is recorded first, so targets added later by the list win in
        // mouseClicked's reverse scan.
        hits.add(new Hit(chipX0, chipY0, chipX1, chipY1, () -> open = !open));

        if (open) {
            renderList(g, font, m, screenW, mouseX, mouseY);
        }
    }

    /** The expanded panel above the chip, kept below the top margin. */
    private void renderList(GuiGraphicsExtractor g, Font font, Markers m, int screenW, int mouseX, int mouseY) {
        int lh = text.lineH();
        int rowH = lh + 3;
        List<Markers.MarkerSet> sets = m.sets();
        int w;
        int left;
        if (inside) {
            // Docked inside: extend rightward from the chip.
            w = Math.min(MAX_W, screenW - chipX0 - MARGIN);
            left = chipX0;
        } else {
            // Capping at chipX1 - MARGIN keeps the panel's left edge at or right of MARGIN.
            w = Math.min(MAX_W, chipX1 - MARGIN);
            left = chipX1 - w;
        }
        // One row for opacity, one per set and one for the actions, plus a 2 px gap. Example: 3
        // sets with lh 9 give rowH 12 and h = 8 + 60 + 2 = 70.
        int h = PAD * 2 + rowH * (sets.size() + 2) + 2;
        int top = chipY0 - 2 - h;
        if (top < MARGIN) top = MARGIN;
        listX0 = left;
        listY0 = top;
        listX1 = left + w;
        listY1 = top + h;
        // Border, then backdrop.
        g.fill(listX0 - 1, listY0 - 1, listX1 + 1, listY1 + 1, BORDER);
        g.fill(listX0, listY0, listX1, listY1, BG);

        int x = listX0 + PAD;
        int right = listX1 - PAD;
        int y = listY0 + PAD;
        // Opacity row: the label, then - pct + at the right edge.
        text.draw(g, font, Tr.of("architect.markers.opacity").resolve(), TEXT, x, y, rowH);
        String pct = m.opacity() + "%";
        int plusW = text.width("+") + PAD * 2;
        int minusW = text.width("-") + PAD * 2;
        // The value slot is sized for "100%", so the - button keeps its place as the value gets
        // narrower.
        int pctW = text.width("100%") + PAD;
        int px1 = right;
        int px0 = px1 - plusW;
        // The row is laid out right to left: +, then the value, then -.
        button(g, font, "+", px0, y, plusW, rowH, mouseX, mouseY, () -> m.stepOpacity(1));
        plusCentre = new double[]{(px0 + px1) / 2.0, y + rowH / 2.0};
        int tx = px0 - pctW;
        text.draw(g, font, pct, TEXT, tx + (pctW - text.width(pct)) / 2, y, rowH);
        // The - button spans tx - minusW to tx, which gives this centre.
        minusCentre = new double[]{tx - minusW / 2.0, y + rowH / 2.0};
        button(g, font, "-", tx - minusW, y, minusW, rowH, mouseX, mouseY, () -> m.stepOpacity(-1));
        y += rowH;

        for (Markers.MarkerSet s : sets) {
            boolean hidden = m.isHidden(s);
            // Example: rowH 12 and SWATCH 6 put the swatch 3 px below the row's top.
            int sy = y + (rowH - SWATCH) / 2;
            // The set color's high byte is replaced: 0x50 alpha when hidden, fully opaque
            // otherwise.
            g.fill(x, sy, x + SWATCH, sy + SWATCH, hidden ? ChatTheme.withAlpha(s.color(), 0x50) : (0xff000000 | s.color()));
            String remove = Tr.of("architect.markers.remove_one").resolve();
            String hide = Tr.of(hidden ? "architect.markers.show" : "architect.markers.hide").resolve();
            String sep = " \u00b7 ";
            // Right to left: remove sits flush right, then the separator, then hide.
            int rx1 = right;
            int rx0 = rx1 - text.width(remove);
            int hx1 = rx0 - text.width(sep);
            int hx0 = hx1 - text.width(hide);
            text.draw(g, font, sep, DIM, rx0 - text.width(sep), y, rowH);
            // The actions capture the set id, not the row index.
            word(g, font, remove, rx0, y, rowH, mouseX, mouseY, () -> m.remove(s.id()));
            word(g, font, hide, hx0, y, rowH, mouseX, mouseY, () -> m.toggleHidden(s.id()));
            // The centre lists follow the order of sets, matching the row numbers taken by
            // rowRemoveCenter and rowHideCenter.
            removeCentres.add(new double[]{(rx0 + rx1) / 2.0, y + rowH / 2.0});
            hideCentres.add(new double[]{(hx0 + hx1) / 2.0, y + rowH / 2.0});
            String name = rowLabel(s);
            // The name gets the span from the swatch plus a 4 px gap to 6 px before the hide word.
            // A narrow panel clamps this to zero.
            text.draw(g, font, text.fit(name, Math.max(0, hx0 - 6 - (x + SWATCH + 4))),
                    hidden ? DIM : TEXT, x + SWATCH + 4, y, rowH);
            y += rowH;
        }
        y += 2;
        String hideAll = Tr.of(m.allHidden() ? "architect.markers.show_all" : "architect.markers.hide_all").resolve();
        String removeAll = Tr.of("architect.markers.remove_all").resolve();
        // allHidden is read again at click time, so this toggles whatever the state is then.
        word(g, font, hideAll, x, y, rowH, mouseX, mouseY, () -> m.setAllHidden(!m.allHidden()));
        int ra0 = right - text.width(removeAll);
        word(g, font, removeAll, ra0, y, rowH, mouseX, mouseY, m::clear);
    }

    /**
     * A row's name: the selector's own label when it declared one, else the
     * block count, with a singular form for one block.
     */
    static String rowLabel(Markers.MarkerSet s) {
        return s.label() != null ? s.label()
                : (s.blocks() == 1 ? Tr.of("architect.markers.row_one")
                        : Tr.of("architect.markers.row_blocks", s.blocks())).resolve();
    }

    /** A link word, highlighted while hovered. */
    private void word(GuiGraphicsExtractor g, Font font, String label, int x, int y, int rowH, int mx, int my, Runnable action) {
        int w = text.width(label);
        // The target reaches 2 px past each side of the word.
        Hit hit = new Hit(x - 2, y, x + w + 2, y + rowH, action);
        text.link(g, font, label, x, y, rowH, hit.contains(mx, my), LINK, LINK_HOVER);
        hits.add(hit);
    }

    /** A small action button, hover-brightened — the opacity row's buttons. */
    private void button(GuiGraphicsExtractor g, Font font, String label, int x, int y, int w, int rowH, int mx, int my, Runnable action) {
        Hit hit = new Hit(x, y, x + w, y + rowH, action);
        text.draw(g, font, label, hit.contains(mx, my) ? LINK_HOVER : LINK,
                x + (w - text.width(label)) / 2, y, rowH);
        hits.add(hit);
    }

    /** Routes a click to whatever was recorded under it; {@code true} eats it. */
    public boolean mouseClicked(double mx, double my) {
        if (chipX0 < 0) {
            return false;
        }
        // Newest first, so targets recorded later take precedence where they overlap the chip or
        // each other.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).contains(mx, my)) {
                hits.get(i).action().run();
                return true;
            }
        }
        // While the panel is closed, misses are not eaten.
        if (open) {
            // A click inside the panel body is eaten; one outside closes the
            // panel and is passed on.
            boolean in = mx >= listX0 && mx < listX1 && my >= listY0 && my < listY1;
            if (!in) {
                open = false;
                return false;
            }
            return true;
        }
        return false;
    }

    /** {@code true} when the list was open and key code 41 closed it. */
    public boolean keyPressed(int key) {
        if (open && key == 41) {
            open = false;
            return true;
        }
        return false;
    }

    /**
     * The chip's screen centre, or {@code null} when the last frame drew no
     * chip.
     */
    public double @Nullable [] chipCenter() {
        // A new array each call. The chip's bounds are half-open, as in Hit.contains.
        return chipX0 < 0 ? null : new double[]{(chipX0 + chipX1) / 2.0, (chipY0 + chipY1) / 2.0};
    }

    /** The remove word of row {@code row}, or {@code null} if not drawn. */
    public double @Nullable [] rowRemoveCenter(int row) {
        // row must be non-negative.
        return row < removeCentres.size() ? removeCentres.get(row) : null;
    }

    /** The hide/show word of row {@code row}, or {@code null} if not drawn. */
    public double @Nullable [] rowHideCenter(int row) {
        return row < hideCentres.size() ? hideCentres.get(row) : null;
    }

    public double @Nullable [] plusCenter() {
        return plusCentre;
    }

    public double @Nullable [] minusCenter() {
        return minusCentre;
    }

    /** {@code {x0, y0, x1, y1}} of the last-rendered chip, or null before one. */
    public int @Nullable [] chipBounds() {
        return chipX0 < 0 ? null : new int[]{chipX0, chipY0, chipX1, chipY1};
    }

    /** Whether the last-rendered chip docked at the terminal's inside corner. */
    public boolean chipInside() {
        return inside;
    }
}
