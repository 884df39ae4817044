/*
 * Shows a stored conversation as a read-only, scrollable transcript. init builds a wrapped world
 * banner, a wrapping row of import buttons and copy/back buttons at the bottom, then layout
 * pre-splits every history message into 10-pixel lines. Rendering redraws the banner and only the
 * lines inside the scissored text band, shifted by a scroll offset that mouseScrolled clamps. An
 * import sends the build to the session at a spot in front of the player, starts a new ghost build
 * and opens the terminal. Copy puts the transcript on the clipboard, and both actions set a note
 * shown at the bottom.
 */
package dk.solmevia.ui;

import dk.solmevia.ArchitectClient;
import dk.solmevia.ArchitectSession;
import dk.solmevia.compat.gui.CompatScreen;
import dk.solmevia.ghost.GhostManager;
import dk.solmevia.ghost.Ghosts;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.ui.render.BrandButtonStyle;
import dk.solmevia.ui.render.ChatTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.Nullable;

/**
 * Read-only view of a stored conversation, with buttons to import its builds and to copy the transcript. Shares {@link HistoryText} with the on-screen log for message text.
 */
public final class ConversationViewScreen extends CompatScreen {

	private static final int PAD = 10;
	private static final int BG = ChatTheme.SCRIM_DEEP;
	private static final int BANNER_BG = ChatTheme.withAlpha(0xFFF2C744, 48);
	private static final int BANNER_TEXT = 0xFFFFE27A;
	private static final int YOU = 0xFFF0975F;
	private static final int CLAUDE = 0xFFFFFFFF;
	private static final int MUTED = 0xFFA9B0B8;
	/**
	 * Number of blocks along the player's facing direction where an imported build is placed.
	 */
	private static final int IMPORT_DISTANCE = 3;

	private final ArchitectSession session;
	private final @Nullable Screen parent;
	private final ServerMessage.SessionResumed conversation;

	/** One display line; each message is pre-split to the wrap width so the list scrolls true. */
	private record Line(FormattedCharSequence text, int color) {
	}

	private final List<Line> lines = new ArrayList<>();
	/**
	 * The banner height and the text band bounds are set by init; scroll is a pixel offset into
	 * the pre-split lines.
	 */
	private int bannerH;
	private int textTop;
	private int textBottom;
	private double scroll;
	private @Nullable Component note;

	public ConversationViewScreen(ArchitectSession session, @Nullable Screen parent, ServerMessage.SessionResumed conversation) {
		super(Component.translatable("architect.history.view_title"));
		this.session = session;
		this.parent = parent;
		this.conversation = conversation;
	}

	@Override
	protected void init() {
		String world = conversation.worldLabel() != null ? conversation.worldLabel() : String.valueOf(conversation.worldId());
		List<FormattedCharSequence> banner = font.split(Component.translatable("architect.history.read_only", world), width - PAD * 2 - 8);
		// Each banner line takes 10 pixels plus 8 of padding, so two lines give 28 and the buttons
		// start at y = 20 + 28 + 4 = 52.
		bannerH = banner.size() * 10 + 8;
		int y = 20 + bannerH + 4;

		int x = PAD;
		for (ServerMessage.BuildRef b : conversation.builds()) {
			Component label = Component.translatable("architect.history.import", b.name(), b.version());
			// The width is capped at the inner width, so even a long label fits on a row of its
			// own.
			int w = Math.min(width - PAD * 2, font.width(label) + 12);
			// When a button would cross the right margin, it starts a new row 22 lower (a 20-pixel
			// button plus a 2-pixel gap).
			if (x + w > width - PAD) {
				x = PAD;
				y += 22;
			}
			addRenderableWidget(BrandButton.of(label, btn -> importBuild(b))
				.variant(BrandButtonStyle.Variant.PRIMARY).bounds(x, y, w, 20).build());
			x += w + 4;
		}
		// The text band starts 24 below the last button row (a 20-pixel button plus a 4-pixel
		// gap), or directly at y when there are no builds.
		textTop = conversation.builds().isEmpty() ? y : y + 24;
		int by = height - 26;
		// The text band ends 4 pixels above the bottom buttons at height - 26.
		textBottom = by - 4;
		addRenderableWidget(BrandButton.of(Component.translatable("architect.history.copy"), b -> copy())
			.bounds(PAD, by, 80, 20).build());
		addRenderableWidget(BrandButton.of(Component.translatable("architect.history.back"), b -> onClose())
			.bounds(width - PAD - 60, by, 60, 20).build());

		layout();
	}

