package dk.solmevia.ui;

import dk.solmevia.chat.InputBuffer;
import dk.solmevia.chat.InputKeys;
import dk.solmevia.chat.TextWrapper;
import dk.solmevia.compat.gui.Input;
import dk.solmevia.feedback.FeedbackFeature;
import dk.solmevia.feedback.FeedbackPopup;
import dk.solmevia.i18n.Tr;
import dk.solmevia.ui.render.BrandButtonStyle;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.render.Face;
import dk.solmevia.ui.render.Laid;
import dk.solmevia.ui.render.MarkdownRenderer;
import dk.solmevia.ui.render.OpPainter;
import dk.solmevia.ui.render.Run;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The feedback popup as a graphical card. Rides the toast lane: {@link ToastCard.Slot}
 * places it beside the terminal and {@link ToastCard.Stack} owns its vertical space. Everything
 * lays out into an {@link Laid} of {@code Rect}/{@code Text} ops painted through
 * {@link OpPainter}; the wrapped text box scrolls vertically to keep the caret line visible.
 * Hit-rects from the last layout drive both hover highlights and mouse activation. Keyboard
 * goes through {@link InputKeys} — the same shortcuts as the chat box, word jumps, selection
 * and undo included.
 */
final class FeedbackPopupView {
    private static final int PAD = 4;
    private static final int GAP = 3;
    private static final int MAX_W = 210;
    private static final int BORDER = 0xFF4A515A;
    private static final int TILE = 0xFF2A2F36;
    private static final int TEXT_VISIBLE_LINES = 2;

    /**
     * Read once at class load; passed to InputKeys.map and the word-right and delete-word-forward
     * edits so those follow the platform's conventions.
     */
    private static final boolean MAC = Util.getPlatform() == Util.OS.OSX;

    /**
     * Hit-rects of the open card, recomputed on each render: {@code {x, y, w, h}} each.
     */
    record Rects(int x0, int y0, int x1, int y1, int[] close, int[][] tiles,
                 int[] text, int[] send, int[] cancel) {
    }

    private final ChatFonts fonts;
    private @Nullable Rects last;
    /**
     * First visible wrapped line of a multi-line draft — scrolls to keep the caret on a line.
     */
    private int textScroll;

    FeedbackPopupView(ChatFonts fonts) {
        this.fonts = fonts;
    }

    /**
     * The popup state, or {@code null} when feedback is off or the popup is not visible.
     */
    static @Nullable FeedbackPopup popup() {
        FeedbackFeature f = FeedbackFeature.get();
        return f != null && f.popup().visible() ? f.popup() : null;
    }

    /**
     * The open card's hit-rects from the last render, {@code null} when no card is open.
     */
    @Nullable Rects rects() {
        return last;
    }

    /**
     * The card's point for {@code part} — a tile, the text box, send, cancel, the
     * {@code card} header, or the close button. Parts that are not laid out resolve to
     * {@code null}.
     */
    double @Nullable [] point(String what) {
        Rects r = last;
        if (r == null || popup() == null) {
            return null;
        }
        int[] a = switch (what) {
            case "card" -> new int[]{r.x0(), r.y0(), r.x1() - r.x0(), r.y1() - r.y0()};
            case "text" -> r.text();
            case "send" -> r.send();
            case "cancel" -> r.cancel();
            case "close" -> r.close();
            // "tile1" to "tile5" map to tiles[0] to tiles[4] by their fifth character, so "tile3"
            // gives index 2. While collapsed those entries are null, so the part resolves to null.
            default -> what.matches("tile[1-5]") ? r.tiles()[what.charAt(4) - '1'] : null;
        };
        // Parts that are not laid out carry zero-size rects, so a width of zero or less means
        // absent.
        if (a == null || a[2] <= 0) {
            return null;
        }
        // The card aims at its header, left of the close button.
        return what.equals("card") ? new double[]{a[0] + a[2] / 3.0, a[1] + 6}
                : new double[]{a[0] + a[2] / 2.0, a[1] + a[3] / 2.0};
    }

