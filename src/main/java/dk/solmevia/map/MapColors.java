package dk.solmevia.map;

/**
 * Pure color math shared by the map layers.
 */
public final class MapColors {
	/** Returned when a block has no MapColor (so it is opaque but has no color). */
	public static final int NONE_FALLBACK = 0xFFA9BCCB;

	private MapColors() {}

	/**
	 * Argb for one block. An empty cell is 0, which means see-through. A block with no map color
	 * uses NONE_FALLBACK. Anything else is its map color made opaque.
	 */
	public static int forBlock(final boolean empty, final boolean mapColorNone, final int mapColorRgb) {
		if (empty) return 0;
		if (mapColorNone) return NONE_FALLBACK;
		// The mask drops any alpha in the input, so 0x123456 becomes 0xFF123456.
		return 0xFF000000 | (mapColorRgb & 0x00FFFFFF);
	}

	/**
	 * Dim a color toward bg, so a cell drawn beneath the selected level reads as behind it.
	 */
	static final int DIM_BG = 153; // out of 256 toward bg (about 0.60 strength)
	/**
	 * Example: dimming a channel of 255 toward 0 gives 255*103 >> 8 = 102.
	 */
	public static int dim(final int c, final int bg) { return mix(c, bg, DIM_BG); }

	/** Blend from a toward b by w/256 (0 gives a); the result is opaque. */
	public static int mix(final int a, final int b, final int w) {
		// The weights always sum to 256, and >> 8 divides by 256. A w of 256 gives b exactly.
		final int r = ((((a >> 16) & 0xFF) * (256 - w) + ((b >> 16) & 0xFF) * w) >> 8);
		final int g = ((((a >> 8) & 0xFF) * (256 - w) + ((b >> 8) & 0xFF) * w) >> 8);
		final int bl = ((((a) & 0xFF) * (256 - w) + ((b) & 0xFF) * w) >> 8);
		return 0xFF000000 | (r << 16) | (g << 8) | bl;
	}

	/**
	 * Relief shade: scale a color's rgb by {@code percent}/100, each channel clamped to 255; the
	 * result is opaque. percent above 100 brightens, below darkens.
	 */
	public static int shade(final int color, final int percent) {
		// Example: percent 120 turns 200 into 240, and 250 into 300, which is clamped to 255.
		final int r = Math.min(255, ((color >> 16) & 0xFF) * percent / 100);
		final int g = Math.min(255, ((color >> 8) & 0xFF) * percent / 100);
		final int b = Math.min(255, (color & 0xFF) * percent / 100);
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

}
