package dk.solmevia.map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A small flat map icon drawn with the screen-space GUI, so it stays one fixed size on screen.
 */
public final class MapIcon {
	/** On-screen footprint in GUI pixels. */
	public static final int W = 8, H = 7;

	private MapIcon() {}

	/**
	 * Draws the icon with its top-left corner at (x, y): two side panels in the given color, a
	 * darker middle strip, and a darker dot on each side panel.
	 */
	public static void draw(final GuiGraphicsExtractor g, final int x, final int y, final int color) {
		// The color's own alpha is kept for the panels and the strip.
		final int dark = darker(color);
		g.fill(x, y, x + 3, y + 6, color); // left panel
		g.fill(x + 3, y + 1, x + 5, y + 7, dark); // darker middle strip
		g.fill(x + 5, y, x + 8, y + 6, color); // right panel
		// A one-bit shift halves each channel, and the mask clears bits shifted in from the
		// channel above. So 0x808080 becomes 0x404040.
		final int hi = 0xFF000000 | ((color & 0x00FFFFFF) >> 1 & 0x007F7F7F); // opaque, half brightness
		g.fill(x + 1, y + 2, x + 2, y + 3, hi);
		g.fill(x + 6, y + 3, x + 7, y + 4, hi);
	}

	/** The color scaled to 3/5 of each channel, keeping alpha. */
	private static int darker(final int color) {
		// The unsigned shift keeps alpha from sign-extending. Example: a channel of 200 becomes
		// 120.
		final int a = color >>> 24, r = ((color >> 16) & 0xFF) * 3 / 5, gr = ((color >> 8) & 0xFF) * 3 / 5,
			b = (color & 0xFF) * 3 / 5;
		return (a << 24) | (r << 16) | (gr << 8) | b;
	}
}
