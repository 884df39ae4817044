package dk.solmevia.ui;

import dk.solmevia.compat.gui.Cursors;
import dk.solmevia.compat.gui.Gfx;
import dk.solmevia.i18n.Tr;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.render.ChatSelection;
import dk.solmevia.ui.render.ChatTheme;
import dk.solmevia.ui.render.Face;
import dk.solmevia.ui.render.Laid;
import dk.solmevia.ui.render.OpPainter;
import dk.solmevia.ui.render.Run;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/** Selection, hover chips and copy/report icons over one laid log. */
final class ChatCopy {
	/**
	 * Copy icon glyph. Its hit box and backdrop are sized from font.width(ICON), so changing the
	 * glyph moves both together.
	 */
	static final String ICON = "⧉";
	/** The flag icon — the report action on a message. */
	static final String REPORT_ICON = "⚑";
	private static final int SELECTION = ChatTheme.SELECTION;
	/**
	 * How long the "copied" confirmation stays up. Each copy restarts the window from the current
	 * time.
	 */
	private static final long COPIED_MS = 1200;

	private final ChatFonts fonts;
	private @Nullable ChatSelection selection;
	private @Nullable Laid laid;
	private int x;
	private int startY;
	private int top;
	private int bottom;
	private boolean dragging;
	private long copiedUntil;
	private @Nullable Tr copiedText;
	/**
	 * A no-op until onReport wires one in, so a flag click before that does nothing and never
	 * throws.
	 */
	private Consumer<String> reporter = id -> {};
	/** Ids already reported — their flag is no longer offered. */
	private final Set<String> reported = new HashSet<>();

	ChatCopy(ChatFonts fonts) {
		this.fonts = fonts;
	}

	/** Mark an id reported without firing the reporter. */
	void markReported(String id) {
		reported.add(id);
	}

	/** Fired from the report icon with the message's report id. */
	void onReport(Consumer<String> reporter) {
		this.reporter = reporter;
	}

	/** Take a new layout; the selection carries over unless the geometry changed. */
	void relayout(Laid chat, List<ChatSelection.Span> spans, boolean geometryChanged) {
		laid = chat;
		// A fresh selection is built when there is none yet or the geometry changed. Otherwise the
		// current one is carried onto the new layout, so the user's highlight survives a plain
		// relayout.
		selection = selection == null || geometryChanged
			? new ChatSelection(chat, spans, fonts)
			: selection.relayout(chat, spans);
	}

	/** The log's last placed position. */
	void placed(int x, int startY, int top, int bottom) {
		this.x = x;
		this.startY = startY;
		this.top = top;
		this.bottom = bottom;
	}

	/** Is the mouse over the visible log at all. */
	boolean inLog(double mx, double my) {
		// Allows 2 px of slack left of the log's origin. No right edge is checked here.
		return laid != null && my >= top && my < bottom && mx >= x - 2;
	}

	/** Selection tint, behind the glyphs. */
	void renderHighlight(GuiGraphicsExtractor g) {
		ChatSelection s = selection;
		if (s == null) {
			return;
		}
		for (int[] r : s.highlight()) {
			g.fill(x + r[0], startY + r[1], x + r[2], startY + r[3], SELECTION);
		}
	}

	/** The copyable region under the mouse — code first, so a snippet inside a paragraph copies alone. */
	private Laid.@Nullable Copy hovered(double mx, double my) {
		Laid l = laid;
		if (l == null || my < top || my >= bottom) {
			return null;
		}
		Laid.Copy best = null;
		for (Laid.Copy c : l.copies()) {
			// The first matching region is kept unless a later matching region is code; then the
			// last matching code region wins. A code block inside a paragraph therefore beats the
			// paragraph.
			if (c.contains(mx - x, my - startY) && (best == null || c.code())) {
				best = c;
			}
		}
		return best;
	}

