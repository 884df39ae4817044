package dk.solmevia.ui.render;

import dk.solmevia.ask.InlineField;
import dk.solmevia.ask.Question;
import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * The lay-ups for the pinned question card: page chips, the question, its
 * options and an optional scrolling plan preview, as a {@link Laid}.
 */
public final class PinnedQuestionCard {

    /** Nothing hovered. */
    public static final int NONE = -1;
    /** The multi-select confirm row. */
    public static final int NEXT = 10;

    /** The inline field's row and input box. */
    public static final int FIELD = 11;
    /** The inline field's send arrow. */
    public static final int SEND = 12;

    /** The "Don't ask again" checkbox row - only present under an inline alternative. */
    public static final int DONT_ASK = 13;

    /**
     * The page-navigator chips take 20 + page, past the other hit ids, so
     * option rows and chips share one id space.
     */
    public static final int CHIP = 20;

    /** Drawn for a selected option and an answered page. */
    static final String CHECK = "\u2713";

    /** The send arrow. */
    static final String SEND_ARROW = "\u2192";

    /** Text inset inside the field box - the send arrow's column moves with it. */
    private static final int FIELD_PAD = 3;

    /** A chip's horizontal padding. */
    private static final int CHIP_PAD = 3;
    /** Gap between chips, across and down. */
    private static final int CHIP_GAP = 3;

    /** Whitespace - the card's wall inset; rects, scissors and hits offset by it. */
    static final int PAD = 5;

    /** Vertical padding of a row's text inside its band. */
    private static final int ROW_PAD_Y = 2;
    /** Gap between option rows. */
    private static final int ROW_GAP = 2;
    /** Option number and label inset from the option band's edge. */
    private static final int ROW_INSET = 4;

    /** The details body's bullet marker, inset inside the body band. */
    static final String BULLET = "\u2022";

    /** Separation between the details and the question. */
    private static final int PLAN_GAP = 4;

    /** Middot joining note segments. */
    static final String NOTE_SEPARATOR = " \u00b7 ";

    /** The fewest summary lines kept when the plan has to fit a height. */
    private static final int SUMMARY_MIN_LINES = 1;

    private PinnedQuestionCard() {
    }

    /** A laid-out card plus the handful of numbers a screen needs around it. */
    public record Card(Laid laid, int scrollMax, int viewTop, int viewBottom) {
    }

    /** Lay out the question card. */
    public static Laid layout(Question q, int hover, int width, FontSize fs, TextMetrics m) {
        // An unlimited height keeps room at Integer.MAX_VALUE, so the summary is never clamped,
        // the view is the whole plan and scrollMax is 0.
        return layout(q, hover, width, fs, m, Integer.MAX_VALUE, 0).laid();
    }

    /**
     * The testable lay-up: without a height limit every line shows, otherwise
     * the plan scrolls inside {@code maxHeight}. Its view is
     * {@code min(plan, max(2 lines, head, room))}.
     */
    public static Card layout(Question q, int hover, int width, FontSize fs, TextMetrics m,
            int maxHeight, int scroll) {
        return layout(q, hover, width, fs, m, maxHeight, scroll, false);
    }

