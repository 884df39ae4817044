package dk.solmevia.map;

/**
 * Fits a ww x wd cell grid into the available pixels: when it is too large the cells are binned
 * by a whole step at one pixel per bin, otherwise it is drawn at the largest whole scale that
 * fits, clamped to [1, MAX_SCALE].
 */
public record MapScale(int scale, int step, int cols, int rows) {
	public static final int MAX_SCALE = 16;

	public static MapScale fit(final int availW, final int availH, final int ww, final int wd) {
		final int aw = Math.max(1, availW), ah = Math.max(1, availH);
		final int w = Math.max(1, ww), d = Math.max(1, wd);
		// Smallest step at which both axes fit at one pixel per cell.
		final int k = Math.max(1, Math.max(ceilDiv(w, aw), ceilDiv(d, ah)));
		if (k > 1) return new MapScale(1, k, ceilDiv(w, k), ceilDiv(d, k));
		// Example: 40 cells in 300 pixels gives scale 7.
		final int s = Math.max(1, Math.min(MAX_SCALE, Math.min(aw / w, ah / d)));
		return new MapScale(s, 1, w, d);
	}

	/**
	 * Valid only for positive values, since both callers pass numbers of at least 1.
	 */
	static final int ceilDiv(final int a, final int b) { return (a + b - 1) / b; }

	public int pixelsW() { return cols * scale; }

	public int pixelsH() { return rows * scale; }

	/** Zoom readout, or null when not binned. */
	public String ratio() {
		return step > 1 ? "1:" + step : null;
	}
}
