package dk.solmevia.markers;

import dk.solmevia.i18n.Tr;
import dk.solmevia.ui.render.ChatTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/// A thin strip shown while markers exist: one color swatch per set, the
/// marked-block count (with the label when there is a single set), and
/// one-click **Remove** / **Hide-Show** / opacity links on the right edge.
public final class MarkerStrip {

    private static final int PAD = 2;
    private static final int SWATCH = 6;
    private static final int BG = ChatTheme.withAlpha(0xFF0F1114, 0xE0);
    private static final int TEXT = 0xFFE8EBE6;
    private static final int DIM = ChatTheme.withAlpha(0xFFE8EBE6, 0x90);
    private static final int LINK = 0xFFE07A3F;
    private static final int LINK_HOVER = 0xFFF0975F;

    /**
     * Hit range of one drawn link: [x0, x1) in screen x. Clicks and hover accept 2 px of slack on
     * each side.
     */
    private record Link(int x0, int x1, Runnable action) {}

    private final MarkerText text = new MarkerText();
    private final Consumer<String> runCommand;

    private int x0, y0, w0;
    private final List<Link> links = new ArrayList<>();

    /// X ranges of the remove and hide links. `-1` until [#render] draws them
    /// (i.e. until marks exist and the strip is on screen).
    private int removeX0 = -1, removeX1 = -1, hideX0 = -1, hideX1 = -1;

    public MarkerStrip(Consumer<String> runCommand) {
        this.runCommand = runCommand;
    }

    private static @Nullable Markers markers() {
        final Markers m = MarkerFeature.markers();
        return m != null && !m.isEmpty() ? m : null;
    }

    /// Strip height. Zero when no marks exist, so no strip is shown at all.
    public int height() {
        return markers() == null ? 0 : text.lineH() + PAD * 2;
    }

    /// Render at `(x, y)` spanning `w`. No-ops without marks.
    public void render(final GuiGraphicsExtractor g, final Font font, final int x, final int y, final int w, final int mouseX, final int mouseY) {
        // Geometry and links are rebuilt every frame, so clicks only ever hit what the last render
        // drew.
        x0 = x;
        y0 = y;
        w0 = w;
        links.clear();
        // Only the start x is reset. A negative start is what makes the center getters return
        // null, so stale end values are never read.
        removeX0 = -1;
        hideX0 = -1;
        final Markers m = markers();
        if (m == null) {
            return;
        }
        final int lh = text.lineH();
        g.fill(x, y, x + w, y + lh + PAD * 2, BG);

        final int ly = y + PAD;
        int tx = x + PAD + 1;

        // color swatches, one per live set; hidden sets draw faded
        final List<Markers.MarkerSet> sets = m.sets();
        // With more than one set, remove and hide act on every set and the opacity link is
        // dropped.
        final boolean many = sets.size() > 1;
        for (final Markers.MarkerSet s : sets) {
            final int sy = ly + (lh - SWATCH) / 2;
            // Hidden sets keep their hue at alpha 0x50. Visible sets are forced fully opaque,
            // whatever alpha the set color carries.
            final int c = m.isHidden(s) ? ChatTheme.withAlpha(s.color(), 0x50) : 0xFF000000 | s.color();
            g.fill(tx, sy, tx + SWATCH, sy + SWATCH, c);
            tx += SWATCH + 2;
        }
        tx += PAD;

        // right-anchored links first, so the label knows how much room is left.
        // With several sets, remove/hide act on all and the opacity link is left out.
        int right = x + w - PAD - 1;
        // Links are laid out right to left. Each call returns the left x of what it drew, which
        // becomes the next right edge.
        right = addLink(g, font, many ? Tr.of("architect.markers.remove_all").resolve() : Tr.of("architect.markers.remove_one").resolve(),
            right, ly, lh, mouseX, mouseY, () -> runCommand.accept("/unmark"), true);
        right = addSep(g, font, right, ly, lh);
        final String hideKey = m.allHidden() ? (many ? "architect.markers.show_all" : "architect.markers.show")
            : (many ? "architect.markers.hide_all" : "architect.markers.hide");
        right = addLink(g, font, Tr.of(hideKey).resolve(), right, ly, lh, mouseX, mouseY, () -> m.setAllHidden(!m.allHidden()), false);
        if (!many) {
            right = addSep(g, font, right, ly, lh);
            right = addLink(g, font, Tr.of("architect.markers.opacity_link", m.opacity()).resolve(), right, ly, lh,
                mouseX, mouseY, () -> cycleOpacity(m), false);
        }

        // then the text fills whatever is left
        final int room = Math.max(0, right - 6 - tx);
        final String count = count(m);
        final String label = label(m);
        String line = count;
        if (label != null) {
            // Room left for the label after the count and its separator. If the label fits, it is
            // shown whole. With at least 30 px it is cut with an ellipsis. Below that, only the
            // count is shown.
            final int labelRoom = room - text.width(count) - text.width(" · ");
            if (labelRoom >= text.width(label)) {
                line = label + " · " + count;
            } else if (labelRoom >= 30) {
                line = text.fit(label, labelRoom) + " · " + count;
            }
        }
        // Fitted again because the count alone may be wider than the room.
        text.draw(g, font, text.fit(line, room), m.allHidden() ? DIM : TEXT, tx, ly, lh);
    }

