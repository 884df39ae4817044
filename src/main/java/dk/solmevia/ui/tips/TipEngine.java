package dk.solmevia.ui.tips;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.LongSupplier;

import org.jspecify.annotations.Nullable;

/**
 * What the tip card shows, and when, as a pure function of a clock and a {@link TipContext}:
 *
 * <ol>
 *   <li><b>Intro</b>: when a busy period starts, the fixed "keep playing" line.</li>
 *   <li><b>Busy</b>: while busy, every {@link #ROTATE_MS} the line swaps for a catalog tip. The
 *       card vanishes as soon as {@code busy} falls.</li>
 *   <li><b>Idle</b>: when not busy, a tip shows right away if none has been shown yet, otherwise
 *       once {@link #IDLE_GAP_MS} has passed since the last pick. It stays for
 *       {@link #IDLE_SHOW_MS}, fading out over the last {@link #FADE_MS}.</li>
 * </ol>
 */
public final class TipEngine {
	/** Busy-state rotation period. */
	public static final long ROTATE_MS = 25_000L;
	/** Minimum time between idle tip picks. */
	public static final long IDLE_GAP_MS = 120_000L;
	/** How long an idle tip stays on screen. */
	public static final long IDLE_SHOW_MS = 20_000L;
	/** Fade-out tail: alpha falls over the last 3 s of an idle tip. */
	public static final long FADE_MS = 3_000L;

	/** translation key plus 0..1 opacity */
	public record Line(String key, float alpha) {}

	private enum Mode { NONE, INTRO, BUSY_TIP, IDLE_TIP }

	private final LongSupplier clock;
	private final TipCounts counts;
	private final List<TipCatalog.Tip> catalog;

	private Mode mode = Mode.NONE;
	/** The shown line's key, null when nothing shows. */
	private @Nullable String key;
	private long since;
	private boolean wasBusy;
	/** Until the first pick an idle tip may show right away; afterwards only once per idle gap. */
	private boolean anyTipShown;
	private long lastTipAt;
	/** Last picked tip, excluded from the next pick when any alternative fits. */
	private @Nullable String lastId;

	public TipEngine(LongSupplier clock, TipCounts counts) {
		this(clock, counts, TipCatalog.ALL);
	}

	public TipEngine(LongSupplier clock, TipCounts counts, List<TipCatalog.Tip> catalog) {
		this.clock = clock;
		this.counts = counts;
		this.catalog = catalog;
	}

	/**
	 * Advances the machine one frame and returns what to draw (null for silence).
	 */
	public @Nullable Line update(TipContext ctx, boolean enabled, boolean busy) {
		long now = clock.getAsLong();
		if (!enabled) {
			mode = Mode.NONE;
			key = null;
			// Setting mode to NONE means that re-enabling during a busy period restarts with the
			// intro line.
			wasBusy = busy;
			return null;
		}
		if (busy) {
			// Starts the intro on a busy edge, and also when busy arrives while an idle tip or
			// nothing is showing.
			if (!wasBusy || mode == Mode.IDLE_TIP || mode == Mode.NONE) {
				mode = Mode.INTRO;
				key = TipCatalog.KEEP_PLAYING_KEY;
				since = now;
			} else if (now - since >= ROTATE_MS) {
				mode = Mode.BUSY_TIP;
				// Returns null when no tip fits. The card then stays empty until the next
				// rotation, since since is still reset.
				key = pick(ctx, now);
				since = now;
			}
			wasBusy = true;
			return key == null ? null : new Line(key, 1);
		}
		// Leaving busy drops the busy card at once. The idle gap is measured from the last pick,
		// so busy picks also delay the next idle tip.
		if (wasBusy) {
			wasBusy = false;
			mode = Mode.NONE;
			key = null;
		}
		if (mode == Mode.IDLE_TIP && key != null) {
			long shown = now - since;
			if (shown < IDLE_SHOW_MS) {
				long left = IDLE_SHOW_MS - shown;
				// Example: with 1.5 s left, alpha is 1500/3000 = 0.5.
				return new Line(key, left >= FADE_MS ? 1 : (float) left / FADE_MS);
			}
			mode = Mode.NONE; // shown long enough; wait for the next idle gap
			key = null;
		}
		// The first tip of the engine's life may appear immediately. After that, lastTipAt is set
		// by every pick, busy or idle.
		if (!anyTipShown || now - lastTipAt >= IDLE_GAP_MS) {
			String k = pick(ctx, now);
			// When nothing fits, no pick is recorded, so the check repeats on every frame.
			if (k != null) {
				mode = Mode.IDLE_TIP;
				key = k;
				since = now;
				return new Line(k, 1f);
			}
		}
		return null;
	}

	/**
	 * Picks a tip from the context-filtered, under-cap set, skipping the last pick when another
	 * fits: least-shown first, contextual tips before the evergreen tail, then catalog order.
	 * Returns null when no fitting tip is left.
	 */
	private @Nullable String pick(TipContext ctx, long now) {
		List<TipCatalog.Tip> fit = new ArrayList<>();
		for (TipCatalog.Tip t : catalog)
			if (t.fits().test(ctx) && !counts.exhausted(t.id())) fit.add(t);
		// The last pick is excluded only when it is not the sole candidate, so a lone remaining
		// tip may repeat.
		if (fit.size() > 1) fit.removeIf(t -> t.id().equals(lastId));
		if (fit.isEmpty()) return null;
		// List.sort is stable: ties keep catalog order, and false (contextual) sorts before true
		// (general).
		fit.sort(Comparator.comparingInt((TipCatalog.Tip t) -> counts.get(t.id()))
				.thenComparing(TipCatalog.Tip::general));
		TipCatalog.Tip chosen = fit.get(0);
		// Counted and written to disk at pick time, so a view counts even if the card is hidden
		// right after.
		counts.increment(chosen.id());
		lastId = chosen.id();
		anyTipShown = true;
		lastTipAt = now;
		return chosen.key();
	}
}