    /**
     * As above, plus whether the plan field's caret is drawn.
     */
    public static Card layout(Question q, int hover, int width, FontSize fs, TextMetrics m,
            int maxHeight, int scroll, boolean caret) {
        // The inner width never drops below 30, so a very narrow card still wraps text instead of
        // laying it out at zero or negative width.
        int innerW = Math.max(30, width - 2 * PAD);
        int small = fs.small();
        int body = fs.body();
        Laid rest = new Laid();

        int y = 0;
        if (q.pages().size() > 1) {
            // Chips only appear for more than one page, and the question starts one gap below
            // their last row.
            y = chips(rest, q, hover, innerW, small, m) + CHIP_GAP;
        }
        // "◆ " wraps with the question text after it.
        y = MarkdownRenderer.text(rest, List.of(
                new Run("\u25C6 ", Face.REGULAR, body, ChatTheme.ACCENT),
                new Run(q.text(), Face.SEMIBOLD, body, -1)), 0, y, innerW, body, m);
        y += FIELD_PAD;

        boolean multi = q.multiSelect();
        // One string feeds both the multi-select hint and the confirm row, so the two always name
        // the same action.
        String next = Tr.of(q.lastOpenPage() ? "architect.ask.done" : "architect.ask.next").resolve();
        if (multi) {
            y = MarkdownRenderer.text(rest, List.of(new Run(Tr.of("architect.ask.multi_hint", next).resolve(), Face.REGULAR, small, ChatTheme.FAINT)), 0, y, innerW, small, m) + ROW_PAD_Y;
        }

        // Label column: a digit plus two spaces, measured from the face metrics.
        float numCol = m.width("4", Face.SEMIBOLD, body) + m.width("  ", Face.REGULAR, body);
        int textX = ROW_INSET + Math.round(numCol);
        List<Question.Option> options = q.options();
        Set<Integer> picked = q.selected(q.page());
        // With an inline field, slot 1 is the change row and slot 2 the
        // "Don't ask again" checkbox row.
        InlineField field = q.field();
        // Option rows use their index as the hit id, so hover values for options come straight
        // from the row index.
        for (int i = 0; i < options.size(); i++) {
            Question.Option o = options.get(i);
            if (i > 0) {
                y += ROW_GAP;
            }
            if (field != null && i == 1) {
                y = changeRow(rest, o.label(), field, hover, caret, textX, y, innerW, fs, m);
            } else if (field != null && i == 2) {
                y = dontAskRow(rest, q.dontAskAgain(), hover == DONT_ASK, textX, y, innerW, small, m);
            } else {
                // A row stays highlighted while it is picked, not only while it is hovered.
                y = row(rest, i, String.valueOf(i + 1), picked.contains(i) ? CHECK + " " + o.label() : o.label(), o.description(), hover == i || picked.contains(i), textX, y, innerW, fs, m);
            }
        }
        if (multi) {
            y += ROW_GAP;
            // Without a choice the action is dimmed and never highlights.
            boolean ready = q.canConfirm();
            // The confirm row has no number, and its label dims while the question cannot be
            // confirmed.
            y = row(rest, NEXT, "", next + " \u203a", null, ready && hover == NEXT, textX, y, innerW, fs, m, ready ? -1 : ChatTheme.FAINT);
        }
        if (!q.allowOther() && field == null) {
            // The hint naming the answer keys' range.
            y += FIELD_PAD;
            y = MarkdownRenderer.text(rest, List.of(new Run(Tr.of("architect.ask.hint", range(q)).resolve(), Face.REGULAR, small, ChatTheme.FAINT)), 0, y, innerW, small, m);
        }
        // restH is measured from 0 because the plan's height above it is not known yet; it is
        // shifted down once the plan is placed.
        int restH = y;

        Laid inner = new Laid();
        int top = 0;
        int scrollMax = 0;
        int viewTop = 0;
        int viewBottom = 0;
        Question.Details d = q.details();
        if (d != null) {
            int lh = m.lineHeight(body);
            // Room is the height left for the plan. For example, maxHeight 300 with PAD 5,
            // PLAN_GAP 4 and restH 150 gives 300 - 10 - 4 - 150 = 136. It can go negative.
            int room = maxHeight == Integer.MAX_VALUE
                    ? Integer.MAX_VALUE : maxHeight - 2 * PAD - PLAN_GAP - restH;
            // The summary gets the lines the room leaves after the scope line,
            // at least SUMMARY_MIN_LINES.
            int summaryLines = room == Integer.MAX_VALUE ? Integer.MAX_VALUE
                    : Math.max(SUMMARY_MIN_LINES, (room - scopeHeight(d, innerW, body, m) - ROW_PAD_Y) / lh);
            Laid plan = new Laid();
            // The plan is laid from y 0 in its own Laid, so op tops compare directly with the
            // scroll offset.
            int headH = head(plan, d, 0, innerW, body, -1, ChatTheme.TEXT, summaryLines, m);
            int planH = tail(plan, d, headH, innerW, body, small, ChatTheme.TEXT, m);
            // The view is at least two lines or the head, at most the whole plan.
            int view = Math.min(planH, Math.max(Math.max(2 * lh, headH), room));
            scrollMax = planH - view;
            // Clamp the scroll into range.
            int off = Math.max(0, Math.min(scroll, scrollMax));
            // Only ops wholly inside the view are kept: nothing half-crosses
            // the bottom.
            for (Laid.Op op : plan.ops()) {
                // An op that straddles either edge of the view is dropped, not clipped.
                if (op.top() >= off && op.bottom() <= off + view) {
                    inner.add(shift(op, -off));
                }
            }
            // viewTop and viewBottom are in card coordinates, offset by the wall inset like
            // everything else in inner.
            viewTop = PAD;
            viewBottom = PAD + view;
            // Without details, top stays 0 and the rest sits directly under the wall inset.
            top = view + PLAN_GAP;
        }
        inner.append(rest, 0, top);

        // Card height is the plan view plus its gap, then the rest, then the inset on both walls.
        int h = top + restH + 2 * PAD;
        Laid out = new Laid();
        MarkdownRenderer.card(out, 0, 0, width, h, ChatTheme.CARD_BG, ChatTheme.CARD_BORDER);
        out.append(inner, PAD, PAD);
        out.setHeight(h);
        return new Card(out, scrollMax, viewTop, viewBottom);
    }

