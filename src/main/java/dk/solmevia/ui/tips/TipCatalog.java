package dk.solmevia.ui.tips;

import java.util.List;
import java.util.function.Predicate;

/**
 * Every tip the card can show. Each tip is a translation key of its own ({@code
 * architect.tip.<id>}), so adding one means adding the key to the translations and appending a
 * line here.
 *
 * <p>All tip text is fixed, never generated.
 *
 * <p>Context decides what tips fit (an export tip means nothing before the first build). Each tip
 * is shown at most {@link TipCounts#MAX_SHOWS} times per client; after that it drops out.
 */
public final class TipCatalog {
	/** The only non-catalog line: shown when a busy period starts. */
	public static final String KEEP_PLAYING_KEY = "architect.tip.keep_playing";

	/**
	 * @param id     translation-key suffix and {@link TipCounts} key
	 * @param fits   whether this tip is worth showing for the current context
	 * @param general true for the evergreen tail; these sort after the contextual tips
	 */
	public record Tip(String id, Predicate<TipContext> fits, boolean general) {
		/**
		 * The id also keys TipCounts. Renaming a tip changes its translation key and leaves its
		 * stored show count behind under the old id.
		 */
		public String key() {
			return "architect.tip." + id;
		}
	}

	private TipCatalog() {}

	/**
	 * Evergreen tips fit every context. With general true, they sort after contextual tips that
	 * have the same show count.
	 */
	private static Tip general(String id) {
		return new Tip(id, c -> true, true);
	}

	/**
	 * A contextual tip is eligible only while fits holds. At equal show count it sorts ahead of
	 * the evergreen tail.
	 */
	private static Tip when(String id, Predicate<TipContext> fits) {
		return new Tip(id, fits, false);
	}

	/** The whole catalog, in rough teaching order (the engine re-sorts by showings). */
	public static final List<Tip> ALL = List.of(
		// Fresh player: no build yet
		when("example_house",  c -> !c.hasBuild()),
		when("example_bridge", c -> !c.hasBuild()),
		when("example_style",  c -> !c.hasBuild()),
		when("style", c -> !c.hasBuild()),

		// First build is down
		when("ghost_move", TipContext::hasBuild),
		when("ghost_layer", TipContext::hasBuild),
		when("ghost_parts", TipContext::hasBuild),
		when("ask_changes", TipContext::hasBuild),
		when("share", TipContext::hasBuild),
		when("builds", TipContext::hasBuild),

		// Survival
		when("materials_cmd",   c -> c.hasBuild() && c.survival()),
		when("materials_panel", c -> c.hasBuild() && c.survival()),

		// Area marks: the mark tips fit only while none exist, the unmark tip only while some do
		when("map_mark",       c -> c.hasBuild() && !c.areaMarks()),
		when("map_marks_more", c -> c.hasBuild() && !c.areaMarks()),
		when("unmark",         TipContext::areaMarks),

		// Creative shortcuts
		when("approve",     c -> c.creative() && c.hasBuild()),
		when("instabuild",  TipContext::creative),

		// Evergreen tail
		general("undo"),
		general("export"),
		general("model"),
		general("plan"),
		general("remember"),
		general("screenshots"),
		general("resize"),
		general("history"),
		general("tips_off")
	);
}