	/** The command under the mouse; null while the mouse is on a copy or report icon. */
	Laid.@Nullable Cmd commandAt(Font font, double mx, double my) {
		Laid l = laid;
		if (l == null || my < top || my >= bottom) {
			return null;
		}
		Laid.Copy c = hovered(mx, my);
		// Icons are tested first, so a click on a copy or flag icon is never also read as a
		// command click.
		if (c != null && (onIcon(font, c, mx, my) || onReport(font, c, mx, my))) {
			return null;
		}
		return commandIn(l.cmds(), mx - x, my - startY);
	}

	/** Screen-space centre of the newest visible command; null when none is visible. */
	double @Nullable [] commandPoint() {
		Laid l = laid;
		if (l == null) {
			return null;
		}
		// Walks from the end so the newest laid-out command wins. A command is skipped unless its
		// vertical centre lies within [top, bottom).
		for (int i = l.cmds().size() - 1; i >= 0; i--) {
			Laid.Cmd c = l.cmds().get(i);
			double py = startY + (c.y0() + c.y1()) / 2.0;
			if (py >= top && py < bottom) {
				return new double[]{x + (c.x0() + c.x1()) / 2.0, py};
			}
		}
		return null;
	}

	/** The command text under the mouse. */
	@Nullable String commandTextAt(Font font, double mx, double my) {
		Laid.Cmd c = commandAt(font, mx, my);
		return c == null ? null : c.command();
	}

	/** The command box covering a point. */
	static Laid.@Nullable Cmd commandIn(List<Laid.Cmd> cmds, double lx, double ly) {
		for (Laid.Cmd c : cmds) {
			if (c.contains(lx, ly)) {
				return c;
			}
		}
		return null;
	}

	/** Every command box belonging to the same row-wrapped chip as `hit`, so the chip highlights as one piece. Boxes are pushed in order, so a continuation starts lower than the previous box but within its height. */
	static List<Laid.Cmd> chipOf(List<Laid.Cmd> cmds, Laid.Cmd hit) {
		int i = cmds.indexOf(hit);
		int from = i;
		int to = i;
		// Grows backwards and then forwards while neighbours pass sameChip. The run found is
		// contiguous in list order.
		while (from > 0 && sameChip(cmds.get(from - 1), cmds.get(from))) {
			from--;
		}
		while (to + 1 < cmds.size() && sameChip(cmds.get(to), cmds.get(to + 1))) {
			to++;
		}
		return cmds.subList(from, to + 1);
	}

	private static boolean sameChip(Laid.Cmd a, Laid.Cmd b) {
		// Same command text, and b starts below a's top but no lower than a's bottom. Example: a
		// spans y 10..20; b at 20 joins, b at 10 (same row) does not.
		return a.command().equals(b.command()) && b.y0() > a.y0() && b.y0() <= a.y1();
	}

	/** Lift the chip under the mouse and name what a click does. */
	private void renderCommandHover(GuiGraphicsExtractor g, Font font, int mx, int my) {
		Laid.Cmd hit = commandAt(font, mx, my);
		if (hit == null) {
			return;
		}
		// laid is non-null here, because commandAt returned a hit.
		for (Laid.Cmd c : chipOf(laid.cmds(), hit)) {
			// White at alpha 48. The bottom pixel row of each box stays unfilled.
			g.fill(x + c.x0(), startY + c.y0(), x + c.x1(), startY + c.y1() - 1, ChatTheme.withAlpha(-1, 48));
		}
		Cursors.pointingHand(g);
		Gfx.tooltip(g, font, Component.literal(Tr.of("architect.chat.copy_command").resolve()), mx, my);
	}

	private int iconX(Laid.Copy c) {
		return x + c.x1() - 9;
	}

	private int iconY(Laid.Copy c) {
		// Clamped to one pixel below the view top, so the icon stays visible while a long block's
		// top is scrolled off.
		return Math.max(top + 1, startY + c.y0() + 2);
	}