    /** Moves an op vertically by {@code dy}. */
    private static Laid.Op shift(Laid.Op op, int dy) {
        if (op instanceof Laid.Text t) {
            return new Laid.Text(t.x(), t.y() + dy, t.height(), t.baseline(),
                    t.runs(), t.flags());
        }
        // Only Text and Rect ops are expected here; any other op kind fails this cast with a
        // ClassCastException.
        Laid.Rect r = (Laid.Rect) op;
        return new Laid.Rect(r.x0(), r.y0() + dy, r.x1(), r.y1() + dy, r.color());
    }

    /**
     * A plan in full: the overview, the scope and the bulleted body.
     *
     * @return next free y
     */
    static int details(Laid out, Question.Details d, int y, int width, int body, int small, int summaryColor, int itemColor, TextMetrics m) {
        // The full plan passes Integer.MAX_VALUE as the line cap, so the summary is never clamped.
        return tail(out, d, head(out, d, y, width, body, summaryColor, itemColor, Integer.MAX_VALUE, m), width, body, small, itemColor, m);
    }

    /** The overview (clamped to {@code summaryLines}) and the scope line. */
    private static int head(Laid out, Question.Details d, int y, int width, int body, int summaryColor, int scopeColor, int summaryLines, TextMetrics m) {
        if (d.summary() != null) {
            y = clamped(out, new Run(d.summary(), Face.REGULAR, body, summaryColor), y, width, summaryLines, m) + ROW_PAD_Y;
        }
        if (d.scope() != null) {
            y = MarkdownRenderer.text(out, List.of(new Run(d.scope(), Face.REGULAR, body, scopeColor)), 0, y, width, body, m) + ROW_PAD_Y;
        }
        return y;
    }

    /** Vertical cost of the scope line; the summary's allowance shrinks by it. */
    private static int scopeHeight(Question.Details d, int width, int body, TextMetrics m) {
        String scope = d.scope();
        // The scope is measured with RichText.wrap at the same width and size head uses, so the
        // summary allowance matches what head will draw.
        return scope == null ? 0
                : RichText.wrap(List.of(new Run(scope, Face.REGULAR, body, 0)), width, m).size()
                        * m.lineHeight(body) + ROW_PAD_Y;
    }

    /** {@link MarkdownRenderer#text} with a line cap: an ellipsis lands
     *  only when overflow is real. */
    private static int clamped(Laid out, Run run, int y, int width, int maxLines, TextMetrics m) {
        List<RichText.Line> lines = RichText.wrap(List.of(run), width, m);
        // When the text fits the cap, it takes the normal text path unchanged.
        if (lines.size() <= maxLines) {
            return MarkdownRenderer.text(out, List.of(run), 0, y, width, run.size(), m);
        }
        int lh = m.lineHeight(run.size());
        for (int i = 0; i < maxLines; i++) {
            RichText.Line l = lines.get(i);
            List<Run> runs = l.runs();
            // Only the last kept line is rebuilt. Trailing spaces go first so the ellipsis sits
            // against the word, then the whole line is fitted to the width. That line collapses
            // into a single run in the original style.
            if (i == maxLines - 1) {
                String last = runs.stream().map(Run::text).collect(Collectors.joining())
                        .stripTrailing();
                runs = List.of(run.withText(SuggestionPopup.fit(last + "\u2026", width, run.size(), m)));
            }
            // Flag 1 marks a line that continues its paragraph, as RichText sets it.
            out.add(new Laid.Text(0, y, lh, m.baseline(run.size()), runs,
                    l.continues() ? 1 : 0));
            y += lh;
        }
        return y;
    }