	private void layout() {
		lines.clear();
		int w = width - PAD * 2 - 6;
		String you = Component.translatable("architect.history.you").getString();
		String assistant = Component.translatable("architect.history.assistant").getString();
		for (ServerMessage.HistoryItem h : conversation.history()) {
			String who = h.player() ? you : assistant;
			for (FormattedCharSequence s : font.split(FormattedText.of(who + ": " + HistoryText.text(h)), w)) {
				lines.add(new Line(s, h.player() ? YOU : CLAUDE));
			}
			// The blank line after each message separates speakers in the scrolled list.
			lines.add(new Line(FormattedCharSequence.EMPTY, CLAUDE));
		}
	}

	/** Import one build into this session, a few blocks in front of the player, then open the terminal. */
	public boolean importBuild(ServerMessage.BuildRef b) {
		// Without a player or a conversation id nothing is sent, no note is set, and the call
		// returns false.
		if (minecraft == null || minecraft.player == null || conversation.conversationId() == null) {
			return false;
		}
		BlockPos at = minecraft.player.blockPosition().relative(minecraft.player.getDirection(), IMPORT_DISTANCE);
		boolean sent = session.importBuild(conversation.conversationId(), b.build(), b.version(), at.getX(), at.getY(), at.getZ());
		note = Component.translatable(sent ? "architect.history.importing" : "architect.error.not_connected", b.name());
		if (sent) {
			GhostManager ghosts = Ghosts.manager();
			if (ghosts != null) {
				ghosts.startNewBuild();
			}
			ArchitectClient.openTerminal(minecraft);
		}
		return sent;
	}

	private void copy() {
		if (minecraft != null) {
			minecraft.keyboardHandler.setClipboard(HistoryText.transcript(conversation.history(),
				Component.translatable("architect.history.you").getString(),
				Component.translatable("architect.history.assistant").getString()));
			note = Component.translatable("architect.history.copied");
		}
	}

	public ServerMessage.SessionResumed conversation() {
		return conversation;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double dx, double dy) {
		// The maximum scroll is the total line height minus the band height. For example, 50 lines
		// (500 px) in a 300 px band give 200. Each wheel step moves 20 px, which is two lines.
		int max = Math.max(0, lines.size() * 10 - (textBottom - textTop));
		scroll = Math.max(0, Math.min(max, scroll - dy * 20));
		return true;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, width, height, BG);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.centeredText(font, title, width / 2, 6, 0xFFFFFFFF);
		g.fill(PAD, 18, width - PAD, 18 + bannerH, BANNER_BG);

		String world = conversation.worldLabel() != null ? conversation.worldLabel() : String.valueOf(conversation.worldId());
		int by = 22;
		// The banner is re-split each frame with the same width as in init, so its lines fill the
		// bannerH fill exactly.
		for (FormattedCharSequence s : font.split(Component.translatable("architect.history.read_only", world), width - PAD * 2 - 8)) {
			g.text(font, s, PAD + 4, by, BANNER_TEXT);
			by += 10;
		}

		g.enableScissor(PAD, textTop, width - PAD, textBottom);
		int y = textTop - (int) scroll;
		for (Line l : lines) {
			// Lines fully outside the band are skipped, and the scissor clips the lines that are
			// partly visible.
			if (y + 10 >= textTop && y <= textBottom) {
				g.text(font, l.text(), PAD + 2, y, l.color());
			}
			y += 10;
		}
		g.disableScissor();

		if (note != null) {
			// x = 96 places the note just right of the copy button, which spans PAD to PAD + 80.
			g.text(font, note, 96, height - 20, MUTED);
		}
		super.extractRenderState(g, mouseX, mouseY, partialTick);
	}

	@Override public boolean isPauseScreen() { return false; }

	@Override
	public void onClose() {
		if (minecraft != null) {
			// Returns to the screen this view was opened from, which may be null.
			minecraft.gui.setScreen(parent);
		}
	}
}
