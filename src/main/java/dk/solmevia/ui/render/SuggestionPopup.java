package dk.solmevia.ui.render;

import dk.solmevia.commands.CommandCompletion;
import dk.solmevia.commands.SlashCommands;

import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/// The autocomplete popup: a card floating above the terminal input box, each
/// suggestion one fixed-height row with its label and, after it, an optional
/// description, scrolled to the selection, with a thin scroll bar when there
/// are more rows than fit. Above the list, while editing `/name`, the syntax
/// line and description of the command under the cursor.
public final class SuggestionPopup {
    static final int PAD = 4;     // card inset
    static final int ROW_PAD = 2; // vertical padding inside a suggestion row
    static final int GAP = 6;     // gap between a row's label and its description

    private SuggestionPopup() {
    }

    /// The first visible suggestion index: [top], pulled into range so the whole
    /// window fits, then nudged just enough that [selected] is on screen.
    public static int windowTop(int top, int selected, int count, int rows) {
        // Clamp top to 0..max(0, count - rows) so the window never runs past the end. With count
        // 10, rows 6 and top 8, it becomes 4.
        int t = Math.max(0, Math.min(top, Math.max(0, count - rows)));
        // A negative selected means nothing is selected, so the clamped top is kept as it is.
        if (selected >= 0) {
            if (selected < t) {
                t = selected;
            } else if (selected >= t + rows) {
                // Scroll just far enough that the selection is the last visible row. With rows 6
                // and selected 9, this gives 4.
                t = selected - rows + 1;
            }
        }
        return t;
    }

    /// Lays out the popup. [syntax] is the active command's `/name args` line,
    /// or null to show just `/name`. Up to six rows of one shared height are
    /// shown, the window derived from [top] and kept on [selected]; each row
    /// is a hit target carrying its item index.
    public static Laid layout(CommandCompletion.View v, int selected, int top, int width, FontSize fs,
            TextMetrics m, Function<String, String> describe,
            @Nullable String syntax) {
        Laid inner = new Laid();
        int small = fs.small();
        // The syntax line's size never drops below 6, even when the small size is smaller.
        int code = Math.max(6, small);
        int lh = m.lineHeight(small);
        // The inner width stays at least 20 px, even when the card is narrower than its insets.
        int innerW = Math.max(20, width - PAD * 2);
        int y = 0;

        if (v.mode() == CommandCompletion.Mode.COMMAND && v.command() != null) {
            // Without a syntax line, fall back to the bare `/name`.
            String sx = syntax != null ? syntax : "/" + v.command();
            y = MarkdownRenderer.text(inner,
                    java.util.List.of(new dk.solmevia.ui.render.Run(
                            sx, dk.solmevia.ui.render.Face.MONO, code, ChatTheme.ACCENT_HOVER)),
                    0, y, innerW, code, m);
            String desc = describe.apply(SlashCommands.descriptionKey(v.command()));
            y = MarkdownRenderer.text(inner,
                    java.util.List.of(new dk.solmevia.ui.render.Run(
                            desc, dk.solmevia.ui.render.Face.REGULAR, small, ChatTheme.MUTED)),
                    0, y + 1, innerW, small, m);
            // Leave the 3 px separation only when rows follow the header.
            if (!v.items().isEmpty()) {
                y += 3;
            }
        }

        List<CommandCompletion.Item> items = v.items();
        // Show at most six rows. With no items there are zero rows, so the loop and the scroll bar
        // are both skipped.
        int rows = Math.min(6, items.size());
        int start = windowTop(top, selected, items.size(), rows);
        // Every row shares one height, for example 13 when lh is 9.
        int rowH = lh + ROW_PAD * 2;
        for (int i = start; i < start + rows; i++) {
            CommandCompletion.Item it = items.get(i);
            int ry = y;
            if (i == selected) {
                // The highlight reaches PAD / 2 into the card inset on each side, the same span as
                // the hit target below.
                MarkdownRenderer.rect(inner, -PAD / 2, ry, innerW + PAD / 2, ry + rowH,
                        ChatTheme.OPTION_HOVER);
            }
            float nameW = m.width(it.label(), Face.SEMIBOLD, small);
            Run name = new Run(it.label(), Face.SEMIBOLD, small,
                    i == selected ? -1 : ChatTheme.TEXT);
            if (it.descriptionKey() != null) {
                // The description starts GAP px after the label's rounded width.
                int descX = Math.round(nameW) + GAP;
                // fit returns an empty string when no room is left, and then only the label is
                // added.
                String d = fit(describe.apply(it.descriptionKey()), innerW - descX, small, m);
                // The label first, then the description cut to the room left
                // after it.
                inner.add(new Laid.Text(0, ry + ROW_PAD, lh, m.baseline(small),
                        java.util.List.of(name)));
                if (!d.isEmpty()) {
                    inner.add(new Laid.Text(descX, ry + ROW_PAD, lh, m.baseline(small),
                            java.util.List.of(new Run(d, Face.REGULAR, small,
                                    ChatTheme.MUTED))));
                }
            } else {
                inner.add(new Laid.Text(0, ry + ROW_PAD, lh, m.baseline(small),
                        java.util.List.of(name)));
            }
            // The hit carries the absolute item index, not the position within the window.
            inner.hit(new Laid.Hit(-PAD / 2, ry, innerW + PAD / 2, ry + rowH, i));
            y += rowH;
        }
        if (items.size() > rows) {
            // A thin bar at the right edge of the rows: the visible window's
            // place in the full list.
            int total = rows * rowH;
            // The bar length is the visible share of the list, at least 4 px. With 6 of 12 rows at
            // rowH 13, that is 78 * 6 / 12 = 39.
            int barH = Math.max(4, total * rows / items.size());
            // y - total is the top of the rows. The offset grows with start: at the last start (6
            // of 12), the bar sits at the bottom.
            int barY = y - total + (total - barH) * start
                    / Math.max(1, items.size() - rows);
            // A 1 px column at the right end of the highlight span.
            inner.add(new Laid.Rect(innerW + PAD / 2 - 1, barY, innerW + PAD / 2, barY + barH,
                    ChatTheme.MUTED));
        }

        Laid out = new Laid();
        // The content height plus the inset above and below.
        int h = y + PAD * 2;
        MarkdownRenderer.card(out, 0, 0, width, h, ChatTheme.CARD_BG, ChatTheme.CARD_BORDER);
        // The content is shifted by PAD on both axes to sit inside the card.
        out.append(inner, PAD, PAD);
        out.setHeight(h);
        return out;
    }

    /// [s] cut to [max] px, an ellipsis closing it, or empty when nothing
    /// fits — suggestion text never wraps.
    static String fit(String s, int max, int size, TextMetrics m) {
        if (m.width(s, Face.REGULAR, size) <= max) {
            return s;
        }
        // Drop one char at a time, remeasuring each candidate. end stays above 0, so a lone
        // ellipsis is never returned.
        for (int end = s.length() - 1; end > 0; end--) {
            // Trailing spaces are removed so the ellipsis never follows a space.
            String t = s.substring(0, end).stripTrailing() + "…";
            if (m.width(t, Face.REGULAR, size) <= max) {
                return t;
            }
        }
        return "";
    }
}
