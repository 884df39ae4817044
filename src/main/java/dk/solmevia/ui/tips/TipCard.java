package dk.solmevia.ui.tips;

import dk.solmevia.ui.render.ChatTheme;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Data and pure geometry of the tip card: a bordered box with a lightbulb icon, a title row and
 * the body lines. Layout helpers live here (testable without a renderer); the single
 * {@link #paint paint} routine draws one card at an explicit position.
 */
public final class TipCard {
	/** Inner padding. */
	public static final int PAD = 4;
	/** Lightbulb icon width (px) and the gap before the label, kept literal so the card layout never depends on the font. */
	public static final int ICON_W = 7, ICON_GAP = 3;

	private TipCard() {}

	/** Card height for {@code textLines} body lines: 4 + title + lines + 4. 0 lines → no card. */
	public static int height(int textLines, int lineH) {
		// Example with lineH 9 and two body lines: 4*2 + (1 + 2)*9 = 35 px. The title row adds one
		// line to the count.
		return textLines <= 0 ? 0 : PAD * 2 + (1 + textLines) * lineH;
	}

	/** Width of the body text area for a card {@code cardW} wide. */
	public static int textWidth(int cardW) {
		// Subtracts padding on both sides plus the two 1-px border columns, so a 100-px card gives
		// 90. The floor of 8 keeps wrapping from ever getting a zero or negative width.
		return Math.max(8, cardW - PAD * 2 - 2);
	}

	/** A 7×9 pixel-art lightbulb (glass + screw base) painted with per-pixel fills by
	 * {@link #paint paint}, so the icon does not depend on any font glyph. */
	private static final String[] BULB = {
		"..###..", ".#####.", "#######", "#######", ".#####.", "..###..", "..ooo..", "..ooo..", "...o..."
	};

	/** Draws one text run, in the regular face or else the semibold one, at the given color and position. */
	public interface TextDrawer {
		void draw(String text, boolean regular, int color, int x, int y);
	}

	/**
	 * Paints one card at {@code x}, {@code y} (the caller owns anchoring & wrapping; {@code lines}
	 * are pre-wrapped body lines): border, dark panel, the lightbulb icon, the title and the body.
	 *
	 * @param w     full card width in pixels
	 * @param alpha overall card alpha, 0..1
	 */
	public static void paint(GuiGraphicsExtractor g, int x, int y, int w, int lineH,
			List<String> lines, String title, float alpha, TextDrawer text) {
		int h = height(lines.size(), lineH);
		if (h == 0) return;
		// Clamped to 0..255 so an alpha outside 0..1 cannot spill into the colour bits. For
		// example, 0.5 gives 128.
		int a = Math.max(0, Math.min(255, Math.round(alpha * 255)));
		// Border, then the dark panel inside it.
		g.fill(x, y, x + w, y + h, ChatTheme.withAlpha(0xFF4A515A, a * 144 / 255));
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, ChatTheme.withAlpha(0xFF1F2328, a * 224 / 255));
		// Centres the 9-row bulb in the title row: lineH 11 gives a 1-px offset. A row shorter
		// than the bulb pins it to the top instead of shifting it up.
		int iy = y + PAD + Math.max(0, (lineH - BULB.length) / 2);
		int bulb = ChatTheme.withAlpha(0xFFF2C744, a), base = ChatTheme.withAlpha(0xFFA9B0B8, a);
		for (int r = 0; r < BULB.length; r++)
			for (int c = 0; c < ICON_W; c++) {
				char ch = BULB[r].charAt(c);
				if (ch == '.') continue;
				// '#' pixels get the glass colour, and every other non-'.' pixel (the 'o' base)
				// gets the base colour.
				g.fill(x + PAD + c, iy + r, x + PAD + c + 1, iy + r + 1, ch == '#' ? bulb : base);
			}
		// The title starts past the icon and its gap, 14 px in from the card edge.
		text.draw(title, false, ChatTheme.withAlpha(0xFFE07A3F, a),
				x + PAD + ICON_W + ICON_GAP, y + PAD);
		int bodyArgb = ChatTheme.withAlpha(0xFFA9B0B8, a * 221 / 255);
		for (int i = 0; i < lines.size(); i++)
			text.draw(lines.get(i), true, bodyArgb,
					x + PAD + 1, y + PAD + (1 + i) * lineH);
	}
}