    /** The bullet body and the segment notes. */
    private static int tail(Laid out, Question.Details d, int y, int width, int body, int small, int itemColor, TextMetrics m) {
        // The item column starts after the bullet and one space, rounded up so the text never
        // overlaps the bullet.
        int col = ROW_INSET + (int) Math.ceil(m.width(BULLET + " ", Face.REGULAR, body));
        for (String item : d.items()) {
            out.add(new Laid.Text(ROW_INSET, y, m.lineHeight(body), m.baseline(body),
                    List.of(new Run(BULLET, Face.REGULAR, body, ChatTheme.ACCENT))));
            // Items keep at least 20 pixels of width and are spaced by half the row padding.
            y = MarkdownRenderer.text(out, List.of(new Run(item, Face.REGULAR, body, itemColor)), col, y, Math.max(20, width - col), body, m) + ROW_PAD_Y / 2;
        }
        if (!d.notes().isEmpty()) {
            // All notes share one small line, joined by middots, with half the row padding above
            // and below.
            y = MarkdownRenderer.text(out, List.of(new Run(String.join(NOTE_SEPARATOR, d.notes()), Face.REGULAR, small, ChatTheme.MUTED)), 0, y + ROW_PAD_Y / 2, width, small, m) + ROW_PAD_Y / 2;
        }
        return y;
    }

    /**
     * The hint's range - the question's own answer count (inline plan field
     * included), so it can never claim more options than the rows show.
     */
    public static String range(Question q) {
        int n = q.options().size();
        // One option gives "1" and four give "1–4", counting the inline field's slots.
        return n == 1 ? "1" : "1\u2013" + n;
    }

    private static int row(Laid out, int id, String number, String label, @Nullable String description, boolean highlighted, int textX, int y, int width, FontSize fs, TextMetrics m) {
        return row(out, id, number, label, description, highlighted, textX, y, width, fs, m, ChatTheme.TEXT);
    }

    private static int row(Laid out, int id, String number, String label, @Nullable String description, boolean highlighted, int textX, int y, int width, FontSize fs, TextMetrics m, int labelColor) {
        int body = fs.body();
        Laid content = new Laid();
        content.add(new Laid.Text(ROW_INSET, 0, m.lineHeight(body), m.baseline(body), List.of(new Run(number, Face.SEMIBOLD, body, ChatTheme.OPTION_NUMBER))));
        List<Run> runs = new ArrayList<>();
        runs.add(new Run(label, Face.REGULAR, body, labelColor));
        if (description != null && !description.isBlank()) {
            runs.add(new Run(" \u2013 " + description, Face.REGULAR, fs.small(), ChatTheme.MUTED));
        }
        // The label keeps at least 20 pixels of wrap width however narrow the band is.
        int textW = Math.max(20, width - textX - ROW_INSET);
        int cy = MarkdownRenderer.text(content, runs, textX, 0, textW, body, m);
        // Content is drawn ROW_PAD_Y below the band top, so the band ends ROW_INSET - ROW_PAD_Y
        // pixels below the text.
        int h = cy + ROW_INSET;

        // The band is drawn before the content so the text sits on top of it.
        MarkdownRenderer.rect(out, 0, y, width, y + h, highlighted ? ChatTheme.OPTION_HOVER : ChatTheme.OPTION_BG);
        out.append(content, 0, y + ROW_PAD_Y);
        // The full band hits, padding included.
        out.hit(new Laid.Hit(0, y, width, y + h, id));
        return y + h;
    }

