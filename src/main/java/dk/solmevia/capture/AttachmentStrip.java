package dk.solmevia.capture;

import com.mojang.blaze3d.platform.NativeImage;

import dk.solmevia.compat.Keys;
import dk.solmevia.compat.gui.Gfx;
import dk.solmevia.compat.render.Images;
import dk.solmevia.i18n.Tr;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.render.ChatTheme;
import dk.solmevia.ui.render.Face;
import dk.solmevia.ui.render.Laid;
import dk.solmevia.ui.render.OpPainter;
import dk.solmevia.ui.render.Run;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The pending attachments, listed in the prompt panel's own type.
 *
 * <p>Text is drawn through {@link ChatFonts} in the regular face. Layout is one
 * attachment per line; image entries get a thumbnail to the left of their label
 * and a taller line. Every line ends in a remove button, and actionable entries
 * render as a link.
 */
public final class AttachmentStrip {
	private final ChatFonts fonts = ChatFonts.get();
	/** Logical height of a thumbnail. */
	private static final int THUMB_H = 18;
	/** Logical width of the image-preview column. */
	private static final int THUMB_MAX_W = 32;
	private static final int IMAGE_LINE_H = THUMB_H + 2;
	private static final int MIN_LINE_H = 10;
	private static final int PAD = 2;

	private static final int BG = ChatTheme.withAlpha(0xFF0F1114, 224);
	private static final int TEXT = 0xFFE8EBE6;
	private static final int HINT = 0xFFA9B0B8;
	private static final int THUMB_BORDER = ChatTheme.CARD_BORDER;
	private static final int X_COLOR = 0xFFA9B0B8;
	private static final int X_HOVER = 0xFFFF6B5E;
	/** Colour of a link's label; the host behind it stays muted. */
	private static final int LINK = 0xFFE07A3F;
	/** Link label colour while hovered. */
	private static final int LINK_HOVER = 0xFFF0975F;

	/**
	 * Snapshot from the last render. Clicks and hit tests use it, so they match the layout last
	 * drawn.
	 */
	private List<Captures.Chip> shown = List.of();
	private int x0;
	private int y0;
	private int w0;
	/** GL textures behind the image thumbnails, keyed by the thumb they show. */
	private final Map<PlayerImages.Thumb, Identifier> textures = new IdentityHashMap<>();
	/**
	 * Only ever increases, so each upload gets a fresh identifier from this strip.
	 */
	private int textureSeq;

	/**
	 * Height of the strip for the current chips; 0 when there are none.
	 */
	public int height() {
	return this.height(Captures.chips());
}

	/**
	 * The images hint, word-wrapped to the strip and kept to at most two lines.
	 */
	private List<String> hintLines(final Font font) {
		final String hint = Tr.of("architect.attach.images_hint").resolve();
		// Floor of 40 keeps wrapping sane before the first render, while w0 is still 0.
		final int max = Math.max(40, this.w0 - PAD * 3);
		List<String> out = new ArrayList<>();

		StringBuilder line = new StringBuilder();

		for (final String word : hint.split(" ")) {
			final String next = line.isEmpty() ? word : line + " " + word;
			// A word wider than max still starts a line, so no empty line is ever added.
			if (this.width(next) <= max || line.isEmpty()) {
				line = new StringBuilder(next);

				continue;
			}

			out.add(line.toString());
			line = new StringBuilder(word);
		}

		if (!line.isEmpty()) {
		out.add(line.toString());
	}
// Past two lines, the first is kept and the rest is joined into one line cut to max with an
// ellipsis.
if (out.size() > 2) {
		out = new ArrayList<>(List.of(out.getFirst(), this.fit(String.join(" ", out.subList(1, out.size())), max)));
	}

return out;
	}

	/** The chat's small font size. */
	private int size() {
		return this.fonts.size().small();
	}

	private int lineH() {
		return Math.max(MIN_LINE_H, this.fonts.lineHeight(this.size()) + 1);
	}

