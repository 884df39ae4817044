package dk.solmevia.ui;

import dk.solmevia.chat.InputBuffer;
import dk.solmevia.commands.CommandCompletion;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.render.Laid;
import dk.solmevia.ui.render.OpPainter;
import dk.solmevia.ui.render.SuggestionPopup;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.jspecify.annotations.Nullable;

/** Slash-command completion popup above the chat input, fed from the registered command set. It claims keys only while open. */
public final class CommandSuggestions {
	private final SlashCommands commands;
	private final InputBuffer input;
	private final CommandCompletion.Completer completer;
	private int top;
	private @Nullable Laid drawn;
	private int drawnX;
	private int drawnY;
	private int drawnW;

	public CommandSuggestions(SlashCommands commands, InputBuffer input) {
		this.commands = commands;
		this.input = input;
		this.completer = new CommandCompletion.Completer(commands);
	}

	/** Whether the popup is up for the current text. */
	public boolean open() {
		// Recomputed from the current text on every call; open state is never cached.
		return completer.view(input.text()).open();
	}

	/** Route a key to the completer — true only when it claimed the key. */
	public boolean keyPressed(int key, int modifiers) {
		String text = input.text();
		// A closed popup claims nothing, so every key falls through to the input.
		if (!completer.view(text).open()) {
			return false;
		}
		// Keys with any of these modifier bits set are left unclaimed, except the escape case
		// below.
		boolean plain = (modifiers & 0xfc3) == 0;
		return switch (key) {
			// 81 moves the selection forward (+1) and 82 back (-1). The key is claimed only if the
			// completer moved.
			case 81, 82 -> plain && completer.move(text, key == 81 ? 1 : -1);
			case 43 -> {
				if (!plain) {
					yield false;
				}
				// Tab completes one token; the key is claimed even when nothing completes.
				String next = completer.tab(text);
				if (next != null) {
					set(next);
				}
				yield true;
			}
			// Passed on without the modifier check; the completer alone decides whether to claim
			// it.
			case 41 -> completer.escape(text);
			case 40, 88 -> {
				if (!plain) {
					yield false;
				}
				String insert = completer.accept(text);
				if (insert == null) {
					yield false; // nothing to accept, so Enter falls through
				}
				set(insert);
				yield true;
			}
			default -> false;
		};
	}

	private void set(String text) {
		input.set(text);
	}

	public void render(GuiGraphicsExtractor g, Font font, ChatFonts fonts, int x, int bottom, int width, int minTop) {
		String text = input.text();
		CommandCompletion.View v = completer.view(text);
		if (!v.open()) {
			// Cleared so mouseClicked stops hitting a popup that is no longer drawn.
			drawn = null;
			return;
		}
		int sel = completer.selected(text);
		// The previous window top is fed back in, with the selection, item count and a window of
		// 6.
		top = SuggestionPopup.windowTop(top, sel, v.items().size(), 6);
		String syntax = v.command() == null ? null : commands.syntax(v.command());
		Laid l = SuggestionPopup.layout(v, sel, top, width, fonts.size(), fonts, k -> Tr.of(k).resolve(), syntax);
		// The popup sits above the input by its own height; clamp its top at `minTop` so a tall list stays below it.
		int y = Math.max(minTop, bottom - l.height());
		drawn = l;
		drawnX = x;
		drawnY = y;
		drawnW = width;
		OpPainter.paint(g, font, fonts, l, x, y, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public boolean mouseClicked(double mx, double my) {
		Laid l = drawn;
		if (l == null) {
			return false;
		}
		// Clicks outside the drawn bounds pass through. Any click inside is consumed, even one
		// that hits no row.
		if (mx < drawnX || mx >= drawnX + drawnW || my < drawnY || my >= drawnY + l.height()) {
			return false;
		}
		CommandCompletion.View v = completer.view(input.text());
		for (Laid.Hit h : l.hits()) {
			// Ids are bounds-checked against the current items, which are recomputed from the text
			// at click time.
			if (h.contains(mx - drawnX, my - drawnY) && h.id() < v.items().size()) {
				set(v.items().get(h.id()).insert());
				break;
			}
		}
		return true;
	}
}