	private boolean onIcon(Font font, Laid.Copy c, double mx, double my) {
		int ix = iconX(c);
		int iy = iconY(c);
		// Hit box is the glyph width plus 2 px each side and 12 px tall (iy-2 to iy+10). It must
		// match the fill in renderIcons.
		return mx >= ix - 2 && mx < ix + font.width(ICON) + 2 && my >= iy - 2 && my < iy + 10;
	}

	/** Non-code regions with a report id, and only once per id. */
	private boolean canReport(Laid.Copy c) {
		// A null report id, code blocks and ids already in `reported` never get a flag.
		return !c.code() && c.reportId() != null && !reported.contains(c.reportId());
	}

	/** The flag sits left of the copy icon — the same baseline, same hit-box shape. */
	private int reportX(Font font, Laid.Copy c) {
		// With the 2 px padding on each box, the 6 px offset leaves a 2 px gap between the flag's
		// box and the copy icon's box.
		return iconX(c) - font.width(REPORT_ICON) - 6;
	}

	private boolean onReport(Font font, Laid.Copy c, double mx, double my) {
		int rx = reportX(font, c);
		int iy = iconY(c);
		// canReport is checked first, so a flag stops taking clicks as soon as its id is marked
		// reported.
		return canReport(c) && mx >= rx - 2 && mx < rx + font.width(REPORT_ICON) + 2 && my >= iy - 2 && my < iy + 10;
	}

	/** Copy and report icons at the hovered block's end, plus the hover highlight of the command under the mouse. */
	void renderIcons(GuiGraphicsExtractor g, Font font, int mx, int my) {
		renderCommandHover(g, font, mx, my);
		Laid.Copy c = hovered(mx, my);
		if (c == null) {
			return;
		}
		int ix = iconX(c);
		int iy = iconY(c);
		boolean on = onIcon(font, c, mx, my);
		g.fill(ix - 2, iy - 2, ix + font.width(ICON) + 2, iy + 10, on ? 0xFF353B43 : 0xFF1F2328);
		g.text(font, ICON, ix, iy, on ? 0xFFFFFFFF : 0xFFA9B0B8, false);
		if (on) {
			Gfx.tooltip(g, font, Component.literal(Tr.of(c.code() ? "architect.chat.copy_code" : "architect.chat.copy").resolve()), mx, my);
		}
		if (canReport(c)) {
			int rx = reportX(font, c);
			boolean onR = onReport(font, c, mx, my);
			g.fill(rx - 2, iy - 2, rx + font.width(REPORT_ICON) + 2, iy + 10, onR ? 0xFF353B43 : 0xFF1F2328);
			g.text(font, REPORT_ICON, rx, iy, onR ? 0xFFFFFFFF : 0xFFA9B0B8, false);
			if (onR) {
				Gfx.tooltip(g, font, Component.literal(Tr.of("architect.chat.report").resolve()), mx, my);
			}
		}
	}