	/** Width of the string in the regular face, rounded. */
	private int width(final String s) {
		return Math.round(this.fonts.width(s, Face.REGULAR, this.size()));
	}

	private String fit(final String s, final int max) {
		if (this.width(s) <= max) {
			return s;
		}

		int end = s.length();

		// Trims from the end until text plus ellipsis fits; the result can be just the ellipsis.
		while (end > 0 && this.width(s.substring(0, end) + "\u2026") > max) {
			end--;
		}

		return s.substring(0, end) + "\u2026";
	}

	/**
	 * Draws the string in the chat font, vertically centred in a line of height {@code lh}.
	 */
	private void text(
		final GuiGraphicsExtractor g,
		final Font font,
		final String s,
		final int color,
		final int x,
		final int top,
		final int lh
	) {
		final int sz = this.size();
		final Laid l = new Laid();
		l.add(new Laid.Text(0, 0, this.fonts.lineHeight(sz), this.fonts.baseline(sz), List.of(new Run(s, Face.REGULAR, sz, color))));
		OpPainter.paint(g, font, this.fonts, l, x, top + (lh - this.fonts.lineHeight(sz)) / 2, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	private int height(final List<Captures.Chip> chips) {
		if (chips.isEmpty()) {
			return 0;
		}

		int h = PAD * 2;
		boolean images = false;

		for (final Captures.Chip c : chips) {
			h += c.image() ? IMAGE_LINE_H : this.lineH();
			// The hint is shown when any chip is an image or actionable, which render tracks the
			// same way.
			images |= c.image() || c.action() != null;
		}

		// Line count uses the w0 from the last render, so height can differ before the strip has
		// been drawn.
		return images ? h + this.lineH() * this.hintLines(Minecraft.getInstance().font).size() : h;
	}

	public void render(
		final GuiGraphicsExtractor g,
		final Font font,
		final int x,
		final int y,
		final int w,
		final int mouseX,
		final int mouseY
	) {
		this.shown = Captures.chips();
		this.x0 = x;
		this.y0 = y;
		this.w0 = w;

		// Runs before the empty check, so textures of just-removed chips are freed even when no
		// chip is left.
		this.releaseUnused();

		if (this.shown.isEmpty()) {
			return;
		}

		// Uses the same height() as callers, so the background covers exactly the rows and hint
		// lines drawn below.
		g.fill(x, y, x + w, y + this.height(this.shown), BG);

		int ly = y + PAD;
		boolean images = false;

		for (int i = 0; i < this.shown.size(); ++i) {
			final Captures.Chip c = this.shown.get(i);

			/* A thumbnail line is taller than a font line, so rows vary. */
			final int lh = c.image() ? IMAGE_LINE_H : this.lineH();
			int tx = x + 1 + PAD;

			if (c.image()) {
			images = true;
			// Text starts after the thumbnail's drawn width plus 2 × PAD of spacing.
			tx += this.drawThumb(g, c.thumb(), tx, ly + (lh - THUMB_H) / 2) + PAD * 2;
		}

			final boolean action = c.action() != null; // an actionable chip renders as a link
			images |= action;
			/* Room for text before the remove button. */
			final int maxW = x + w - 12 - tx;

			if (action) {
				final boolean hoverLabel = this.hitLabel(i, mouseX, mouseY);
				/* The label reads as a link, underlined while hovered; the host
				 * and path follow in the hint colour. */
				final int color = hoverLabel ? LINK_HOVER : LINK;
				final String host = c.host() == null ? "" : c.host();
				final String path = c.path() == null ? "" : c.path();
				final int hostW = Math.min(this.width(host), maxW);
				final int tail = path.isEmpty() ? 0 : this.width("/\u2026");
				// The question gets what is left after the host and, when there is a path, a "/…"
				// tail.
				final String question = this.fit(c.label().resolve(), Math.max(0, maxW - hostW - tail - PAD * 2));
				final int qW = this.width(question);
				/* The whole path renders when it fits; otherwise it is cut to the
				 * room left, or dropped when not even an ellipsis fits. */
				final int room = maxW - qW - PAD * 2 - hostW;
				final String link = host
					+ (this.width(path) <= room ? path : room >= this.width("\u2026") ? this.fit(path, room) : "");

				this.text(g, font, question, color, tx, ly, lh);
				this.text(g, font, link, HINT, tx + qW + PAD * 2, ly, lh);

				if (hoverLabel) {
					// Underline sits one pixel below the baseline of the vertically centred text.
					final int base = ly
						+ (lh - this.fonts.lineHeight(this.size())) / 2
						+ this.fonts.baseline(this.size())
						+ 1;
					g.fill(tx, base, tx + qW, base + 1, LINK_HOVER);
				}
			} else {
				this.text(
					g,
					font,
					this.fit(i + 1 + " " + c.label().resolve(), maxW),
					TEXT,
					tx,
					ly,
					lh
				);
			}
			final boolean hover = this.hitX(i, mouseX, mouseY);
			// Drawn inside the 12-pixel remove column that hitX tests.
			this.text(g, font, "\u00D7", hover ? X_HOVER : X_COLOR, x + w - 9, ly, lh);

			ly += lh;
		}

		if (images) {
		for (final String hint : this.hintLines(font)) {
			this.text(g, font, hint, HINT, x + PAD + 1, ly, this.lineH());
			ly += this.lineH();
		}
	}
	}

	/**
	 * Draws the thumbnail, keeping its aspect within the strip's small budget.
	 *
	 * @return the drawn width
	 */
	private int drawThumb(final GuiGraphicsExtractor g, final PlayerImages.@Nullable Thumb t, final int x, final int y) {
		final int dw;
		final int dh;

		if (t == null) {
			dw = THUMB_MAX_W;
			dh = THUMB_H;
		} else {
			// Fits within 32×18 keeping aspect. Example: 64×64 scales by 0.28125 to 18×18; 100×20
			// scales by 0.32 to 32×6.
			final double scale = Math.min((double) THUMB_MAX_W / t.width(), (double) THUMB_H / t.height());
			// A floor of 1 keeps very long or tall images from collapsing to zero size.
			dw = Math.max(1, (int) Math.round(t.width() * scale));
			dh = Math.max(1, (int) Math.round(t.height() * scale));
		}

		g.fill(x - 1, y - 1, x + dw + 1, y + dh + 1, THUMB_BORDER); // border keeps a pale thumbnail's edge visible on the dark panel

		if (t == null) {
			g.fill(x, y, x + dw, y + dh, 0xFF2A2F36);

			return dw;
		}

		// Uploaded once per thumb object and reused on later frames until releaseUnused drops it.
		final Identifier id = this.textures.computeIfAbsent(t, this::upload);
		// The whole thumb is the source region, scaled down to dw×dh.
		Gfx.blit(g, id, x, y, 0, 0, dw, dh, t.width(), t.height(), t.width(), t.height());

		return dw;
	}

	private Identifier upload(final PlayerImages.Thumb t) {
		/* The capture is RGB; the texture format is RGBA with alpha forced to opaque. */
		final NativeImage img = new NativeImage(t.width(), t.height(), false);
		final int[] px = t.rgb();

		for (int y = 0; y < t.height(); ++y) {
		for (int x = 0; x < t.width(); ++x) {
			// Alpha is forced to 0xFF so the thumbnail is fully opaque.
			Images.setArgb(img, x, y, 0xFF000000 | px[(y * t.width()) + x]);
		}
	}
		/* Each upload gets a fresh identifier in Architect's namespace. */
		final Identifier id = Keys.of("architect", "attachment_thumb_" + (this.textureSeq++));
		Minecraft.getInstance().getTextureManager().register(id, Gfx.texture("Architect attachment preview", img));

		return id;
	}

	/**
	 * Releases the textures of thumbnails that are no longer shown.
	 */
	private void releaseUnused() {
		if (this.textures.isEmpty()) {
			return;
		}

		final List<PlayerImages.Thumb> gone = new ArrayList<>();

		for (final PlayerImages.Thumb t : this.textures.keySet()) {
		// Identity match, consistent with the IdentityHashMap keys.
		if (this.shown.stream().noneMatch(c -> c.thumb() == t)) {
			gone.add(t);
		}
	}

		for (final PlayerImages.Thumb t : gone) {
		// Removal happens after the key scan, so the map is not changed while its key set is
		// iterated.
		Minecraft.getInstance().getTextureManager().release(this.textures.remove(t));
	}
	}

	/** Releases every thumbnail texture. */
	public void close() {
		for (final Identifier id : this.textures.values()) {
		Minecraft.getInstance().getTextureManager().release(id);
	}

		// Clearing prevents releaseUnused from releasing these identifiers a second time.
		this.textures.clear();
	}

	/**
	 * @return whether a chip's remove button or action was clicked
	 */
	public boolean mouseClicked(final double mx, final double my) {
	for (int i = 0; i < this.shown.size(); ++i) {
	if (this.hitX(i, mx, my)) {
	// Re-reads the chips at once, so a second click before the next render does not hit the
	// removed chip.
	this.shown.get(i).remove().run();
	this.shown = Captures.chips();

		return true;
		}

	final Runnable action = this.shown.get(i).action();
	// The remove button is tested first for each chip; the label area stops short of that column
	// anyway.
	if (action != null && this.hitLabel(i, mx, my)) {
	action.run();
	this.shown = Captures.chips();

		return true;
		}
		}

	return false;
	}

	/**
	 * The chip's line, minus the remove button.
	 */
	private boolean hitLabel(final int i, final double mx, final double my) {
		final int ly = this.lineTop(i);
		final int lh = this.shown.get(i).image() ? IMAGE_LINE_H : this.lineH();

		return mx >= this.x0 && mx < this.x0 + this.w0 - 12 && my >= ly && my < ly + lh;
	}

	/**
	 * A point on the label of the chip at {@code i}, or null past the end of the list.
	 */
	public double @Nullable [] labelCenter(final int i) {
	if (i < 0 || i >= this.shown.size()) {
	return null;
	}

	final int lh = this.shown.get(i).image() ? IMAGE_LINE_H : this.lineH();

	// A fixed 20 pixels in from the strip edge, vertically centred in the chip's row.
	return new double[] {this.x0 + 20.0, this.lineTop(i) + lh / 2.0};
	}

	/**
	 * Sums earlier row heights, since image rows are taller; cost grows with i.
	 */
	private int lineTop(final int i) {
		int ly = this.y0 + PAD;

		for (int k = 0; k < i; ++k) {
		ly += this.shown.get(k).image() ? IMAGE_LINE_H : this.lineH();
	}

		return ly;
	}

	private boolean hitX(final int i, final double mx, final double my) {
		final int ly = this.lineTop(i);
		final int lh = this.shown.get(i).image() ? IMAGE_LINE_H : this.lineH();

		return mx >= this.x0 + this.w0 - 12 && mx < this.x0 + this.w0 && my >= ly && my < ly + lh;
	}

	/**
	 * The middle of the remove button of the chip at {@code i}, or null past the end of the list.
	 */
	public double @Nullable [] removeCenter(final int i) {
	if (i < 0 || i >= this.shown.size()) {
	return null;
	}

		final int lh = this.shown.get(i).image() ? IMAGE_LINE_H : this.lineH();

		// Middle of the 12-pixel remove column.
		return new double[] {this.x0 + this.w0 - 6.0, this.lineTop(i) + lh / 2.0};
	}

	public int textureCount() {
		return this.textures.size();
	}
}