    /** The page navigator: chips that wrap onto further rows as needed.
     *  Returns the next y. */
    private static int chips(Laid out, Question q, int hover, int width, int small, TextMetrics m) {
        int lh = m.lineHeight(small);
        int h = lh + ROW_PAD_Y;
        int x = 0;
        int y = 0;
        List<Question.Page> pages = q.pages();
        for (int i = 0; i < pages.size(); i++) {
            boolean answered = q.answer(i) != null;
            boolean current = i == q.page();
            // Only reachable pages highlight and get a hit.
            boolean reachable = q.reachable(i);
            String label = (answered ? CHECK + " " : "") + pages.get(i).header();
            // A chip is never wider than the row, and its label is fitted inside the chip minus
            // its padding.
            int w = Math.min(width, (int) Math.ceil(m.width(label, Face.REGULAR, small)) + 2 * CHIP_PAD);
            // A chip only wraps when something is already on the row, so a chip as wide as the row
            // still takes a row of its own.
            if (x > 0 && x + w > width) {
                x = 0;
                y += h + CHIP_GAP;
            }
            // The current page reads selected; reachable chips highlight on
            // hover; everything else sits in the recessed band.
            int bg = current ? ChatTheme.OPTION_HOVER
                    : reachable && hover == CHIP + i ? ChatTheme.OPTION_HOVER : ChatTheme.OPTION_BG;
            MarkdownRenderer.rect(out, x, y, x + w, y + h, bg);
            // Current and answered chips read white, reachable ones light,
            // the rest dim.
            int color = current ? -1
                    : answered ? -1
                    : reachable ? ChatTheme.TEXT : ChatTheme.FAINT;
            Face face = current ? Face.SEMIBOLD : Face.REGULAR;
            out.add(new Laid.Text(x + CHIP_PAD, y + ROW_PAD_Y / 2, lh, m.baseline(small),
                    List.of(new Run(SuggestionPopup.fit(label, w - 2 * CHIP_PAD, small, m),
                            face, small, color))));
            if (reachable) {
                // Chip hit ids are CHIP + page index, above every option and control id.
                out.hit(new Laid.Hit(x, y, x + w, y + h, CHIP + i));
            }
            x += w + CHIP_GAP;
        }
        // This returns the bottom of the last chip row with no gap; the caller adds CHIP_GAP.
        return y + h;
    }

    /**
     * The change alternative as a row - number, label, and beneath it the
     * field box with its send arrow at the right. Hits cover the arrow and
     * the whole row. Returns the next y.
     */
    private static int changeRow(Laid out, String label, InlineField field, int hover, boolean caret, int textX, int y, int width, FontSize fs, TextMetrics m) {
        int body = fs.body();
        int small = fs.small();
        int lh = m.lineHeight(body);
        int rowTop = y;
        // The option-row language: number and label share the row above the field.
        out.add(new Laid.Text(ROW_INSET, y + ROW_PAD_Y, lh, m.baseline(body),
                List.of(new Run("2", Face.SEMIBOLD, body, ChatTheme.OPTION_NUMBER))));
        // The label brightens while the field or its send arrow is the target.
        int labelColor = field.focused() || hover == FIELD || hover == SEND
                ? -1 : ChatTheme.TEXT;
        y = MarkdownRenderer.text(out, List.of(new Run(label, Face.REGULAR, body, labelColor)), textX, y + ROW_PAD_Y, Math.max(20, width - textX - ROW_INSET), body, m) + ROW_PAD_Y;
        // The box indents with the option text.
        int x0 = textX;
        int x1 = width - ROW_INSET;
        // The box is one line tall plus FIELD_PAD on each side, less ROW_PAD_Y: lh + 4 with the
        // current constants.
        int boxH = lh + 2 * FIELD_PAD - ROW_PAD_Y;
        int border = field.focused() ? ChatTheme.ACCENT : hover == FIELD ? ChatTheme.MUTED : ChatTheme.INPUT_BORDER;
        MarkdownRenderer.rect(out, x0, y, x1, y + boxH, border);
        // The border is the outer rect showing through a 1-pixel inset fill.
        MarkdownRenderer.rect(out, x0 + 1, y + 1, x1 - 1, y + boxH - 1, ChatTheme.OPTION_BG);

        // The arrow sits inside the right wall; the text clips before it and
        // scrolls to keep the caret reachable.
        float arrowW = m.width(SEND_ARROW, Face.SEMIBOLD, body);
        int arrowX = x1 - FIELD_PAD - Math.round(arrowW);
        int tx = x0 + FIELD_PAD;
        // The text area keeps at least 10 pixels even when the arrow leaves less.
        int tw = Math.max(10, arrowX - FIELD_PAD - tx);
        int ty = y + FIELD_PAD - ROW_PAD_Y / 2;
        String t = field.text();
        if (t.isEmpty()) {
            out.add(new Laid.Text(tx, ty, lh, m.baseline(body),
                    List.of(new Run(SuggestionPopup.fit(
                            Tr.of("architect.ask.plan.change_placeholder").resolve(), tw, small, m),
                            Face.REGULAR, small, ChatTheme.FAINT))));
        } else {
            // Slide the visible slice until the text up to the caret fits; the
            // selection is clamped into it.
            int cur = Math.min(field.cursor(), t.length());
            int from = 0;
            // This drops characters from the left until the text up to the caret fits, which keeps
            // the caret at or before the right edge.
            while (from < cur && m.width(t.substring(from, cur), Face.REGULAR, body) > tw) {
                from++;
            }
            int to = t.length();
            // This trims from the right but never past the caret, so the caret always stays inside
            // the slice.
            while (to > cur && m.width(t.substring(from, to), Face.REGULAR, body) > tw) {
                to--;
            }
            // The selection is clamped to the visible slice, so its rect never extends outside the
            // box.
            int s0 = Math.max(from, Math.min(to, field.selectionStart()));
            int s1 = Math.max(from, Math.min(to, field.selectionEnd()));
            if (s1 > s0) {
                int sx0 = tx + Math.round(m.width(t.substring(from, s0), Face.REGULAR, body));
                int sx1 = tx + Math.round(m.width(t.substring(from, s1), Face.REGULAR, body));
                // The selection rect is added before the text so the text reads over it.
                out.add(new Laid.Rect(sx0, ty, sx1, ty + lh, ChatTheme.OPTION_HOVER));
            }
            out.add(new Laid.Text(tx, ty, lh, m.baseline(body),
                    List.of(new Run(t.substring(from, to), Face.REGULAR, body, -1))));
            // The caret is only drawn when there is no selection.
            if (caret && field.focused() && s1 == s0) {
                int cx = tx + Math.round(m.width(t.substring(from, cur), Face.REGULAR, body));
                out.add(new Laid.Rect(cx, ty + 1, cx + 1, ty + lh - 1, -1));
            }
        }
        // An empty, focused field draws its caret just before the placeholder.
        if (t.isEmpty() && caret && field.focused()) {
            // The caret sits 1 pixel left of the text start so it does not cover the placeholder's
            // first glyph.
            out.add(new Laid.Rect(tx - 1, ty + 1, tx, ty + lh - 1, -1));
        }

        // The arrow is dim while the field is empty, white on hover.
        int arrowColor = field.isEmpty()
                ? ChatTheme.FAINT : hover == SEND ? -1 : ChatTheme.ACCENT;
        out.add(new Laid.Text(arrowX, ty, lh, m.baseline(body),
                List.of(new Run(SEND_ARROW, Face.SEMIBOLD, body, arrowColor)), 2));
        // The arrow's hit is added before the row's.
        out.hit(new Laid.Hit(arrowX - 1, y, x1, y + boxH, SEND));
        // The row hit spans from the number and label down to the box bottom, and overlaps the
        // arrow's hit.
        out.hit(new Laid.Hit(0, rowTop, x1, y + boxH, FIELD));
        return y + boxH;
    }