    /**
     * Whether {@code (x, y)} is over the open card — true only while the popup is up.
     */
    boolean over(double x, double y) {
        Rects r = last;
        // Checks popup() as well as last, because last keeps its rects until the next draw runs.
        return popup() != null && r != null && x >= r.x0() && x < r.x1() && y >= r.y0() && y < r.y1();
    }

    /**
     * Draw the card into the toast lane. While it slides in beside the panel it is clipped to
     * the left of {@code leftEdge}.
     */
    void render(GuiGraphicsExtractor g, Font font, int panelX, int panelW, int leftEdge,
                ToastCard.Stack stack, int mouseX, int mouseY) {
        ToastCard.Slot slot = ToastCard.slot(leftEdge, panelX, panelW, MAX_W);
        FeedbackPopup sp = popup();
        // Clips only while the card is still sliding in (slide < 1) beside the panel. Once settled
        // it draws unclipped.
        boolean clip = slot.beside() && sp != null && sp.slide() < 1;
        if (clip) {
            // The scissor spans from the origin to leftEdge, so nothing right of leftEdge shows.
            g.enableScissor(0, 0, leftEdge, 0x3FFFFFFF);
        }
        draw(g, font, slot, stack, mouseX, mouseY);
        if (clip) {
            g.disableScissor();
        }
    }

