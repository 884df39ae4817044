package dk.solmevia.ui;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * The one funnel every copy and paste goes through. A dev capture sink can swallow copies and a dev text supplier can stand in for pastes, so a probe can round-trip through the same code without touching the host clipboard.
 */
public final class Clipboard {
	private static @Nullable Consumer<String> capture;
	private static @Nullable Supplier<String> fakeText;

	private Clipboard() {
	}

	/** Copy `text` to the OS clipboard, or hand it to the dev capture sink when one is set. */
	public static void set(String text) {
		// Read once into a local so check and call see the same sink.
		Consumer<String> c = capture;
		if (c != null) {
			c.accept(text);
			return;
		}
		// No sink set: the text goes to the system clipboard through the game's keyboard handler.
		Minecraft.getInstance().keyboardHandler.setClipboard(text);
	}

	/** Paste read — the fake text when one is set, else the OS clipboard. */
	public static String get() {
		Supplier<String> f = fakeText;
		// The fake supplier is asked on every read, so its text can change between pastes.
		return f != null ? f.get() : Minecraft.getInstance().keyboardHandler.getClipboard();
	}

	/** Dev-only: reads return `text`'s value instead of the OS clipboard (null clears). */
	public static void devText(@Nullable Supplier<String> text) {
		fakeText = text;
	}

	/** Dev-only: route copies into `sink` instead of the OS clipboard; null clears. */
	public static void devCapture(@Nullable Consumer<String> sink) {
		capture = sink;
	}
}