    /**
     * The "Don't ask again" row under an inline alternative: a checkbox and
     * its label in the row's text column.
     */
    private static int dontAskRow(Laid out, boolean ticked, boolean hovered, int textX, int y, int width, int small, TextMetrics m) {
        int lh = m.lineHeight(small);
        int top = y + ROW_PAD_Y / 2;
        out.add(new Laid.Text(ROW_INSET, top, lh, m.baseline(small),
                List.of(new Run("3", Face.REGULAR, small, ChatTheme.FAINT))));
        // The box keeps at least 5 pixels so the tick fill, inset by 2, still shows.
        int box = Math.max(5, lh - 2 * ROW_PAD_Y);
        int x = textX;
        // The box is centred on the label's line.
        int by = top + (lh - box) / 2;
        // Hover brightens the box's edge.
        int edge = hovered ? ChatTheme.TEXT : ChatTheme.MUTED;
        out.add(new Laid.Rect(x, by, x + box, by + box, edge));
        out.add(new Laid.Rect(x + 1, by + 1, x + box - 1, by + box - 1, ChatTheme.CARD_BG));
        if (ticked) {
            out.add(new Laid.Rect(x + 2, by + 2, x + box - 2, by + box - 2, ChatTheme.ACCENT));
        }
        int lx = x + box + ROW_INSET;
        int bottom = MarkdownRenderer.text(out, List.of(new Run(Tr.of("architect.ask.plan.dont_ask").resolve(), Face.REGULAR, small, hovered || ticked ? ChatTheme.TEXT : ChatTheme.MUTED)), lx, top, Math.max(20, width - lx - ROW_INSET), small, m);
        // The full row band is clickable - the box is a few pixels.
        out.hit(new Laid.Hit(0, y, width, bottom + 1, DONT_ASK));
        // The extra pixel is included in both the hit and the returned y, so the next row starts
        // just past the hit.
        return bottom + 1;
    }

}