    private void draw(GuiGraphicsExtractor g, Font font, ToastCard.Slot slot,
                      ToastCard.Stack stack, int mouseX, int mouseY) {
        FeedbackPopup p = popup();
        FeedbackFeature feature = FeedbackFeature.get();
        if (p == null || feature == null) {
            last = null;
            return;
        }
        int body = fonts.size().body();
        int small = fonts.size().small();
        int lh = fonts.lineHeight(body);
        int slh = fonts.lineHeight(small);
        int w = slot.w();
        // At slide 0 the card sits w + 12 right of its rest position, and at slide 1 it rests at
        // slot.x1(). For example, w 210 at slide 0.5 shifts it round(0.5 * 222) = 111.
        int slideX = (int) Math.round((1 - p.slide()) * (w + 12));
        int x1 = slot.x1() + slideX;
        int x0 = x1 - w;
        int cx = ToastCard.contentX(x0, PAD);
        int textW = w - PAD - 8;
        int closeW = lh + 2;

        boolean sent = p.state() == FeedbackPopup.State.SENT;
        boolean expanded = p.state() == FeedbackPopup.State.EXPANDED;
        String title = Tr.of(expanded ? "architect.feedback.title"
                : sent ? "architect.feedback.thanks" : "architect.feedback.prompt").resolve();
        // The title wraps closeW narrower than the body so its lines stay clear of the close
        // button.
        List<TextWrapper.Line> titleLines = TextWrapper.wrap(title, textW - closeW,
                s -> Math.round(fonts.width(s, Face.REGULAR, body)));

        int y0 = stack.peek();
        int y = y0 + PAD;
        int titleBottom = y + titleLines.size() * lh;

        int[] close;
        int[][] tiles = new int[5][];
        int[] textBox = null;
        int[] send = null;
        int[] cancel = null;
        List<TextWrapper.Line> privacy = List.of();
        String privacyBase = Tr.of("architect.feedback.privacy").resolve();
        // Privacy text already ending in sentence punctuation, an ideographic full stop included,
        // gets only a space before the second sentence. Other text gets ". ".
        String privacyText = privacyBase
                + (privacyBase.matches(".*[.!?。]$") ? " " : ". ")
                + Tr.of("architect.feedback.no_personal").resolve();
        int boxH = TEXT_VISIBLE_LINES * lh + 6;
        int bh = lh + 6;
        int bottom;
        if (expanded) {
            // Five rating tiles across the width, the draft box, the notice, send/cancel.
            y = titleBottom + GAP;
            int tx = cx;
            // Each tile gets an equal share of textW after the four gaps, clamped to 12..26. For
            // example, textW 198 gives (198 - 12) / 5 = 37, so tiles are 26 wide.
            int tw = Math.max(12, Math.min(26, (textW - 4 * GAP) / 5));
            for (int i = 0; i < 5; i++) {
                tiles[i] = new int[]{tx + i * (tw + GAP), y, tw, lh + 4};
            }
            y += lh + 4 + GAP;
            textBox = new int[]{cx, y, textW, boxH};
            y += boxH + GAP;
            privacy = TextWrapper.wrap(privacyText, textW,
                    s -> Math.round(fonts.width(s, Face.ITALIC, small)));
            y += privacy.size() * slh + GAP;
            // The two buttons split textW around one gap. For example, 198 gives 97 each, leaving
            // 1px of the odd remainder unused.
            int bw = (textW - GAP) / 2;
            send = new int[]{cx, y, bw, bh};
            cancel = new int[]{cx + bw + GAP, y, bw, bh};
            bottom = y + bh + PAD;
        } else {
            bottom = titleBottom + PAD;
        }
        // Claims the card's full height in the lane, so whatever stacks after it starts below.
        stack.next(bottom - y0);

        close = ToastCard.closeRect(x1, y0, PAD, lh);
        // Built in every state. Parts absent while collapsed get {0, 0, 0, 0}, which hit() and
        // point() treat as missing.
        this.last = new Rects(x0, y0, x1, bottom, close, tiles,
                textBox != null ? textBox : new int[]{0, 0, 0, 0},
                send != null ? send : new int[]{0, 0, 0, 0},
                cancel != null ? cancel : new int[]{0, 0, 0, 0});

        // Only a collapsed or sent card takes a whole-card hover. setHovered runs every frame, so
        // expanding turns it off.
        boolean hover = !expanded && mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < bottom;
        feature.setHovered(hover);
        ToastCard.paint(g, x0, y0, x1, bottom, sent ? ToastCard.Kind.OK : ToastCard.Kind.INFO, hover);

        for (int i = 0; i < titleLines.size(); i++) {
            text(g, font, titleLines.get(i).of(title), Face.SEMIBOLD, body, 0xFFFFFFFF,
                    cx, y0 + PAD + i * lh);
        }

        // A sent card has no close button, and mouseClicked ignores sent cards entirely.
        if (!sent) {
            boolean closeHover = hit(close, mouseX, mouseY);
            ToastCard.paintClose(g, font, close, closeHover);
        }
        if (!expanded) {
            return;
        }

        // Rating tiles: filled up to the selection, the frame highlighted while rating has focus.
        boolean ratingFocus = p.focus() == FeedbackPopup.Focus.RATING;
        for (int i = 0; i < 5; i++) {
            int[] t = tiles[i];
            // A rating of 3 fills tiles 0..2, and a rating of 0 fills none.
            boolean on = i < p.rating();
            Laid l = new Laid();
            MarkdownRenderer.rect(l, t[0], t[1], t[0] + t[2], t[1] + t[3],
                    on ? 0xFFE07A3F : ratingFocus ? 0xFFA8501F : BORDER);
            MarkdownRenderer.rect(l, t[0] + 1, t[1] + 1, t[0] + t[2] - 1, t[1] + t[3] - 1,
                    on ? 0xFFE07A3F : hit(t, mouseX, mouseY) ? 0xFF353B43 : TILE);
            // The rects are in screen coordinates, so the paint offset is 0. text() instead lays
            // out at 0,0 and offsets by x, y.
            OpPainter.paint(g, font, fonts, l, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
            String n = String.valueOf(i + 1);
            int nw = Math.round(fonts.width(n, Face.SEMIBOLD, body));
            text(g, font, n, Face.SEMIBOLD, body, on ? 0xFF1C0C03 : 0xFFE8EBE6,
                    t[0] + (t[2] - nw) / 2, t[1] + (t[3] - lh) / 2);
        }

        // The draft, scrolled to keep the caret line in view.
        renderTextBox(g, font, p, textBox, body, lh);

        // Privacy notice.
        int py = textBox[1] + textBox[3] + GAP;
        for (int i = 0; i < privacy.size(); i++) {
            text(g, font, privacy.get(i).of(privacyText), Face.ITALIC, small, 0xFFA9B0B8,
                    cx, py + i * slh);
        }

        // Send / Cancel.
        button(g, font, send, Tr.of("architect.feedback.send").resolve(), p.canSend(),
                p.focus() == FeedbackPopup.Focus.SEND, true, mouseX, mouseY);
        button(g, font, cancel, Tr.of("architect.feedback.cancel").resolve(), true, false, false, mouseX, mouseY);
    }

    private void renderTextBox(GuiGraphicsExtractor g, Font font, FeedbackPopup p, int[] box,
                               int body, int lh) {
        boolean focus = p.focus() == FeedbackPopup.Focus.TEXT;
        Laid frame = new Laid();
        MarkdownRenderer.rect(frame, box[0], box[1], box[0] + box[2], box[1] + box[3],
                focus ? 0xFFE07A3F : BORDER);
        MarkdownRenderer.rect(frame, box[0] + 1, box[1] + 1, box[0] + box[2] - 1, box[1] + box[3] - 1, 0xFF0F1114);
        OpPainter.paint(g, font, fonts, frame, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);

        InputBuffer in = p.text();
        int tx = box[0] + 4;
        int ty = box[1] + 3;
        // An empty draft shows the placeholder. When focused it still falls through so the caret
        // blinks over it.
        if (in.isEmpty()) {
            String ph = fit(Tr.of("architect.feedback.placeholder").resolve(), box[2] - 10, body);
            text(g, font, ph, Face.REGULAR, body, 0xFF6F767E, tx + 2, ty);
            if (!focus) {
                return;
            }
        }
        List<TextWrapper.Line> lines = TextWrapper.wrap(in.text(), box[2] - 8,
                s -> Math.round(fonts.width(s, Face.REGULAR, body)));
        int caretLine = TextWrapper.lineOf(lines, in.cursor());
        int visible = Math.min(lines.size(), TEXT_VISIBLE_LINES);
        // Keeps the caret line inside [textScroll, textScroll + visible). For example, with 5
        // lines and the caret on line 4, a scroll of 0 moves to 3.
        if (caretLine < textScroll) {
            textScroll = caretLine;
        } else if (caretLine >= textScroll + visible) {
            textScroll = caretLine - visible + 1;
        }
        // The clamp pulls the scroll back after the draft shrinks. A draft cut to one line returns
        // to 0.
        textScroll = Math.max(0, Math.min(textScroll, lines.size() - visible));

        // Draw the visible lines clipped to the box.
        g.enableScissor(box[0] + 1, box[1] + 1, box[0] + box[2] - 1, box[1] + box[3] - 1);
        for (int i = 0; i < visible; i++) {
            TextWrapper.Line l = lines.get(textScroll + i);
            String part = l.of(in.text());
            if (!part.isEmpty()) {
                text(g, font, part, Face.REGULAR, body, 0xFFFFFFFF, tx, ty + i * lh);
            }
        }
        // Blinks the caret: 500 ms shown, 500 ms hidden.
        if (focus && (Util.getMillis() / 500L) % 2 == 0) {
            TextWrapper.Line l = lines.get(caretLine);
            int cx = tx + Math.round(fonts.width(
                    in.text().substring(l.start(), Math.min(in.cursor(), l.end())), Face.REGULAR, body));
            int cy = ty + (caretLine - textScroll) * lh;
            int base = fonts.baseline(body);
            // A 1px caret around the glyph baseline — never the box's full height.
            g.fill(cx, cy + base - body, cx + 1, cy + base + Math.max(2, body / 4), 0xFFFFFFFF);
        }
        g.disableScissor();
    }

    private void button(GuiGraphicsExtractor g, Font font, int[] b, String label, boolean enabled,
                        boolean focus, boolean primary, int mx, int my) {
        int body = fonts.size().body();
        boolean hover = enabled && hit(b, mx, my);
        BrandButtonStyle st = BrandButtonStyle.of(primary
                ? BrandButtonStyle.Variant.PRIMARY : BrandButtonStyle.Variant.SECONDARY,
                enabled, hover, focus, false);
        Laid l = new Laid();
        MarkdownRenderer.rect(l, b[0], b[1], b[0] + b[2], b[1] + b[3], st.border());
        // The face stops 2px short of the bottom edge, and the shadow strip below fills those
        // rows.
        MarkdownRenderer.rect(l, b[0] + 1, b[1] + 1, b[0] + b[2] - 1, b[1] + b[3] - 2, st.face());
        // The shadow strip under the face.
        MarkdownRenderer.rect(l, b[0], b[1] + b[3] - 2, b[0] + b[2], b[1] + b[3], st.shadow());
        OpPainter.paint(g, font, fonts, l, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        String s = fit(label, b[2] - 4, body);
        int color = st.text();
        text(g, font, s, Face.SEMIBOLD, body, color,
                b[0] + (b[2] - Math.round(fonts.width(s, Face.SEMIBOLD, body))) / 2,
                b[1] + (b[3] - fonts.lineHeight(body)) / 2);
    }

    /**
     * Shortens by one character at a time, trimming trailing whitespace before the ellipsis. Text
     * that fits, including an empty string, comes back unchanged.
     */
    private String fit(String s, int max, int size) {
        if (fonts.width(s, Face.REGULAR, size) <= max) {
            return s;
        }
        // end > 0 keeps at least one character before the ellipsis. If even that does not fit, the
        // result is "".
        for (int end = s.length() - 1; end > 0; end--) {
            String t = s.substring(0, end).stripTrailing() + "…";
            if (fonts.width(t, Face.REGULAR, size) <= max) {
                return t;
            }
        }
        return "";
    }

    private void text(GuiGraphicsExtractor g, Font font, String s, Face face, int size, int color,
                      int x, int y) {
        Laid l = new Laid();
        l.add(new Laid.Text(0, 0, fonts.lineHeight(size), fonts.baseline(size),
                List.of(new Run(s, face, size, color))));
        OpPainter.paint(g, font, fonts, l, x, y, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private static boolean hit(int[] r, double x, double y) {
        // A null or zero-width rect never hits. The bounds are half-open, so the right and bottom
        // edges miss.
        return r != null && r[2] > 0 && x >= r[0] && x < r[0] + r[2] && y >= r[1] && y < r[1] + r[3];
    }

    // ---- activation --------------------------------------------------------

    /**
     * Mouse click on the open card: the card acts on what it hit and swallows the rest.
     * Returns {@code true} when the click landed on an unsent card.
     */
    boolean mouseClicked(double x, double y) {
        FeedbackPopup p = popup();
        FeedbackFeature f = FeedbackFeature.get();
        Rects r = this.last;
        // Sent cards and clicks off the card return false so the click reaches whatever lies
        // below.
        if (p == null || f == null || r == null || p.state() == FeedbackPopup.State.SENT
                || !over(x, y)) {
            return false;
        }
        // Close is checked before expand, so clicking the close button on a collapsed card closes
        // it instead of opening it.
        if (hit(r.close(), x, y)) {
            p.close();
            return true;
        }
        // On a collapsed card, a click anywhere else expands it.
        if (p.state() == FeedbackPopup.State.COLLAPSED) {
            p.expand();
            return true;
        }
        for (int i = 0; i < 5; i++) {
            if (hit(r.tiles()[i], x, y)) {
                p.setRating(i + 1);
                p.setFocus(FeedbackPopup.Focus.RATING);
                return true;
            }
        }
        if (hit(r.text(), x, y)) {
            p.setFocus(FeedbackPopup.Focus.TEXT);
            // Caret to the end of the draft.
            p.text().textEnd(false);
            return true;
        }
        if (hit(r.send(), x, y)) {
            doSend(p, f);
            return true;
        }
        if (hit(r.cancel(), x, y)) {
            p.cancel();
            return true;
        }
        // A click on empty space of the expanded card is still consumed.
        return true;
    }

    private static void doSend(FeedbackPopup p, FeedbackFeature f) {
        FeedbackPopup.Submission s = p.send();
        // A null submission is not forwarded to the feature.
        if (s != null) {
            f.send(s);
        }
    }

    // ---- keyboard ----------------------------------------------------------

    /**
     * Key press while the card is up. Esc backs out in any unsent state; the other keys only
     * act while expanded, where navigation runs through {@link InputKeys} on {@link Input.Key},
     * so the chat box's shortcuts (word jumps, text home/end, selection, undo) work in the draft.
     */
    boolean keyPressed(Input.Key e) {
        FeedbackPopup p = popup();
        FeedbackFeature f = FeedbackFeature.get();
        if (p == null || f == null || p.state() == FeedbackPopup.State.SENT) {
            return false;
        }
        if (e.isEscape()) {
            // Expanded: cancel; collapsed: close.
            if (p.state() == FeedbackPopup.State.EXPANDED) {
                p.cancel();
            } else {
                p.close();
            }
            return true;
        }
        // Other keys on a collapsed card return false and pass through.
        if (p.state() != FeedbackPopup.State.EXPANDED) {
            return false;
        }
        // Moves focus between the controls.
        if (e.key() == 43) {
            p.tab(e.hasShiftDown());
            return true;
        }
        InputKeys.Mapped m = InputKeys.map(e.key(), e.modifiers(), MAC);
        switch (p.focus()) {
            case RATING -> {
                switch (m.action()) {
                    case LEFT -> p.stepRating(-1);
                    case RIGHT -> p.stepRating(1);
                    case ENTER -> p.tab(false);
                    case SEND -> doSend(p, f);
                    default -> {
                        return true;
                    }
                }
            }
            case SEND -> {
                if (m.action() == InputKeys.Action.ENTER || m.action() == InputKeys.Action.SEND
                        || e.key() == 44) {
                    doSend(p, f);
                }
            }
            case TEXT -> textKey(p, f, m);
        }
        // Every key is consumed while expanded, unmapped ones included.
        return true;
    }

    private void textKey(FeedbackPopup p, FeedbackFeature f, InputKeys.Mapped m) {
        InputBuffer in = p.text();
        boolean sel = m.select();
        switch (m.action()) {
            case LEFT -> in.left(sel);
            case RIGHT -> in.right(sel);
            // Enter sends when possible, otherwise focus goes back to the rating.
            case ENTER, SEND -> {
                if (p.canSend()) {
                    doSend(p, f);
                } else {
                    p.setFocus(FeedbackPopup.Focus.RATING);
                }
            }
            case WORD_LEFT -> in.wordLeft(sel);
            case WORD_RIGHT -> in.wordRight(sel, MAC);
            // Line and text variants both move to the start or end of the whole draft.
            case LINE_START, TEXT_START -> in.textStart(sel);
            case LINE_END, TEXT_END -> in.textEnd(sel);
            case BACKSPACE -> in.backspace();
            case DELETE -> in.delete();
            case DELETE_WORD_BACK -> in.deleteWordBack();
            case DELETE_WORD_FORWARD -> in.deleteWordForward(MAC);
            case SELECT_ALL -> in.selectAll();
            // Copy and cut act only on a selection, so an empty press leaves the clipboard alone.
            case COPY -> {
                if (in.hasSelection()) {
                    Clipboard.set(in.selectedText());
                }
            }
            case CUT -> {
                if (in.hasSelection()) {
                    Clipboard.set(in.cut());
                }
            }
            // Paste goes through typeText like typed characters rather than straight into the
            // buffer.
            case PASTE -> p.typeText(Clipboard.get());
            case UNDO -> in.undo();
            case REDO -> in.redo();
            default -> {
            }
        }
    }

    /**
     * Printable char while the card is expanded — typed into the draft, or on the rating and
     * send controls the digits 1–5 set the rating. Always consumes the event.
     */
    boolean charTyped(int codepoint, boolean allowed, String asString) {
        FeedbackPopup p = popup();
        FeedbackFeature f = FeedbackFeature.get();
        if (p == null || f == null || p.state() != FeedbackPopup.State.EXPANDED) {
            return false;
        }
        switch (p.focus()) {
            case TEXT -> {
                if (allowed) {
                    p.typeText(asString);
                }
            }
            case RATING -> {
                // Maps the digit to its rating, so '4' gives 4. Other characters are ignored.
                if (codepoint >= '1' && codepoint <= '5') {
                    p.setRating(codepoint - '0');
                }
            }
            case SEND -> {
                // A digit while the button is focused still rates.
                if (codepoint >= '1' && codepoint <= '5') {
                    p.setRating(codepoint - '0');
                }
            }
        }
        // Consumes the event even when nothing changed, keeping typed characters from leaking past
        // the card.
        return true;
    }
}
