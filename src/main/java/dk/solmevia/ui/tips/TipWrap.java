package dk.solmevia.ui.tips;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Word-wrap into a 2-line preview that keeps a whole first line and elides the remainder as one
 * string, with a single ellipsis glyph (…) so the fit measurement matches the rendered width.
 *
 * <p>Pure (a width function, no renderer) so the cap is testable.
 */
public final class TipWrap {
	/** The card shows at most this many lines. */
	public static final int MAX_LINES = 2;
	private static final String ELLIPSIS = "\u2026";

	private TipWrap() {}

	/** Word-wraps {@code text} to {@code maxW} measured by {@code width}, breaking a single word
	 * that alone exceeds the width by character so nothing overflows. */
	public static List<String> wrap(String text, double maxW, ToDoubleFunction<String> width) {
		List<String> lines = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		// Stripping first avoids an empty leading token; runs of spaces collapse. Blank text
		// yields no lines, and the card then has height 0.
		for (String word : text.strip().split(" +")) {
			if (word.isEmpty()) continue;
			String joined = cur.length() == 0 ? word : cur + " " + word;
			if (width.applyAsDouble(joined) <= maxW) {
				cur.setLength(0);
				cur.append(joined);
				continue;
			}
			if (cur.length() > 0) {
				lines.add(cur.toString());
				cur.setLength(0);
			}
			// The word may itself be wider than the line: fill greedily by code point.
			for (int i = 0; i < word.length(); ) {
				// Steps by code point so a surrogate pair is never split across lines.
				String ch = new String(Character.toChars(word.codePointAt(i)));
				// The non-empty check puts at least one code point on every line, even when that
				// single code point is wider than maxW.
				if (cur.length() > 0 && width.applyAsDouble(cur + ch) > maxW) {
					lines.add(cur.toString());
					cur.setLength(0);
				}
				cur.append(ch);
				i += ch.length();
			}
		}
		// The tail of a broken word stays in cur, so the following words can still join it.
		if (cur.length() > 0) lines.add(cur.toString());
		return lines;
	}

	/** Up to {@link #MAX_LINES}: line 1 verbatim, line 2 elided with … if anything remains. */
	public static List<String> fit(String text, double maxW, ToDoubleFunction<String> width) {
		List<String> all = wrap(text, maxW, width);
		// Two lines or fewer come back unchanged, with no ellipsis.
		if (all.size() <= MAX_LINES) return all;
		List<String> out = new ArrayList<>(all.subList(0, 1));
		StringBuilder rest = new StringBuilder();
		for (String l : all.subList(1, all.size())) rest.append(rest.length() == 0 ? "" : " ").append(l);
		String last = rest.toString();
		// Trim to fit the width with the ellipsis, then append it as one glyph.
		while (last.length() > 1 && width.applyAsDouble(last + ELLIPSIS) > maxW)
			last = last.substring(0, last.length() - 1).stripTrailing();
		out.add(last + ELLIPSIS);
		return out;
	}
}