    /// Opacity link: steps to the next opacity value, wrapping back to the
    /// faintest after the top.
    static void cycleOpacity(final Markers m) {
        // Wraps from the top back to 20. Otherwise it moves one step up, e.g. 60 → 80 and 100 →
        // 20.
        if (m.opacity() >= 100) {
            m.setOpacity(20);
        } else {
            m.stepOpacity(1);
        }
    }

    private int addLink(final GuiGraphicsExtractor g, final Font font, final String label, int right, final int ly,
                        final int lh, final int mx, final int my, final Runnable action, final boolean remove) {
        final int w = text.width(label);
        final int lx = right - w;
        // Same hit box as mouseClicked: 2 px slack, the full strip height, and nothing past the
        // strip's right edge.
        final boolean hover = mx >= lx - 2 && mx < right + 2 && my >= y0 && my < y0 + lh + PAD * 2 && mx < x0 + w0;
        text.link(g, font, label, lx, ly, lh, hover, LINK, LINK_HOVER);
        links.add(new Link(lx, right, action));
        // The hide link is added before the opacity link, so the first non-remove link recorded is
        // always hide.
        if (remove) {
            removeX0 = lx;
            removeX1 = right;
        } else if (hideX0 < 0) {
            hideX0 = lx;
            hideX1 = right;
        }
        return lx;
    }

    private int addSep(final GuiGraphicsExtractor g, final Font font, int right, final int ly, final int lh) {
        final String sep = " · ";
        final int lx = right - text.width(sep);
        text.draw(g, font, sep, DIM, lx, ly, lh);
        return lx;
    }

    /// `label · count`, or just the count when there is no single label —
    /// matching how the strip reads.
    static String summary(final Markers m) {
        final String label = label(m);
        return label == null ? count(m) : label + " · " + count(m);
    }

    private static String count(final Markers m) {
        return count(m.blocks()).resolve();
    }

    /// Block-count phrase ("1 block" / "123 blocks").
    static Tr count(final long n) {
        return n == 1 ? Tr.of("architect.markers.count_one") : Tr.of("architect.markers.count", n);
    }

    /// The label of the only set when exactly one exists, else `null`.
    private static @Nullable String label(final Markers m) {
        return m.sets().size() == 1 ? m.sets().get(0).label() : null;
    }

    /// Runs the link under a click inside the strip. `true` when consumed.
    public boolean mouseClicked(final double mx, final double my) {
        // Uses the geometry from the last render. Before the first render, or with no marks, there
        // are no links and the click passes through.
        if (links.isEmpty() || markers() == null || my < y0 || my >= y0 + text.lineH() + PAD * 2 || mx >= x0 + w0) {
            return false;
        }
        for (final Link l : links) {
            // The first link whose slackened range contains the click wins.
            if (mx >= l.x0() - 2 && mx < l.x1() + 2) {
                l.action().run();
                return true;
            }
        }
        return false;
    }

    /// Center of the **Remove** label, or `null` when the strip is not showing —
    /// `[cx, cy]` in screen pixels.
    public double @Nullable [] removeCenter() {
        // The y value is the vertical middle of the text line, below the top padding.
        return removeX0 < 0 ? null : new double[] { (removeX0 + removeX1) / 2.0, y0 + PAD + text.lineH() / 2.0 };
    }

    /// Center of the **Hide/Show** label, or `null` when the strip is not
    /// showing.
    public double @Nullable [] hideCenter() {
        return hideX0 < 0 ? null : new double[] { (hideX0 + hideX1) / 2.0, y0 + PAD + text.lineH() / 2.0 };
    }
}
