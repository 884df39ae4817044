package dk.solmevia.capture;

import dk.solmevia.compat.gui.Gfx;
import dk.solmevia.i18n.Tr;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * <p>Clickable paperclip that sits at the end of the text box field.
 *
 * <p>A click calls {@link Captures#attachView}.
 */
public final class AttachButton {

	/** Paperclip glyph drawn as the button. */
	public static final String GLYPH = "\uD83D\uDCCE";

	public static final int WIDTH = 12;
	private static final int COLOR = 0xFFA9B0B8;
	private static final int HOVER = 0xFFE07A3F;
	private static final int DIM = 0xFF6F767E;

	/** Screen rectangle, refreshed every render. */
	private int x = -1;
	private int y;
	private int w;

	public void render(
		final GuiGraphicsExtractor g, final Font font,
		final int right, final int top, final int lineH,
		final int mouseX, final int mouseY
	) {
		this.w = font.width(AttachButton.GLYPH);
		this.x = right - this.w;
		// Centres an 8-pixel-tall glyph in the line; a 12-pixel line puts it 2 pixels below top.
		this.y = top + (lineH - 8) / 2;

		final boolean usable = Captures.roomForImage() && !Captures.viewCapturing();
		// A disabled button stays dim even while hovered.
		final int color = !usable ? DIM : this.hit(mouseX, mouseY) ? HOVER : COLOR;
		g.text(font, AttachButton.GLYPH, this.x, this.y, color, false);
	}

	public boolean hit(final double mx, final double my) {
		// x stays -1 until the first render, so nothing hits before then. The box is padded 2
		// pixels on each side around the 8-pixel glyph height.
		return this.x >= 0 && mx >= this.x - 2 && mx < this.x + this.w + 2 && my >= this.y - 2 && my < this.y + 10;
	}

	/** @return whether the click belonged to the button */
	public boolean mouseClicked(final double mx, final double my) {
	if (!this.hit(mx, my)) {
	return false;
	}

		Captures.attachView();

		return true;
	}

	/** Draws the tooltip while the button is hovered. */
	public void tooltip(final GuiGraphicsExtractor g, final Font font, final int mouseX, final int mouseY, final boolean mac) {
	if (this.hit(mouseX, mouseY)) {
		final String text = Tr.of("architect.attach.button_tooltip", mac ? "Cmd+V" : "Ctrl+V", 3).resolve();
		Gfx.tooltip(g, font, font.split(Component.literal(text), 200), mouseX, mouseY);
	}
}

	/** Center of the button, or null before it has been rendered. */
	public double @Nullable [] center() {
		// Null until render has set x; this depends on x starting at -1.
		return this.x < 0 ? null : new double[] {this.x + this.w / 2.0, this.y + 4.0};
	}
}
