package dk.solmevia.sharing;

import dk.solmevia.compat.ChatEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Makes share codes in a chat line clickable. The line's styled segments are read through
 * {@link Component#visit} and joined into one string, which {@link ShareCodes#IN_TEXT} is
 * matched against; each matched character keeps its own style and gains a click event, a
 * hover and an underline. Lines over 4096 characters are never decorated, and a code that
 * overlaps text already carrying a click event stays untouched.
 */
public final class ChatDecorator {
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private ChatDecorator() {}

	private record Seg(Style style, String text) {}

	/**
	 * Wraps each share code in {@code line} in a click + hover. Returns {@code line}
	 * unchanged when there is nothing safe to decorate.
	 */
	public static Component decorate(Component line, Function<String, ClickEvent> click, Component hover) {
		List<Seg> segs = new ArrayList<>();
		StringBuilder full = new StringBuilder();
		line.visit((style, text) -> {
			// Empty pieces are skipped, so every segment covers at least one character and offsets
			// into full line up with the segments in order.
			if (!text.isEmpty()) {
				segs.add(new Seg(style, text));
				full.append(text);
			}
			// stop the walk once past the limit -- the tree can be arbitrarily long
			return full.length() > 4096 ? Optional.of(Boolean.TRUE) : Optional.empty();
		}, Style.EMPTY);
		if (full.length() > 4096) return line; // includes the truncated-walk case
		List<int[]> spans = new ArrayList<>(); // [start, end) of each code that may be decorated
		Matcher m = ShareCodes.IN_TEXT.matcher(full);
		while (m.find()) {
			if (!overlapsClick(segs, m.start(), m.end())) spans.add(new int[] {m.start(), m.end()});
		}
		if (spans.isEmpty()) return line;

		// Styles handed to the visitor are already resolved against their parents, so a flat list
		// of literals under an empty root renders like the original tree.
		MutableComponent out = Component.empty();
		int pos = 0;
		for (Seg s : segs) {
			int start = pos;
			int end = pos + s.text().length();
			// Offset in full up to which this segment's text has been emitted. Matcher.find yields
			// ascending, non-overlapping matches, which keeps cut moving forward only.
			int cut = start;
			for (int[] span : spans) {
				// Clips the span to this segment. A code split over segments [0,2) and [2,6) with
				// span [1,4) gives piece [1,2) here and [2,4) in the next, each keeping its own
				// style.
				int a = Math.max(span[0], start);
				int b = Math.min(span[1], end);
				if (a >= b) continue;
				if (a > cut) out.append(Component.literal(s.text().substring(cut - start, a - start)).setStyle(s.style()));
				// When fromDisplay returns null the piece is emitted with its original style and
				// nothing is added.
				String code = ShareCodes.fromDisplay(full.substring(span[0], span[1]));
				Style st = code == null
						? s.style()
						: s.style().withClickEvent(click.apply(code)).withHoverEvent(ChatEvents.showText(hover)).withUnderlined(true);
				out.append(Component.literal(s.text().substring(a - start, b - start)).setStyle(st));
				cut = b;
			}
			if (cut < end) out.append(Component.literal(s.text().substring(cut - start)).setStyle(s.style()));
			pos = end;
		}
		return out;
	}

	/** Whether any segment touching {@code [from, to)} already carries a click event. */
	private static boolean overlapsClick(List<Seg> segs, int from, int to) {
		int pos = 0;
		for (Seg s : segs) {
			int end = pos + s.text().length();
			// Half-open ranges intersect only when each starts before the other ends.
			if (end > from && pos < to && s.style().getClickEvent() != null) return true;
			pos = end;
		}
		return false;
	}
}