	/** The just-copied confirmation, right-aligned above `y`. */
	void renderCopied(GuiGraphicsExtractor g, Font font, int right, int y) {
		Tr t = copiedText;
		if (t == null || Util.getMillis() > copiedUntil) {
			return;
		}
		int small = fonts.size().small();
		String s = t.resolve();
		// +8 gives 4 px padding on each side; the text is painted at right - w + 4 to match.
		int w = Math.round(fonts.width(s, Face.REGULAR, small)) + 8;
		int h = fonts.lineHeight(small) + 2;
		g.fill(right - w, y - h, right, y, 0xFF4A515A);
		Laid l = new Laid();
		// A one-line throwaway layout, so the confirmation goes through the same painter and chat
		// fonts as log text.
		l.add(new Laid.Text(0, 0, fonts.lineHeight(small), fonts.baseline(small), List.of(new Run(s, Face.REGULAR, small, -1))));
		// MIN/MAX bounds mean nothing is clipped.
		OpPainter.paint(g, font, fonts, l, right - w + 4, y - h + 1, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	// ── mouse ────────────────────────────────────────────────────────────

	/** A click on an icon copies or reports and consumes; a plain single click on a command copies it; otherwise the click goes to the selection. */
	boolean mouseClicked(Font font, double mx, double my, int count, boolean shift) {
		// Priority order: copy icon, flag, single-click command copy, then selection.
		Laid.Copy c = hovered(mx, my);
		if (c != null && onIcon(font, c, mx, my)) {
			copy(c.text());
			return true;
		}
		if (c != null && onReport(font, c, mx, my)) {
			reporter.accept(c.reportId());
			return true;
		}
		Laid.Cmd cmd = commandAt(font, mx, my);
		// Double clicks and shift clicks on a command go to the selection instead of copying.
		if (cmd != null && count == 1 && !shift) {
			copy(cmd.command());
			return true;
		}
		ChatSelection s = selection;
		if (s != null && s.click(mx - x, my - startY, count, shift)) {
			// Only a single click starts a drag. Multi-click selections are not extended by
			// dragging.
			dragging = count == 1;
			return true;
		}
		return false;
	}

	/** Extend an in-progress drag-select; false when no drag owns the gesture. */
	boolean mouseDragged(double mx, double my) {
		ChatSelection s = selection;
		if (!dragging || s == null) {
			return false;
		}
		// Mouse y is clamped to [top, bottom-1], so dragging past the log's edge keeps selecting
		// up to the visible edge.
		s.drag(mx - x, Math.max(top, Math.min(bottom - 1, my)) - startY);
		return true;
	}

	/** True when a drag-select gesture owned the mouse; ends it. */
	boolean mouseReleased() {
		// Reports whether a drag was live so the caller can consume the release.
		boolean was = dragging;
		dragging = false;
		return was;
	}

	/** Release any selection highlight. */
	void clearSelection() {
		if (selection != null) {
			selection.clear();
		}
	}

	/** Copies a non-empty selection and returns true; false otherwise. */
	boolean copySelection() {
		ChatSelection s = selection;
		if (s == null || s.isEmpty()) {
			return false;
		}
		copy(s.text());
		return true;
	}

	private void copy(String text) {
		Clipboard.set(text);
		copiedText = Tr.of("architect.chat.copied");
		copiedUntil = Util.getMillis() + COPIED_MS;
	}

	/** Read access to the selection. */
	@Nullable ChatSelection selection() {
		return selection;
	}

	/** Screen point of the newest occurrence of `needle` in the log, `offset` characters in. Null when there is none or it is off-screen. */
	double @Nullable [] pointOf(String needle, int offset) {
		ChatSelection s = selection;
		if (s == null) {
			return null;
		}
		List<Laid.Text> lines = s.lines();
		// Only the newest line containing `needle` counts, and only its first match. If that point
		// is off-screen the result is null; older matches are not tried.
		for (int i = lines.size() - 1; i >= 0; i--) {
			Laid.Text t = lines.get(i);
			int at = t.text().indexOf(needle);
			if (at >= 0) {
				// The x position is the rendered width of the line's text up to `offset`
				// characters past the match start.
				double px = x + t.x() + s.width(t, at + offset);
				double py = startY + t.top() + t.height() / 2.0;
				return py >= top && py < bottom ? new double[]{px, py} : null;
			}
		}
		return null;
	}

	/** Centre of the copy icon of the newest region whose code flag matches `code`; null when there is none or it is off-screen. */
	double @Nullable [] iconOf(Font font, boolean code) {
		Laid l = laid;
		if (l == null) {
			return null;
		}
		List<Laid.Copy> cs = l.copies();
		for (int i = cs.size() - 1; i >= 0; i--) {
			Laid.Copy c = cs.get(i);
			if (c.code() == code) {
				double px = iconX(c) + font.width(ICON) / 2.0;
				double py = iconY(c) + 4;
				return py >= top && py < bottom ? new double[]{px, py} : null;
			}
		}
		return null;
	}
}
