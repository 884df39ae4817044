package dk.solmevia.ui.tips;

/**
 * The slice of game state the tip catalog keys off, so {@link TipEngine} stays a pure function of
 * clock + context. Platform code builds these from {@code GhostManager}/{@code MapSidebar}/
 * {@code Markers}/the client gamemode.
 *
 * @param hasBuild a build version exists (ghost version present)
 * @param creative creative gamemode
 * @param survival survival or adventure gamemode
 * @param areaMarks at least one area mark exists: a minimap mark or a marker set
 */
public record TipContext(boolean hasBuild, boolean creative, boolean survival, boolean areaMarks) {
	/**
	 * With every flag false, only the no-build tips and the evergreen tail fit.
	 */
	public static final TipContext NONE = new TipContext(false, false, false, false);
}
