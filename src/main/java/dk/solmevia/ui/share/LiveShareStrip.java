package dk.solmevia.ui.share;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.i18n.Tr;
import dk.solmevia.sharing.LiveShares;
import dk.solmevia.sharing.SharingClient;
import dk.solmevia.sharing.SharingFeature;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.render.ChatTheme;
import dk.solmevia.ui.render.Face;
import dk.solmevia.ui.render.Laid;
import dk.solmevia.ui.render.OpPainter;
import dk.solmevia.ui.render.Run;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/// The strip above the pane for the followed live share. A single line naming
/// the share, its actions on the right: the auto-update toggle, or, with an
/// update waiting, keep and update. Labels resolve at draw time, and the
/// height is one fixed line so the reserved gap never changes.
public final class LiveShareStrip {

    private static final int PAD = 2;
    /**
     * The theme background at alpha 224.
     */
    private static final int BG = ChatTheme.withAlpha(-15789804, 224);
    private static final int TEXT = ChatTheme.TEXT;
    private static final int LIVE = ChatTheme.OK;
    private static final int DIM = ChatTheme.withAlpha(TEXT, 144);

    /// A clickable word: its span at the fixed text size, and what it does.
    private record Link(String id, int x0, int x1, Runnable action) {
    }

    private final ChatFonts fonts = ChatFonts.get();
    private final List<Link> links = new ArrayList<>();
    /**
     * The bounds of the last render. Hover, click and linkCenter all test against these.
     */
    private int x0;
    private int y0;
    private int w0;

    private static @Nullable LiveShares live() {
        SharingClient c = SharingFeature.client();
        return c != null && c.enabled() ? c.live() : null;
    }

    private static LiveShares.@Nullable Followed shownShare() {
        LiveShares l = live();
        return l == null ? null : l.shown();
    }

    /// The strip's height — a fixed line, or zero when no share is shown.
    public int height() {
        // Zero also when sharing is absent or disabled, since live() is then null.
        return shownShare() == null ? 0 : lineH() + PAD * 2;
    }

    static String label(LiveShares.Followed f) {
        String author = f.author() == null
                ? Tr.of("architect.share.ui.author_unknown").resolve()
                : ShareCards.shown(f.author(), 16);
        String title = ShareCards.shown(f.title(), 40);
        if (f.pending()) {
            return Tr.of("architect.share.live.pending", author, title, f.seen()).resolve();
        }
        return Tr.of("architect.share.live.label", f.applied(), author, title).resolve();
    }

    public void render(GuiGraphicsExtractor g, Font font, int x, int y, int w,
            int mouseX, int mouseY) {
        x0 = x;
        y0 = y;
        w0 = w;
        // Cleared on every render, even when nothing is drawn, so a stale link can never fire
        // after the share goes away.
        links.clear();
        LiveShares l = live();
        LiveShares.Followed f = l == null ? null : l.shown();
        if (l == null || f == null) {
            return;
        }
        int lh = lineH();
        g.fill(x, y, x + w, y + lh + PAD * 2, BG);
        int ly = y + PAD;

        // Captured once, so each action targets the share that was drawn.
        String code = f.code();
        // What sits at the right edge, laid out right-to-left so the state
        // actions never need to measure the line they share it with.
        int right = x + w - 3;
        if (f.pending()) {
            // While pending, keep is rightmost, then a dot, then update to its left.
            right = link(g, font, "keep", Tr.of("architect.share.live.keep").resolve(),
                    right, ly, lh, mouseX, mouseY, () -> l.keep(code));
            right = sep(g, font, right, ly, lh);
            right = link(g, font, "update",
                    Tr.of(f.applying() ? "architect.share.live.updating"
                            : "architect.share.live.update").resolve(),
                    right, ly, lh, mouseX, mouseY, () -> l.update(code));
        } else {
            String key = f.follow() ? "architect.share.live.auto_on"
                    : "architect.share.live.auto_off";
            right = link(g, font, "auto", Tr.of(key).resolve(), right, ly, lh,
                    mouseX, mouseY, () -> l.setFollow(code, !f.follow()));
        }
        // The label takes what is left.
        int tx = x + 3;
        // Keep a 6 px gap before the actions. The room is never negative.
        int room = Math.max(0, right - 6 - tx);
        // A pending share's label is drawn in plain text colour, any other in the LIVE colour.
        draw(g, font, fit(label(f), room), f.pending() ? TEXT : LIVE, tx, ly, lh);
    }

    /// One clickable word ending at [right], lit and underlined while
    /// hovered; returns its left edge.
    private int link(GuiGraphicsExtractor g, Font font, String id, String label, int right,
            int ly, int lh, int mx, int my, Runnable action) {
        int w = width(label);
        int lx = right - w;
        // 2 px of slack on each side and the whole strip height, the same test mouseClicked uses.
        boolean hover = mx >= lx - 2 && mx < right + 2 && my >= y0 && my < y0 + lh + PAD * 2
                && mx < x0 + w0;
        draw(g, font, label, hover ? ChatTheme.LINK_HOVER : ChatTheme.LINK, lx, ly, lh);
        if (hover) {
            // The underline sits 1 px below the baseline of the text as draw centres it.
            int base = ly + (lh - fonts.lineHeight(size())) / 2
                    + fonts.baseline(size()) + 1;
            g.fill(lx, base, lx + w, base + 1, ChatTheme.LINK_HOVER);
        }
        // x1 is the right edge passed in, so spans are recorded as drawn.
        links.add(new Link(id, lx, right, action));
        return lx;
    }

    /// The dim dot between two links, returning its left edge.
    private int sep(GuiGraphicsExtractor g, Font font, int right, int ly, int lh) {
        String s = " · ";
        int lx = right - width(s);
        draw(g, font, s, DIM, lx, ly, lh);
        return lx;
    }

    /// A click on the strip: follow the one of its links the point lands on.
    /// Pending state has two (keep, update); quiet has one (the toggle).
    public boolean mouseClicked(double mx, double my) {
        // A click is ignored with no links, no shown share, outside the strip's band, or past its
        // right edge.
        if (links.isEmpty() || shownShare() == null
                || my < y0 || my >= y0 + lineH() + PAD * 2 || mx >= x0 + w0) {
            return false;
        }
        for (Link l : links) {
            // The first link in draw order wins.
            if (mx >= l.x0() - 2 && mx < l.x1() + 2) {
                l.action().run();
                return true;
            }
        }
        return false;
    }

    /// The screen centre of the link with id [id] as last drawn, or null.
    public double @Nullable [] linkCenter(String id) {
        for (Link l : links) {
            if (l.id().equals(id)) {
                // Horizontally the span centre, vertically the middle of the text line.
                return new double[]{(l.x0() + l.x1()) / 2.0,
                        y0 + PAD + lineH() / 2.0};
            }
        }
        return null;
    }

    /// `/live`: no args shows the followed share; `update`, `keep`, `follow`,
    /// `unfollow` and `stop` act on it; anything else prints the usage.
    /// Replies are system notes.
    static void command(CommandContext ctx, @Nullable String args) {
        LiveShares l = live();
        LiveShares.Followed f = l == null ? null : l.shown();
        if (l == null || f == null) {
            ctx.showSystemMessage(Tr.of("architect.share.live.none"));
            return;
        }
        // Null and blank both mean show. Case is folded with ROOT so the match does not depend on
        // the user's locale.
        String a = args == null ? "" : args.strip().toLowerCase(Locale.ROOT);
        switch (a) {
            case "" -> ctx.showSystemMessage(Tr.literal(LiveShareStrip.label(f)));
            case "update" -> {
                SharingClient.Result r = l.update(f.code());
                // Only not-connected is reported here. Other results give no reply.
                if (r == SharingClient.Result.NOT_CONNECTED) {
                    ctx.showSystemMessage(Tr.of("architect.error.not_connected"));
                }
            }
            case "keep" -> l.keep(f.code());
            case "follow" -> {
                l.setFollow(f.code(), true);
                ctx.showSystemMessage(Tr.of("architect.share.live.auto_on"));
            }
            case "unfollow" -> {
                l.setFollow(f.code(), false);
                ctx.showSystemMessage(Tr.of("architect.share.live.auto_off"));
            }
            case "stop" -> {
                l.stop(f.code());
                ctx.showSystemMessage(Tr.of("architect.share.live.stopped_following",
                        ShareCards.shown(f.title(), 40)));
            }
            default -> ctx.showSystemMessage(Tr.of("architect.share.live.usage"));
        }
    }

    private int size() {
        return fonts.size().small();
    }

    private int lineH() {
        // One px above the font's line height, and never below 10.
        return Math.max(10, fonts.lineHeight(size()) + 1);
    }

    private int width(String s) {
        return Math.round(fonts.width(s, Face.REGULAR, size()));
    }

    private String fit(String s, int max) {
        if (width(s) <= max) {
            return s;
        }
        int end = s.length();
        // Unlike the popup's fit, this can end at a bare "…" when nothing else fits.
        while (end > 0 && width(s.substring(0, end) + "…") > max) {
            end--;
        }
        return s.substring(0, end) + "…";
    }

    private void draw(GuiGraphicsExtractor g, Font font, String s, int color, int x, int top,
            int lh) {
        int sz = size();
        Laid l = new Laid();
        l.add(new Laid.Text(0, 0, fonts.lineHeight(sz), fonts.baseline(sz),
                java.util.List.of(new Run(s, Face.REGULAR, sz, color))));
        // Vertically centred in lh, the same way the underline offset is computed.
        OpPainter.paint(g, font, fonts, l, x, top + (lh - fonts.lineHeight(sz)) / 2,
                Integer.MIN_VALUE, Integer.MAX_VALUE);
    }
}
