package dk.solmevia.ui;

import dk.solmevia.ArchitectSession;
import dk.solmevia.account.AccountFeature;
import dk.solmevia.ask.AskPlayer;
import dk.solmevia.ask.InlineField;
import dk.solmevia.ask.Question;
import dk.solmevia.capture.AttachButton;
import dk.solmevia.capture.AttachmentStrip;
import dk.solmevia.capture.Captures;
import dk.solmevia.capture.ScreenCapture;
import dk.solmevia.chat.ChatEntry;
import dk.solmevia.chat.ChatMode;
import dk.solmevia.chat.Conversation;
import dk.solmevia.chat.InputBuffer;
import dk.solmevia.chat.InputKeys;
import dk.solmevia.chat.TextWrapper;
import dk.solmevia.compat.Client;
import dk.solmevia.compat.gui.CompatButton;
import dk.solmevia.compat.gui.CompatScreen;
import dk.solmevia.compat.gui.Cursors;
import dk.solmevia.compat.gui.Gfx;
import dk.solmevia.compat.gui.Input;
import dk.solmevia.i18n.Tr;
import dk.solmevia.map.MapIcon;
import dk.solmevia.map.MapSidebar;
import dk.solmevia.markers.MarkerListPanel;
import dk.solmevia.markers.MarkerStrip;
import dk.solmevia.net.ConnectionStatus;
import dk.solmevia.net.ServerMessage;
import dk.solmevia.settings.Settings;
import dk.solmevia.ui.render.BrandButtonStyle;
import dk.solmevia.ui.render.ChatFonts;
import dk.solmevia.ui.render.ChatLayout;
import dk.solmevia.ui.render.ChatSelection;
import dk.solmevia.ui.render.ChatTheme;
import dk.solmevia.ui.render.Face;
import dk.solmevia.ui.render.FontSize;
import dk.solmevia.ui.render.IconTooltip;
import dk.solmevia.ui.render.Laid;
import dk.solmevia.ui.render.MarkdownRenderer;
import dk.solmevia.ui.render.OpPainter;
import dk.solmevia.ui.render.PinnedQuestionCard;
import dk.solmevia.ui.render.Run;
import dk.solmevia.ui.share.LiveShareStrip;
import dk.solmevia.ui.tips.TipCard;
import dk.solmevia.ui.tips.TipEngine;
import dk.solmevia.ui.tips.TipWrap;
import dk.solmevia.ui.tips.TipsFeature;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

/**
 * Chat panel docked to the right edge, from panelX to the screen width. Each frame lays it out
 * bottom-up: status row, input box, hint line, pinned question card, strips, tip card, busy row,
 * and the chat log in whatever room remains. Painted positions are kept in fields so that clicks,
 * tooltips and the dev read-backs all use the last frame's geometry.
 */
public class ArchitectScreen extends CompatScreen {

    /**
     * Layout metrics in scaled GUI pixels.
     */
    private static final int PAD = 6;
    private static final int HEADER_H = 18;
    private static final int INPUT_PAD = 4;
    private static final int INPUT_MAX_VISIBLE_LINES = 6;
    private static final int BUSY_ROW_H = 16;
    private static final int CARD_GAP = 4;
    private static final int STATUS_ROW_BOTTOM = 2;
    private static final int STATUS_ROW_GAP = 2;
    private static final int SCROLLBAR_ROOM = 4;

    private static final int PANEL_BG = ChatTheme.PANEL_BG;
    private static final int HEADER_BG = ChatTheme.HEADER_BG;
    private static final int INPUT_BG = 0xFF0F1114;
    private static final int INPUT_BORDER = 0xFF4A515A;
    private static final int INPUT_BORDER_FOCUS = 0xFFA8501F;
    private static final int TITLE = 0xFFFFFFFF;
    private static final int MUTED = 0xFFA9B0B8;
    private static final int STATUS_OK = 0xFF5FAE3E;
    private static final int STATUS_WAIT = 0xFFF2C744;
    private static final int STATUS_BAD = 0xFFFF6B5E;
    private static final int HEADER_INFO = 0xFFE8EBE6;
    private static final int EDGE_HOVER = ChatTheme.withAlpha(0xFFFFFFFF, 80);
    private static final int EDGE_DRAG = ChatTheme.withAlpha(0xFFE07A3F, 192);

    private static final String CAMERA = "\uD83D\uDCF7"; // screenshot toggle icon
    private static final String INSTABUILD = "⚡"; // instant-build toggle icon (shown only in creative)
    private static final String GEAR = "⚙";          // settings icon
    private static final String CLIPBOARD = "\uD83D\uDCCB"; // clipboard emoji: materials sidebar toggle
    private static final String CLOCK = "\uD83D\uDD52";     // clock emoji: open conversation history
    private static final String PLUS = "+";                 // plus: start a fresh conversation

    /**
     * Chooses the Cmd or Ctrl key mappings and the shortcut named in the fence hint.
     */
    private static final boolean MAC = Util.getPlatform() == Util.OS.OSX;

    private static final int INPUT_SELECTION = ChatTheme.SELECTION;
    /**
     * Clicks within this interval, and within 4 px of the previous click, count toward a double or
     * triple click.
     */
    private static final long MULTI_CLICK_MS = 400L;

    private final ArchitectSession session;
    private Conversation conversation; // re-read when the session switches (history pick / new chat)
    private final InputBuffer input;
    private final ChatFonts fonts = ChatFonts.get();
    private final ChatLayout chatLayout = new ChatLayout();

    private int panelX;
    private int panelW;
    private final PanelResize resize = new PanelResize(PanelResize.saved());
    private boolean edgeShown; // the left-edge resize handle is active here (hovering or dragging)
    private Button stopButton;
    private final AttachmentStrip attachmentStrip = new AttachmentStrip();
    private final MarkerStrip markerStrip;
    private final LiveShareStrip liveStrip = new LiveShareStrip();
    private final MarkerListPanel markerList = new MarkerListPanel();
    private final AttachButton attachButton = new AttachButton();

    /**
     * Distance in pixels from the newest line. 0 means the view is pinned to the bottom and
     * follows new content.
     */
    private double scrollFromBottom;
    /**
     * -1 until the first layout, so the first frame does not shift the scroll.
     */
    private int lastChatHeight = -1;
    private int inputScrollLine;
    private int inputTop;
    private int inputBottom;
    private boolean draggingInput;
    private int inputClicks;
    private long lastInputClick;
    private double lastInputClickX;
    private double lastInputClickY;
    private long busyHintUntil;
    private long pickHintUntil;

    /**
     * Chat layout cache, keyed by the four values below.
     */
    private @Nullable Laid cachedChat;
    private int cachedVersion = -1;
    private int cachedWidth = -1;
    private int cachedFonts = -1;
    private boolean cachedPlaceholder;

    private @Nullable Laid card; // the pinned question card, re-laid each frame
    private int cardTop;
    private int cardVisibleH;
    private double cardScroll;
    private int cardScrollMax;
    private int cardViewTop;
    private int cardViewBottom;
    private @Nullable Question cardQuestion; // the question the scroll offset belongs to; reset when it changes
    private @Nullable String scrollToReply; // a reply to bring into view once layout exists

    private final CommandSuggestions suggestions;
    /**
     * Header icon x positions from the last paint. -1 means the icon was not painted, and
     * onSegment never hits a negative x.
     */
    private int gearX = -1;
    private int clipboardX = -1;
    private int mapIconX = -1;
    private boolean toChildScreen;
    private final ChatCopy chatCopy = new ChatCopy(fonts);
    private int mouseX;
    private int mouseY;

    private int clockX = -1;
    private int plusX = -1;
    private int cameraX = -1;
    private int instaX = -1;
    private int planX = -1;
    private int planW;
    private int ringX = -1;
    private int ringW;
    /**
     * -1 until the first status row is painted.
     */
    private int statusTop = -1;
    private int statusBottom = -1;
    private int statusLeft = -1;
    private int statusRight = -1;
    private int headerSpace; // room left of the icons for the header, measured at render time
    private HeaderLayout.@Nullable Result headerResult;
    private @Nullable String headerLabel;
    private int headerLabelX = -1;
    private int titleW;
    private final HeaderRing ring = new HeaderRing();
    private final FeedbackPopupView feedbackView = new FeedbackPopupView(fonts);
    private static final int MENU_PAD = 4;
    private static final int MENU_ROW_PAD = 2;
    private static final int MENU_CHECK_W = 10;
    /**
     * When set, this replaces the cursor position for the sidebar, the resize edge, the mode menu,
     * the tooltips and the copy icons.
     */
    private double @Nullable [] devHover;   // hover point injected by the dev endpoint, else null
    private int @Nullable [] lastTooltip;   // x,y,w,h of the last header icon tooltip laid out, else null
    private @Nullable String lastTooltipText;

    public ArchitectScreen(ArchitectSession session) {
        super(Component.literal("Architect"));
        this.session = session;
        this.conversation = session.activeConversation();
        this.input = session.input();
    this.markerStrip = new MarkerStrip(session::runCommand);
        session.ensureConnected();
        // A reply id to scroll to on the first chat render, consumed once.
        this.scrollToReply = session.notifier().terminalOpened();
        this.suggestions = new CommandSuggestions(session.commands(), input);
        // Reporting a reply opens a screen to pick a category and reason.
        chatCopy.onReport(id -> {
            toChildScreen = true; // the terminal stays open underneath the report screen
            minecraft.gui.setScreen(new ReportReplyScreen(this, (cat, reason) -> {
                if (AccountFeature.reportReply(session, id, reason, cat)) {
                    chatCopy.markReported(id);
                } else {
                    conversation.addSystem(Tr.of("architect.error.not_connected"));
                }
            }));
        });
    }

    /** Width of the chat panel for a screen width, from the saved panel size. */
    public static int panelWidth(int screenWidth) {
        return PanelResize.width(screenWidth, PanelResize.saved().get());
    }

    @Override
    protected void init() {
        // This must run before syncPanel, which reads the clamped width.
        resize.layout(width); // pull the saved width back on screen if the window shrank
        syncPanel();

        int bw = 40;
        // The Y position here is only a starting value. Each frame moves the button into the busy
        // row and shows it only while busy.
        stopButton = addRenderableWidget(BrandButton.of(Component.translatable("architect.terminal.stop"), b -> {
            session.cancelReply();
            setFocused(null);
        }).variant(BrandButtonStyle.Variant.DANGER).bounds(width - PAD - bw, 0, bw, 14).build());

        // init also runs on a window resize, so the layout is rebuilt at the new width.
        cachedChat = null; // width may have changed
        fonts.invalidate(); // re-read the font settings
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        super.removed();
        resize.release();
        attachmentStrip.close();
        // removed() also fires when the settings or report screen replaces this one. That handoff is not
        // reported as a close, and the flag is cleared so the real close later still reaches the
        // notifier.
        if (toChildScreen) {
            // The terminal is still open underneath; the screen over it counts as one screen session.
            toChildScreen = false;
            return;
        }
        session.notifier().terminalClosed(session.ask().pending());
    }

    /** Open the settings screen, returning to the terminal when it closes. */
    public void openSettings() {
        // The flag must be set before setScreen, because setScreen calls removed() on this screen
        // straight away.
        toChildScreen = true;
        minecraft.gui.setScreen(new SettingsScreen(this, session));
    }

    /** Anchor point of a feedback popup item, or null when it isn't shown. */
    public double @Nullable [] feedbackPoint(String what) {
        return feedbackView.point(what);
    }

    private void syncPanel() {
        panelW = resize.width();
        // The panel hugs the right edge. A 480-wide screen with a 200-wide panel gives panelX 280.
        panelX = width - panelW;
    }

    private int innerX() { return panelX + PAD; }
    private int innerW() { return panelW - PAD * 2; }

    /** Wrap width for composer text — room left for the bottom-right attach button (see {@link AttachButton}). */
    private int inputTextW() { return innerW() - INPUT_PAD * 2 - 12; }

    private FontSize fontSize() { return fonts.size(); }
    private int inputLineH() { return fonts.lineHeight(fontSize().body()); }

    private int textWidth(String s) { return (int) Math.round(fonts.width(s, Face.REGULAR, fontSize().body())); }

    private List<TextWrapper.Line> inputLines() {
        return TextWrapper.wrap(input.text(), inputTextW(), this::textWidth);
    }

    private int inputBoxH(int lineCount) {
        // Grows with the line count up to six lines, then scrolls. Ten lines of 10 px give 6 * 10
        // + 8 = 68.
        return Math.min(lineCount, INPUT_MAX_VISIBLE_LINES) * inputLineH() + INPUT_PAD * 2;
    }

    private void drawText(GuiGraphicsExtractor g, String text, Face face, int size, int color, int x, int y) {
        Laid l = new Laid();
        l.add(new Laid.Text(0, 0, fonts.lineHeight(size), fonts.baseline(size),
                List.of(new Run(text, face, size, color))));
        // The MIN/MAX bounds turn off vertical clipping for this one-off line.
        OpPainter.paint(g, font, fonts, l, x, y, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // No panel background while a screen capture hides the terminal.
        if (ScreenCapture.hidingTerminal()) return;
        g.fill(panelX, 0, width, height, PANEL_BG);
        g.fill(panelX, 0, width, HEADER_H, HEADER_BG);
        g.fill(panelX, 0, width, 2, STATUS_OK); // accent strip across the top
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The whole frame is skipped while a capture asks for it, and so are the stored hit
        // positions.
        if (ScreenCapture.skipTerminalFrame()) return;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // Runs first so that everything below lays out the conversation the session has now.
        syncConversation();
        // A font fallback is reported as a system message.
        Tr fontNotice = fonts.refresh();
        if (fontNotice != null) session.showSystemMessage(fontNotice);
        List<TextWrapper.Line> inLines = inputLines();
        int boxH = inputBoxH(inLines.size());
        int statusRowBottom = height - STATUS_ROW_BOTTOM;
        // The status row sits 2 px off the bottom and is one small-font line tall. The input box
        // ends 2 px above it.
        int statusRowTop = statusRowBottom - fonts.lineHeight(fontSize().small());
        int boxBottom = statusRowTop - STATUS_ROW_GAP;
        int boxTop = boxBottom - boxH;
        int y = boxTop;

        String answering = answeringLine();
        int answeringTop = y;
        if (answering != null) {
            // The hint line takes one small line plus a gap above the input box.
            y -= fonts.lineHeight(fontSize().small()) + STATUS_ROW_GAP;
            answeringTop = y;
        }

        Question open = session.ask().pending();
        // The card scroll belongs to one card's content; a new question starts at the top.
        if (open != cardQuestion) {
            cardQuestion = open;
            cardScroll = 0;
        }
        if (open != null) {
            // Cap the card so it never squeezes the input box out of view.
            int maxH = Math.max(60,
                    y - CARD_GAP - HEADER_H - CARD_GAP - 2 * fonts.lineHeight(fontSize().body()));
            var laid = layoutCard(open, mouseX, mouseY, maxH);
            card = laid.laid();
            cardScrollMax = laid.scrollMax();
            cardViewTop = laid.viewTop();
            cardViewBottom = laid.viewBottom();
            // The card's scroll range can shrink when its content or width changes, so the stored
            // offset is clamped to the new maximum.
            cardScroll = Math.max(0, Math.min(cardScroll, cardScrollMax));
            cardVisibleH = card.height();
            y -= cardVisibleH + CARD_GAP;
            cardTop = y;
        } else {
            card = null;
            cardScroll = 0;
        }

        int stripH = attachmentStrip.height();
        y -= stripH;
        int stripTop = y;
        y -= markerStrip.height();
        int markTop = y;
        y -= liveStrip.height();
        int liveTop = y;

        boolean busy = conversation.isBusy();
        TipsFeature tips = TipsFeature.get();
        boolean tipsOn = tips != null && tips.enabled();
        // A null line means no tip this frame, but the row below is still reserved while tips are
        // enabled.
        TipEngine.Line tip = tipsOn ? tips.line(busy) : null;
        List<String> tipLines = tip == null ? List.of() : TipWrap.fit(
                Tr.of(tip.key()).resolve(),
                TipCard.textWidth(innerW()),
                t -> fonts.width(t, Face.REGULAR, fontSize().small()));
        int tipLineH = fonts.lineHeight(fontSize().small()) + 1;
        // At least one text line of height is reserved whenever tips are on, even in frames
        // without a tip.
        int tipRowH = tipsOn ? TipCard.height(Math.max(1, tipLines.size()), tipLineH) + STATUS_ROW_GAP : 0;
        y -= tipRowH; // the tip card sits above the strips
        int tipRowTop = y;
        // The busy row only lowers the chat's bottom edge. The strips and the card have already
        // been placed below it.
        int busyRowTop = y - (busy ? BUSY_ROW_H : 0); // the busy row sits above the tip card
        int chatTop = HEADER_H + 4;
        int chatBottom = busyRowTop - CARD_GAP;

        // The header must be painted before iconTooltip and headerParts, because it sets titleW
        // and the icon positions they read.
        renderHeader(g);
        renderChat(g, chatTop, chatBottom);

        if (busy) {
            int small = fontSize().small();
            drawText(g, Tr.of(busyHint()).resolve(), Face.REGULAR, small, MUTED,
                    innerX(), busyRowTop + (BUSY_ROW_H - fonts.lineHeight(small)) / 2 - 1);
        }
        if (tip != null) {
            int small = fontSize().small();
            String label = Tr.of("architect.tip.label").resolve();
            TipCard.paint(g, innerX(), tipRowTop + 1, innerW(), tipLineH, tipLines, label,
                    tip.alpha(), (t, regular, color, tx, ty) ->
                            drawText(g, t, regular ? Face.REGULAR : Face.SEMIBOLD, small, color, tx, ty));
        }
        stopButton.visible = busy;
        stopButton.active = busy;
        // Stop sits in the busy row.
        stopButton.setY(busyRowTop);

        if (card != null) {
            // Scissor to the clamped card's own box.
            g.enableScissor(panelX, cardTop, width, cardTop + cardVisibleH);
            OpPainter.paint(g, font, fonts, card, innerX(), cardTop, cardTop, cardTop + cardVisibleH);
            g.disableScissor();
            // The card scroll counts from the top, but scrollBar takes a distance from the bottom,
            // so it is flipped here. With scrollMax 40 and cardScroll 0, fromBottom is 40 and the
            // thumb sits at the top.
            if (cardScrollMax > 0) {
                int view = cardViewBottom - cardViewTop;
                scrollBar(g, cardTop + cardViewTop, cardTop + cardViewBottom,
                        view + cardScrollMax, cardScrollMax - cardScroll);
            }
        }
        attachmentStrip.render(g, font, innerX(), stripTop, innerW(), mouseX, mouseY);
    markerStrip.render(g, font, innerX(), markTop, innerW(), mouseX, mouseY);
        liveStrip.render(g, font, innerX(), liveTop, innerW(), mouseX, mouseY);
        if (answering != null) {
            drawText(g, answering, Face.ITALIC, fontSize().small(), MUTED, innerX() + 1, answeringTop);
        }
        renderInput(g, inLines, boxTop, boxBottom);
        renderStatusRow(g, statusRowTop, statusRowBottom);

        // These anchor above the hint line when it is shown, otherwise above the input box.
        chatCopy.renderCopied(g, font, innerX() + innerW(), (answering != null ? answeringTop : boxTop) - 2);
        suggestions.render(g, font, fonts, innerX(), (answering != null ? answeringTop : boxTop) - 2, innerW(), 20);

        // The materials sidebar sits left of the panel, and the map takes over the same
        // space when it's the open one — one sidebar at a time.
        MaterialsSidebar side = MaterialsSidebar.get();
        MapSidebar map = MapSidebar.get();
        int sideW = sidebarWidth();
        // Only one sidebar is drawn, and the map takes priority over the materials list.
        if (map != null && map.isOpen() && sideW > 0) {
            // Dev hover overrides the map's hover point.
            map.render(g, font, fonts, panelX - sideW, panelX, 0, height,
                    devHover != null ? devHover[0] : mouseX, devHover != null ? devHover[1] : mouseY);
        } else if (side != null && (map == null || !map.isOpen()) && sideW > 0) {
            side.render(g, font, fonts, panelX - sideW, panelX, 0, height);
        }
        // Widgets such as Stop are drawn over the panel content. The marker list, feedback popups,
        // edge, menu and tooltips come after so they sit on top.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        markerList.render(g, font, width, height, panelX - sidebarWidth(), innerX(), markTop - 2, mouseX, mouseY);

        feedbackView.render(g, font, panelX, panelW, panelX - sidebarWidth(),
                new ToastCard.Stack(HEADER_H + 4), mouseX, mouseY);
        renderEdge(g, devHover != null ? devHover[0] : mouseX);
        renderModeMenu(g, devHover != null ? devHover[0] : mouseX, devHover != null ? devHover[1] : mouseY);
        iconTooltip(g, mouseX, mouseY);
        attachButton.tooltip(g, font, mouseX, mouseY, MAC);
    }

    /** The resize handle: a subtle tint so the draggable edge reads, a brighter bar mid-drag. */
    private void renderEdge(GuiGraphicsExtractor g, double mx) {
        // Recorded for the edgeHighlighted read-back.
        edgeShown = resize.active(mx);
        if (edgeShown) {
            g.fill(panelX - 1, 0, panelX + 1, height, resize.dragging() ? EDGE_DRAG : EDGE_HOVER);
            Cursors.resizeEw(g);
        }
    }

    // read-backs for the dev endpoint
    public int panelX() { return panelX; }

    public int panelW() { return panelW; }

    public boolean edgeHighlighted() { return edgeShown; }

    /** Width the chat was last laid out at, or -1 before the first layout. */
    public int chatLayoutWidth() {
        return cachedWidth;
    }

    /** The open sidebar's width, or 0. */
    public int sidebarW() { return sidebarWidth(); }

    /** Width of the open sidebar, else 0. The map wins when it is open. */
    private int sidebarWidth() {
        MapSidebar map = MapSidebar.get();
        // The map's width wins when it is open, matching the render and scroll routing.
        if (map != null && map.isOpen()) return MapSidebar.width(width, panelW);
        MaterialsSidebar side = MaterialsSidebar.get();
        return side != null && side.isOpen() ? MaterialsSidebar.width(width, panelW) : 0;
    }

    /** Pointer on a header icon's glyph (with a little slop around it)? */
    private boolean onIcon(int iconX, String glyph, double x, double y) {
        return onSegment(iconX, font.width(glyph), 0, HEADER_H, x, y);
    }

    /** Pointer inside a horizontal segment between top and bottom (with a little slop)? */
    private static boolean onSegment(int segX, int segW, int top, int bottom, double x, double y) {
        // A negative segX means the segment was not painted, so it never hits. The 2 px slop on
        // each side makes thin glyphs easier to reach.
        return segX >= 0 && y >= top && y < bottom && x >= segX - 2 && x < segX + segW + 2;
    }

    /** The status dot's left edge, just right of the title. */
    private int statusDotX() {
        // Must match the dot drawn in renderHeader and the "dot" entry in headerParts.
        return innerX() + titleW + 5;
    }

    /** The hovered header icon's or status-row meter's tooltip — the draw-position mirror of clickHeaderIcon. */
    private void iconTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        double mx = devHover != null ? devHover[0] : mouseX;
        double my = devHover != null ? devHover[1] : mouseY;
        Tr text = null;
        int iconX = -1; // the hovered glyph (or its whole segment), anchored as a unit
        int iconW = 0;
        boolean inStatusRow = false;
        ServerMessage.Status st = session.backendStatus();
        // The dot hit area covers only the 4px dot, and only when the layout asks for a dot tooltip.
        if (headerResult != null && HeaderLayout.dotTooltip(headerResult, "") != null && onSegment(statusDotX(), 4, 0, HEADER_H, mx, my)) {
            text = session.status().label(); iconX = statusDotX(); iconW = 4;
        }
        else if (onIcon(gearX, GEAR, mx, my)) { text = Tr.of("architect.terminal.settings"); iconX = gearX; iconW = font.width(GEAR); }
        else if (onIcon(clipboardX, CLIPBOARD, mx, my)) { text = Tr.of("architect.terminal.materials"); iconX = clipboardX; iconW = font.width(CLIPBOARD); }
        else if (mapIconX >= 0 && onSegment(mapIconX, 8, 0, HEADER_H, mx, my)) {
            text = Tr.of("architect.terminal.map"); iconX = mapIconX; iconW = 8;
        }
        else if (onIcon(plusX, PLUS, mx, my)) { text = Tr.of("architect.terminal.new_chat"); iconX = plusX; iconW = font.width(PLUS); }
        else if (onIcon(clockX, CLOCK, mx, my)) { text = Tr.of("architect.history.title"); iconX = clockX; iconW = font.width(CLOCK); }
        else if (onIcon(cameraX, CAMERA, mx, my))
            { text = Tr.of(session.settings().screenshots() ? "architect.terminal.tip.screenshots_on" : "architect.terminal.tip.screenshots_off"); iconX = cameraX; iconW = font.width(CAMERA); }
        else if (onIcon(instaX, INSTABUILD, mx, my))
            { text = Tr.of(session.settings().instantBuild() ? "architect.terminal.tip.instabuild_on" : "architect.terminal.tip.instabuild_off"); iconX = instaX; iconW = font.width(INSTABUILD); }
        // Status-row meters: hosted usage, then credits alone, then the plan meter, then the context ring.
        else if (onSegment(planX, planW, statusTop, statusBottom, mx, my) && hostedUsagePct(st) != null) {
            ServerMessage.AccountInfo info = session.accountInfo();
            text = HeaderMeters.usageTooltip(hostedUsagePct(st), info.usageResetsAt(),
                    info.extraCredits(), System.currentTimeMillis() / 1000);
            iconX = planX; iconW = planW; inStatusRow = true;
        }
        else if (onSegment(planX, planW, statusTop, statusBottom, mx, my) && hostedCredits(st) != null
                && (st == null || st.planUsedPct() == null)) {
            text = HeaderMeters.creditsTooltip(hostedCredits(st));
            iconX = planX; iconW = planW; inStatusRow = true;
        }
        else if (onSegment(planX, planW, statusTop, statusBottom, mx, my) && st != null && st.planUsedPct() != null) {
            text = HeaderMeters.planTooltip(st.planUsedPct(), st.planResetsAt(), System.currentTimeMillis() / 1000);
            iconX = planX; iconW = planW; inStatusRow = true;
        }
        else if (onSegment(ringX, ringW, statusTop, statusBottom, mx, my))
            { text = HeaderMeters.contextTooltip(st == null ? null : st.contextUsedPct(),
                    st == null ? null : st.provider()); iconX = ringX; iconW = ringW; inStatusRow = true; }
        // Clears the read-backs so the dev endpoint sees that no tooltip is showing.
        if (text == null) { lastTooltip = null; lastTooltipText = null; return; }
        String resolved = text.resolve();
        lastTooltipText = resolved;
        Laid tip = IconTooltip.layout(resolved, fontSize(), fonts);
        int tipW = IconTooltip.width(resolved, fontSize(), fonts);
        // Status-row meters tooltip above the row; header glyphs below.
        int[] p = inStatusRow
                ? IconTooltip.placeAbove(iconX, iconW, statusTop, tipW, tip.height(), width, height)
                : IconTooltip.place(iconX, iconW, HEADER_H, tipW, tip.height(), width, height);
        lastTooltip = new int[]{p[0], p[1], tipW, tip.height()};
        Gfx.nextLayer(g); // tooltips float over the chat
        OpPainter.paint(g, font, fonts, tip, p[0], p[1], Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** Override the hover point (dev endpoint), or null for the real cursor. */
    public void devHover(double @Nullable [] p) { devHover = p; }
    /** The last header icon tooltip laid out this frame: x,y,w,h, or null. */
    public int @Nullable [] lastHeaderTooltip() { return lastTooltip; }
    /** The last header icon tooltip's text this frame, resolved, or null. */
    public @Nullable String lastHeaderTooltipText() { return lastTooltipText; }

    /** The settings icon's center on this frame — where the dev hover drive points. */
    public double @Nullable [] gearCenter() {
        // Returns null until the header has been painted once.
        return gearX < 0 ? null : new double[] { gearX + font.width(GEAR) / 2.0, HEADER_H / 2.0 };
    }

    /** The clock-glyph history icon's center — where the dev hover drive points. */
    public double @Nullable [] historyIconCenter() {
        return clockX < 0 ? null : new double[] { clockX + font.width(CLOCK) / 2.0, HEADER_H / 2.0 };
    }

    /** The new-chat ('+') icon's center — where the dev hover drive points. */
    public double @Nullable [] newChatIconCenter() {
        return plusX < 0 ? null : new double[]{plusX + font.width(PLUS) / 2.0, HEADER_H / 2.0};
    }

    /** The screenshot-toggle (camera glyph) center — where the dev click drive points. */
    public double @Nullable [] cameraIconCenter() {
        return cameraX < 0 ? null : new double[]{cameraX + font.width(CAMERA) / 2.0, HEADER_H / 2.0};
    }

    /** The instant-build (⚡) center — where the dev click drive points; null off-creative. */
    public double @Nullable [] instabuildIconCenter() {
        return instaX < 0 ? null : new double[]{instaX + font.width(INSTABUILD) / 2.0, HEADER_H / 2.0};
    }

    /** The plan meter's center on its status row — where the dev drive points. */
    public double @Nullable [] planMeterCenter() {
        return planX < 0 ? null : new double[]{planX + planW / 2.0, (statusTop + statusBottom) / 2.0};
    }

    /** The context ring's center on its status row — where the dev drive points. */
    public double @Nullable [] contextRingCenter() {
        return ringX < 0 ? null : new double[]{ringX + ringW / 2.0, (statusTop + statusBottom) / 2.0};
    }

    /** Painted status-row segments: {planX, planW, ringX, ringW, headerSpace}; -1s where unpainted. */
    public int[] headerMeters() {
        return new int[]{planX, planW, ringX, ringW, headerSpace};
    }

    /** The painted status row: {top, bottom, left, right}; -1s before the first frame. */
    public int[] statusRow() {
        return new int[]{statusTop, statusBottom, statusLeft, statusRight};
    }

    /** Painted input box: {top, bottom}. */
    public int[] inputBox() {
        return new int[]{inputTop, inputBottom};
    }

    /** The last header label painted, or null. */
    public @Nullable String headerLabel() {
        return headerLabel;
    }

    /**
     * Every header part's painted segment {x, width}, by name.
     */
    public Map<String, int[]> headerParts() {
        // Insertion order follows the header from left to right.
        Map<String, int[]> parts = new LinkedHashMap<>();
        parts.put("title", new int[]{innerX(), titleW});
        // The same x as statusDotX.
        parts.put("dot", new int[]{innerX() + titleW + 5, 4});
        if (headerLabelX >= 0 && headerLabel != null) parts.put("label", new int[]{headerLabelX, smallWidth(headerLabel)});
        if (cameraX >= 0) parts.put("screenshots", new int[]{cameraX, font.width(CAMERA)});
        if (instaX >= 0) parts.put("instabuild", new int[]{instaX, font.width(INSTABUILD)});
        parts.put("newchat", new int[]{plusX, font.width(PLUS)});
        parts.put("history", new int[]{clockX, font.width(CLOCK)});
        if (mapIconX >= 0) parts.put("map", new int[]{mapIconX, 8});
        if (clipboardX >= 0) parts.put("materials", new int[]{clipboardX, font.width(CLIPBOARD)});
        parts.put("settings", new int[]{gearX, font.width(GEAR)});
        return parts;
    }

    /** The header fit for a status, without painting. */
    public HeaderLayout.Result headerFit(ConnectionStatus s) {
        return HeaderLayout.fit(headerSpace(), s.label().resolve(),
                s == ConnectionStatus.CONNECTED, font.width(headerMarker()), this::smallWidth);
    }

    /** Where on-screen to point a mouse to click the materials icon (center). */
    public double @Nullable [] materialsIconCenter() {
        return clipboardX < 0 ? null : new double[] { clipboardX + font.width(CLIPBOARD) / 2.0, HEADER_H / 2.0 };
    }

    private int smallWidth(String t) {
        return (int) Math.round(fonts.width(t, Face.REGULAR, fontSize().small()));
    }

    private boolean creative() {
        return minecraft != null && minecraft.gameMode != null
                && minecraft.gameMode.getPlayerMode() == GameType.CREATIVE;
    }

    private String headerMarker() {
        // In creative the marker includes the instant-build glyph, so both glyphs are measured and
        // drawn together.
        return creative() ? CAMERA + " " + INSTABUILD : CAMERA;
    }

    private int headerSpace() {
        // Must list the same icons renderHeader packs on the right: plus, clock, the 8 px map
        // icon, the clipboard and the gear.
        List<Integer> icons = new ArrayList<>(List.of(font.width(PLUS), font.width(CLOCK)));
        if (MapSidebar.get() != null) icons.add(8);
        if (MaterialsSidebar.get() != null) icons.add(font.width(CLIPBOARD));
        icons.add(font.width(GEAR));
        return HeaderLayout.space(innerW(), titleWidth(),
                icons.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Re-read the conversation when the session swaps it (history pick / new chat),
     * so the panel never keeps rendering a stale buffer.
     */
    private void syncConversation() {
        // Compared by identity. A swapped conversation drops the cached layout.
        Conversation now = session.activeConversation();
        if (now != conversation) {
            conversation = now;
            cachedChat = null;
        }
    }

    /** Title shown in the header for a mode. */
    private static String titleName(ChatMode m) {
        return Tr.of(m == ChatMode.ENGINEER ? "architect.mode.engineer_title" : "architect.mode.builder").resolve();
    }

    /** Localized picker labels, resolved at draw/click time. */
    private static Tr menuLabel(ChatMode m) {
        return Tr.of(m == ChatMode.ENGINEER ? "architect.mode.engineer" : "architect.mode.builder");
    }

    private boolean engineerMode() {
        return session.chatMode() == ChatMode.ENGINEER;
    }

    private int titleWidth() {
        int textW = (int) Math.round(fonts.width(titleName(session.chatMode()), Face.SEMIBOLD, fontSize().body()));
        // Includes room for the menu arrow only when the mode menu is offered.
        return modeMenuAvailable() ? HeaderLayout.titleWidth(textW) : textW;
    }

    private boolean modeMenuAvailable() {
        return session.engineerAvailable();
    }

    private void drawArrow(GuiGraphicsExtractor g, int x, int y, int color) {
        // Font-independent ▾: 5 px wide, 3 tall, narrowing toward a point.
        for (int i = 0; i < 3; i++) g.fill(x + i, y + i, x + 5 - i, y + i + 1, color);
    }

    private void switchMode(ChatMode mode) {
        if (minecraft != null) CompatButton.playClickSound(minecraft.getSoundManager());
        selectMode(mode);
    }

    /** Switch the chat mode and pick up that mode's conversation. */
    public void selectMode(ChatMode mode) {
        session.setChatMode(mode);
        syncConversation();
    }

    private final ModeMenu modeMenu = new ModeMenu();

    private ChatEntry.@Nullable Action focusedAction; // tab-focused chat action button
    private int @Nullable [] chatView; // {startY, top, bottom} of the live chat, for click hit-testing

    private int menuRowH() { return fonts.lineHeight(fontSize().small()) + 4; }
    private int menuW() {
        int w = 0;
        for (ChatMode m : ModeMenu.ITEMS)
            w = Math.max(w, (int) Math.round(
                    fonts.width(menuLabel(m).resolve(), Face.SEMIBOLD, fontSize().small())));
        return w + MENU_CHECK_W + MENU_PAD * 2;
    }
    private int menuX() { return innerX() - MENU_PAD; }
    private int menuY() { return HEADER_H - 2; }
    private int menuH() { return ModeMenu.ITEMS.length * menuRowH() + MENU_PAD * 2; }
    /**
     * Returns -1 outside the item rows, padding included. With menuY 16, pad 4 and a 12 px row
     * height, y = 30 falls in row (30 - 16 - 4) / 12 = 0.
     */
    private int menuRowAt(double x, double y) {
        if (x < menuX() || x >= menuX() + menuW() || y < menuY() + MENU_PAD
                || y >= menuY() + MENU_PAD + ModeMenu.ITEMS.length * menuRowH()) return -1;
        return (int) (y - menuY() - MENU_PAD) / menuRowH();
    }
    private boolean onTitle(double x, double y) {
        return onSegment(innerX(), titleW, 0, HEADER_H, x, y);
    }

    private void renderModeMenu(GuiGraphicsExtractor g, double mx, double my) {
        // The menu closes on its own if engineer mode stops being available while it is open.
        if (!modeMenuAvailable()) modeMenu.close();
        if (!modeMenu.isOpen()) return;
        int hover = menuRowAt(mx, my);
        // Hover moves the highlight, so keyboard and mouse share one highlighted row.
        if (hover >= 0) modeMenu.hover(hover); // hover syncs; the arrow keys do the rest

        int x = menuX(), y = menuY(), w = menuW();
        g.fill(x, y, x + w, y + menuH(), INPUT_BORDER);
        g.fill(x + 1, y + 1, x + w - 1, y + menuH() - 1, 0xFF1F2328);
        int small = fontSize().small();
        int rowH = menuRowH();
        for (int i = 0; i < ModeMenu.ITEMS.length; i++) {
            ChatMode m = ModeMenu.ITEMS[i];
            int ry = y + MENU_PAD + i * rowH;
            if (i == modeMenu.highlighted()) g.fill(x + 1, ry, x + w - 1, ry + rowH, 0xFF353B43);
            boolean active = m == session.chatMode();
            if (active) g.text(font, "✓", x + MENU_PAD, ry + (rowH - font.lineHeight) / 2 + 1, 0xFFE07A3F, false);
            int color = m == ChatMode.ENGINEER ? STATUS_WAIT : (active ? TITLE : HEADER_INFO);
            drawText(g, menuLabel(m).resolve(), Face.SEMIBOLD, small, color,
                    x + MENU_PAD + MENU_CHECK_W, ry + 2);
        }
    }

    private void renderHeader(GuiGraphicsExtractor g) {
        int body = fontSize().body();
        int small = fontSize().small();
        // Offset the small face's top so both baselines sit on the body baseline.
        int titleY = (HEADER_H - fonts.lineHeight(body)) / 2;
        int infoY = titleY + fonts.baseline(body) - fonts.baseline(small);
        titleW = titleWidth();
        String name = titleName(session.chatMode());
        int nameW = (int) Math.round(fonts.width(name, Face.SEMIBOLD, body));
        drawText(g, name, Face.SEMIBOLD, body,
                engineerMode() ? STATUS_WAIT : 0xFFFFFFFF, innerX(), titleY);
        int tx = innerX() + nameW;
        if (modeMenuAvailable()) {
            drawArrow(g, tx + 3, 8, modeMenu.isOpen() ? 0xFFE07A3F : MUTED);
        }

        ConnectionStatus s = session.status();
        int color = switch (s) {
            case CONNECTED -> STATUS_OK;
            case CONNECTING -> STATUS_WAIT;
            default -> STATUS_BAD;
        };
        int dotX = innerX() + titleW + 5;
        int dotY = 7;
        g.fill(dotX, dotY, dotX + 4, dotY + 4, color);

        boolean shots = session.settings().screenshots();
        // Label and markers start past the title and the arrow.
        int x = innerX() + HeaderLayout.segmentsX(titleW); // header segments start past the title

        // Right-side icons packed leftward from the panel's right edge (…<plus><clock><map><pkg><gear>).
        int right = innerX() + innerW();
        gearX = right - font.width(GEAR);
        clipboardX = gearX - 5 - font.width(CLIPBOARD);
        MaterialsSidebar side = MaterialsSidebar.get();
        g.text(font, GEAR, gearX, 5, HEADER_INFO, false);
        if (side != null) {
            g.text(font, CLIPBOARD, clipboardX, 5, side.isOpen() ? TITLE : MUTED, false);
        } else {
            clipboardX = -1;
        }
        MapSidebar mapSide = MapSidebar.get();
        mapIconX = mapSide == null ? -1 : (clipboardX >= 0 ? clipboardX : gearX) - 5 - 8;
        if (mapSide != null) MapIcon.draw(g, mapIconX, 5, mapSide.isOpen() ? TITLE : MUTED);
        // The clock anchors to the nearest painted icon on its right.
        clockX = (mapIconX >= 0 ? mapIconX : clipboardX >= 0 ? clipboardX : gearX) - 5 - font.width(CLOCK);
        g.text(font, CLOCK, clockX, 5, HEADER_INFO, false);
        plusX = HeaderLayout.leftOf(clockX, font.width(PLUS));
        g.text(font, PLUS, plusX, 5, HEADER_INFO, false);

        // The status label and the toggle markers share the room right of the title.
        headerSpace = headerSpace();
        HeaderLayout.Result h = headerFit(s);
        headerResult = h;
        headerLabel = h.label();
        // Cleared every frame so headerParts does not report a stale label.
        headerLabelX = -1;
        if (h.label() != null) {
            drawText(g, h.label(), Face.REGULAR, small, color, x, infoY);
            headerLabelX = x;
            x += smallWidth(h.label()) + 5;
        }
        cameraX = -1;
        instaX = -1;
        if (h.marker()) {
            cameraX = x;
            g.text(font, CAMERA, x, 5, shots ? HEADER_INFO : MUTED, false);
            if (!shots) g.fill(x - 1, 9, x + font.width(CAMERA), 10, STATUS_BAD); // off: a slash
            if (creative()) {
                boolean insta = session.settings().instantBuild();
                // Placed after the camera and a space, the same width headerMarker measures for
                // the fit.
                int ix = x + font.width(CAMERA + " ");
                instaX = ix;
                g.text(font, INSTABUILD, ix, 5, insta ? HEADER_INFO : MUTED, false);
                if (!insta) g.fill(ix - 1, 9, ix + font.width(INSTABUILD), 10, STATUS_BAD); // off: a slash
            }
        }

    }

    private void renderStatusRow(GuiGraphicsExtractor g, int top, int bottom) {
        int small = fontSize().small();
        statusTop = top;
        statusBottom = bottom;
        // The tier reported by the backend is preferred over the locally chosen model.
        String tier = Settings.tierName(session.backendTier() != null
                ? session.backendTier() : session.settings().model());
        ServerMessage.Status st = session.backendStatus();

        // Hosted usage and credits don't apply when the user brings their own key (BYOK).
        Integer usagePct = hostedUsagePct(st); // account usage wins over the status plan %
        // A hosted usage percent replaces the status plan percent.
        Integer planPct = usagePct != null ? usagePct : st == null ? null : st.planUsedPct();
        Integer credits = hostedCredits(st);
        // Credits with no percent at all: shown as the cube and count only, and highlighted the
        // same way as an urgent plan.
        boolean credOnly = usagePct == null && credits != null && planPct == null;
        // GUI scale is at least 1, also before a client exists.
        int guiScale = minecraft == null ? 1 : Math.max(1, Client.guiScale(minecraft));
        int ringWidth = HeaderRing.width(small, guiScale);
        int gap = 3;
        String pctText = planPct == null ? "" : planPct + "%";
        String credText = credits == null ? "" : String.valueOf(credits);
        int cubeW = UsageGlyphs.cubeWidth(small, guiScale);
        int credW = credits == null ? 0 : cubeW + 2 + smallWidth(credText);
        int barW = usagePct == null ? 0 : UsageGlyphs.BAR_W + gap + smallWidth(pctText);
        // Width variants tried in order: bar + credits -> bar alone -> the worded plan label (-1).
        int[] variantW = usagePct != null ? new int[]{barW + (credits != null ? 4 + credW : 0), barW, -1}
                : credOnly ? new int[]{credW} : new int[]{-1};
        int variant = 0;
        String plan = null;
        boolean planUrgent = HeaderMeters.planUrgent(planPct,
                usagePct != null ? (HeaderMeters.usageWarn(usagePct) ? "warning" : "ok")
                : st == null ? null : st.planState());
        StatusRowLayout.Result r = null;
        // Stop at the first candidate StatusRowLayout can fit, or as soon as there is no label to
        // place. If nothing fits, variant ends equal to variantW.length and no glyph width is
        // chosen.
        for (; variant < variantW.length; variant++) {
            int vw = variantW[variant];
            // A candidate of 0 or more is passed to the layout as the "#" placeholder, whose width
            // is the candidate itself. A -1 candidate becomes the worded label, or null when there
            // is no percent.
            String label = vw >= 0 ? "#"
                    : planPct == null ? null : (usagePct != null ? HeaderMeters.usageLabel(planPct)
                    : HeaderMeters.planLabel(planPct)).resolve();
            // With no credits, the bar-alone candidate has the same width as the first one, so
            // fitting it again would gain nothing.
            if (variantW.length > 1 && variant == 1 && credits == null) continue; // bar-alone repeats the first variant sans credits
            final int fw = vw;
            r = StatusRowLayout.fit(innerW(), tier, label, planUrgent || credOnly, ringWidth,
                    t -> "#".equals(t) ? fw : smallWidth(t));
            plan = label;
            if (r.plan() != null || label == null) break;
        }
        // When the loop ran out without a fit, variant is past the end, so the glyph width falls
        // back to -1 and the row draws no bar or cube.
        final int chosenW = variant < variantW.length ? variantW[variant] : -1; // glyph width of the chosen variant, or -1
        // The glyphs are drawn only when a glyph candidate fit. Otherwise r.plan() holds a worded
        // label, or null when nothing fit.
        final boolean barred = chosenW >= 0 && plan != null; // the "#" placeholder stands for the glyphs
        // The row width must use the same "#" width that the fit used, or statusLeft and the drawn
        // segments drift apart.
        ToIntFunction<String> wfn =
                t -> barred && "#".equals(t) ? chosenW : smallWidth(t);
        int rowW = StatusRowLayout.width(r, ringWidth, wfn);
        statusRight = innerX() + innerW();
        statusLeft = rowW > 0 ? statusRight - rowW : -1;

        int x = statusRight - rowW;
        planX = -1;
        ringX = -1;
        // Vertical middle of the digits (0.727 of the font size tall), for centering the glyphs.
        float digitsMiddle = top + fonts.baseline(small) - 0.727f * small / 2f;
        if (r.tier() != null) {
            drawText(g, r.tier(), Face.REGULAR, small, MUTED, x, top);
            x += smallWidth(r.tier()) + STATUS_ROW_GAP + 3;
        }
        if (r.plan() != null && (planPct != null || credOnly)) {
            if (barred) {
                // Bar alone, or bar + credit count.
                int px = x;
                if (usagePct != null) {
                    // Bar and text turn yellow from 80% and red from 100%.
                    int lvl = usagePct >= 100 ? STATUS_BAD : usagePct >= 80 ? STATUS_WAIT : 0xFFE07A3F;
                    UsageGlyphs.bar(g, px, digitsMiddle, small, guiScale, usagePct, lvl);
                    int tc = usagePct >= 100 ? STATUS_BAD : usagePct >= 80 ? STATUS_WAIT : MUTED;
                    drawText(g, pctText, Face.REGULAR, small, tc, px + UsageGlyphs.BAR_W + gap, top);
                    // The same 4 px gap counted into the bar-plus-credits width.
                    px += barW + 4;
                }
                // Credits only when the chosen variant has room for them.
                if (credits != null && (usagePct == null || chosenW > barW)) {
                    UsageGlyphs.cube(g, px, digitsMiddle, small, guiScale);
                    drawText(g, credText, Face.REGULAR, small, STATUS_WAIT, px + cubeW + 2, top);
                }
                planW = chosenW;
            } else {
                boolean limit = usagePct == null && "limit".equals(st.planState()); // a hit limit reads red at any %
                // Above 95% reads red and above 80% yellow.
                int planColor = limit || planPct > 95 ? STATUS_BAD
                        : planPct > 80 ? STATUS_WAIT : MUTED;
                drawText(g, r.plan(), Face.REGULAR, small, planColor, x, top);
                planW = smallWidth(r.plan());
            }
            planX = x;
            // Wider spacing when nothing follows, a tighter one before the ring.
            x += planW + (r.ring() ? STATUS_ROW_GAP + 1 : 5);
        }
        if (r.ring()) {
            ring.draw(g, x, digitsMiddle, small, guiScale, st == null ? null : st.contextUsedPct());
            ringX = x;
            ringW = ringWidth;
        }

    }

    /** Extra credit balance from the account info, or null when unknown or on BYOK. */
    private @Nullable Integer hostedCredits(ServerMessage.@Nullable Status st) {
        ServerMessage.AccountInfo info = session.accountInfo();
        if (info == null || info.extraCredits() == null) return null;
        // On a "byok" provider the hosted balance does not apply and is hidden. With no status
        // yet, it is shown.
        return st == null || !"byok".equals(st.provider()) ? info.extraCredits() : null;
    }

    /** Hosted usage % from the account info, or null when unknown or on BYOK. */
    private @Nullable Integer hostedUsagePct(ServerMessage.@Nullable Status st) {
        ServerMessage.AccountInfo info = session.accountInfo();
        if (info == null || info.usagePct() == null) return null;
        return st == null || !"byok".equals(st.provider()) ? info.usagePct() : null;
    }

    /** Translation key for the busy row's text. */
    private String busyHint() {
        long now = Util.getMillis();
        // Each hint lasts 2 s after its submit outcome, the pick hint first. After that the row
        // says what the reply is waiting on.
        if (now < pickHintUntil) return "architect.ask.pick_hint";
        if (now < busyHintUntil) return "architect.terminal.wait";
        return session.ask().pending() != null ? "architect.ask.waiting" : "architect.terminal.typing";
    }

    /** Text width of the chat log, leaving room for the scrollbar. */
    private int chatWidth() {
        return innerW() - SCROLLBAR_ROOM;
    }

    private void renderChat(GuiGraphicsExtractor g, int top, int bottom) {
        int visibleH = bottom - top;
        // Nothing is drawn, and no scroll state changes, when the rows below leave no room.
        if (visibleH <= 0) return;

        Laid chat = chatLaid();
        int total = chat.height();

        // Hold the view steady when content grows below us and the user is reading history.
        if (lastChatHeight >= 0 && scrollFromBottom > 0 && total != lastChatHeight) {
            scrollFromBottom += total - lastChatHeight;
        }
        lastChatHeight = total;

        int maxScroll = Math.max(0, total - visibleH); // content overflow
        // Opened on a reply: bring it into view once.
        if (scrollToReply != null) {
            int replyTop = chatLayout.topOf(scrollToReply);
            // A reply missing from the layout is simply dropped. The request is tried only once
            // either way.
            if (replyTop >= 0) scrollFromBottom = total - replyTop - visibleH;
            scrollToReply = null;
        }
        // Clamp to 0 to maxScroll.
        scrollFromBottom = Math.max(0, Math.min(scrollFromBottom, maxScroll)); // 0 = pinned to the bottom

        if (total == 0) {
            // Empty log: one hint line pinned to the top with a small gap.
            Laid empty = new Laid();
            int small = fontSize().small();
            // The command list is filled in live.
            String text = Tr.of("architect.terminal.empty", session.commands().commandList()).resolve();
            MarkdownRenderer.text(empty,
                    List.of(new Run(text, Face.REGULAR, small, MUTED)), 0, 0, chatWidth(), small, fonts);
            OpPainter.paint(g, font, fonts, empty, innerX(), top + 2, top, bottom);
            return;
        }
        // Content ends at the bottom edge and moves down as the view scrolls up. With bottom 400,
        // total 1000 and scroll 0, startY is -600.
        int startY = (bottom - total) + (int) scrollFromBottom; // shifted down by the scroll offset

        // Kept for the click handlers, which hit-test in chat-local coordinates.
        chatView = new int[]{startY, top, bottom};
        chatCopy.placed(innerX(), startY, top, bottom);
        g.enableScissor(panelX, top, width, bottom);
        // The selection is drawn before the glyphs so it sits under the text.
        chatCopy.renderHighlight(g); // selection under the glyphs
        OpPainter.paint(g, font, fonts, chat, innerX(), startY, top, bottom);
        // Focus/hover rings on action buttons, then copy icons (dev hover overrides the cursor).
        renderActionFocus(g, startY);
        chatCopy.renderIcons(g, font,
                devHover != null ? (int) devHover[0] : mouseX,
                devHover != null ? (int) devHover[1] : mouseY);
        g.disableScissor();

        // Scrollbar: track + thumb, only when overflowing. scrollFromBottom 0 -> pinned to bottom.
        if (maxScroll > 0) {
            scrollBar(g, top, bottom, total, scrollFromBottom);
        }
    }

    /** Thin chat scrollbar; reused by the pinned question card's inner scroll. */
    private void scrollBar(GuiGraphicsExtractor g, int top, int bottom, int total, double fromBottom) {
        int visibleH = bottom - top;
        // Thumb height is proportional to visible/total, with a floor of 10 px. With 200 visible
        // of 800 total, the thumb is 50 px and maxScroll is 600. A fromBottom of 0 puts the thumb
        // at top + 150 (the bottom), and 600 puts it at the top.
        int maxScroll = Math.max(1, total - visibleH);
        int barH = Math.max(10, visibleH * visibleH / Math.max(1, total));
        int barY = top + (int) ((visibleH - barH) * (1.0 - fromBottom / maxScroll));
        g.fill(width - 3, top, width - 1, bottom, ChatTheme.SCROLL_TRACK);
        g.fill(width - 3, barY, width - 1, barY + barH, ChatTheme.SCROLL_THUMB);
    }

    private Laid chatLaid() {
        int w = chatWidth();
        // The placeholder shows while the reply has no first delta and no assistant entry yet
        // carries the pending message id.
        boolean placeholder = conversation.isWaitingForFirstDelta() && !assistantEntryForPending();
        int fontsKey = fonts.generation();
        // The layout is reused only when conversation version, wrap width, font generation and the
        // placeholder state all match the last layout.
        if (cachedChat != null && cachedVersion == conversation.version() && cachedWidth == w
                && cachedFonts == fontsKey && cachedPlaceholder == placeholder) return cachedChat;
        // Width or font changes move the geometry the copy selection maps onto.
        boolean geometry = cachedWidth != w || cachedFonts != fontsKey;
        cachedChat = chatLayout.layout(conversation.entries(), placeholder, w, fontSize(), fonts, fontsKey);
        chatCopy.relayout(cachedChat, chatLayout.spans(), geometry);
        cachedVersion = conversation.version();
        cachedWidth = w;
        cachedFonts = fontsKey;
        cachedPlaceholder = placeholder;
        return cachedChat;
    }

    private boolean assistantEntryForPending() {
        String id = conversation.pendingMessageId();
        if (id == null) return false;
        for (ChatEntry e : conversation.entries()) {
            if (e.role() == ChatEntry.Role.ASSISTANT && id.equals(e.messageId())) return true;
        }
        return false;
    }

    // ---- pinned question card -----------------------------------------------------------------

    private PinnedQuestionCard.Card layoutCard(Question q, int mouseX, int mouseY, int maxH) {
        int hover = -1;
        Laid.Hit h = hitAt(mouseX, mouseY);
        if (h != null) hover = h.id();
        // The card caret blinks on a 500 ms on/off cycle.
        boolean caret = (Util.getMillis() / 500L) % 2 == 0;
        return PinnedQuestionCard.layout(q, hover, innerW(), fontSize(), fonts, maxH, (int) cardScroll, caret);
    }

    private Laid.@Nullable Hit hitAt(double x, double y) {
        Laid c = card;
        if (c == null || y < cardTop || y >= cardTop + cardVisibleH) return null;
        double cx = x - innerX();
        double cy = y - cardTop; // card-local
        for (Laid.Hit h : c.hits()) if (h.contains(cx, cy)) return h;
        return null;
    }

    public @Nullable String cardText() {
        Laid c = card;
        return c == null ? null : c.plainText();
    }

    /** Scaled-GUI coordinates of an option's center, or null if it isn't visible. For the dev overlay. */
    public double @Nullable [] optionCenter(int option) {
        Laid c = card;
        if (c == null) return null;
        for (Laid.Hit h : c.hits()) {
            if (h.id() != option) continue;
            // Clip the target to the visible card (its center may be scrolled off).
            double y0 = Math.max(cardTop, cardTop + h.y0());
            double y1 = Math.min(cardTop + cardVisibleH, cardTop + h.y1());
            if (y1 <= y0) return null;
            return new double[] { innerX() + (h.x0() + h.x1()) / 2.0, (y0 + y1) / 2.0 };
        }
        return null;
    }

    /** Returns true if the click landed on the card (consumed). */
    private boolean clickOption(double x, double y) {
        Laid.Hit h = hitAt(x, y);
        Question q = session.ask().pending();
        InlineField field = q == null ? null : q.field();
        // Any click except on the field's own hit takes focus out of the field.
        if (field != null && (h == null || h.id() != 11)) field.blur();
        if (h == null || q == null) return false;
        AskPlayer ask = session.ask();
        int id = h.id();
        boolean done = false;
        // Hit ids: 11 is the Other field, 12 submits the typed answer, 13 toggles don't-ask, 10
        // confirms, 20 and up pick a page (id - 20), and any other id is an option.
        if (id == 11 && field != null) { field.focus(); done = true; }
        else if (id == 12) done = ask.answerChange();
        else if (id == 13) done = ask.toggleDontAsk();
        else if (id == 10) done = ask.confirm();
        else if (id >= 20) done = ask.goTo(id - 20);
        else done = ask.choose(q, id);
        if (done) { CompatButton.playClickSound(minecraft.getSoundManager()); setFocused(null); }
        // Returns true even when the answer was refused, so the click does not fall through.
        return true; // quiet-failed answers still mean the click hit the card, not a widget behind it
    }

    /** The "Other" field when it's being typed into, else null. */
    private @Nullable InlineField focusedField() {
        Question q = session.ask().pending();
        InlineField f = q == null ? null : q.field();
        return f != null && f.focused() ? f : null;
    }

    /** True if a keypress operated the card (consumed). Page keys only fire when the input is empty. */
    private boolean cardKey(Input.Key e) {
        Question q = session.ask().pending();
        if (q == null) return false;
        AskPlayer ask = session.ask();
        InlineField field = q.field();

        // Typing in the "Other" field.
        if (field != null && field.focused()) {
            if (e.isEscape()) { field.blur(); return true; } // first Esc leaves the field; second closes
            switch (field.key(InputKeys.map(e.key(), e.modifiers(), MAC),
                    MAC, Clipboard::get, Clipboard::set)) {
                case SUBMIT -> ask.answerChange();
                case LEAVE -> field.blur();
                case IGNORED -> { return false; }
                default -> {}
            }
            return true;
        }
        // Outside a code fence or a slash command, this key moves focus into the Other field.
        if (field != null && e.key() == 43 && !e.hasShiftDown() && !input.inCodeFence() && !input.text().startsWith("/")) {
            field.focus();
            return true;
        }

        // Widget navigation only while the input is plain.
        if (!input.isEmpty() || q.pages().isEmpty()) return false;
        if (e.key() == 40 || e.key() == 88) {
            if (q.canConfirm()) return ask.confirm();
            // Returning false lets the key reach later handlers.
            return false; // unanswered page: the key passes through
        }
        if (e.key() == 80 || e.key() == 79) {
            // Pages the answerer refuses are skipped. The key is consumed even when no page in
            // that direction accepts.
            int step = e.key() == 80 ? -1 : 1;
            for (int i = q.page() + step; i >= 0 && i < q.pages().size(); i += step) {
                if (ask.goTo(i)) return true;
            }
            return true;
        }
        return false;
    }

    /** Italic hint line above the input, or null. */
    private @Nullable String answeringLine() {
        if (input.inCodeFence()) return fitHint(Tr.of("architect.terminal.fence_hint", MAC ? "Cmd+Enter" : "Ctrl+Enter").resolve());
        Question q = session.ask().pending();
        // Shown only for a question with free-text answers while non-command text is being typed.
        if (q == null || !q.allowOther() || input.isEmpty() || input.text().strip().startsWith("/")) return null;
        return fitHint(Tr.of("architect.ask.answering", q.text().replace('\n', ' ')).resolve());
    }

    /** Cut the end with an ellipsis so a long hint never wraps into a second line. */
    private String fitHint(String full) {
        int small = fontSize().small();
        int max = innerW() - 2;
        if (fonts.width(full, Face.ITALIC, small) <= max) return full;
        int end = full.length();
        while (end > 0 && fonts.width(full.substring(0, end) + "…", Face.ITALIC, small) > max) end--;
        return full.substring(0, end).stripTrailing() + "…";
    }

    // ---- input (bordered box, wrapped lines, word cursor, click/drag/double/triple select) --------

    private void renderInput(GuiGraphicsExtractor g, List<TextWrapper.Line> lines, int top, int bottom) {
        int x0 = innerX(), x1 = innerX() + innerW();
        Laid frame = new Laid();
        MarkdownRenderer.rect(frame, x0, top, x1, bottom, INPUT_BORDER_FOCUS);
        MarkdownRenderer.rect(frame, x0 + 1, top + 1, x1 - 1, bottom - 1, INPUT_BG);
        OpPainter.paint(g, font, fonts, frame, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);

        int body = fontSize().body();
        int lh = inputLineH();
        int tx = x0 + 4, ty = top + 4;
        if (input.isEmpty()) {
            drawText(g, placeholder().resolve(), Face.REGULAR, body, 0xFF6F767E, tx + 2, ty);
        }

        int caretLine = TextWrapper.lineOf(lines, input.cursor());
        int visible = Math.min(lines.size(), INPUT_MAX_VISIBLE_LINES);
        // Keeps the caret line inside the six-line window. With 10 lines and the caret on line 8,
        // the first shown line becomes 3.
        if (caretLine < inputScrollLine) inputScrollLine = caretLine;
        else if (caretLine >= inputScrollLine + visible) inputScrollLine = caretLine - visible + 1;
        inputScrollLine = Math.max(0, Math.min(inputScrollLine, lines.size() - visible));

        String text = input.text();
        inputTop = top;
        inputBottom = bottom;

        int selStart = input.selectionStart(), selEnd = input.selectionEnd();
        for (int i = 0; i < visible; i++) {
            TextWrapper.Line l = lines.get(inputScrollLine + i);
            // Only lines that overlap the selection are tinted.
            if (selEnd > selStart && selStart <= l.end() && selEnd > l.start()) {
                int s = Math.max(selStart, l.start()), e = Math.min(selEnd, l.end());
                int sx = tx + textWidth(text.substring(l.start(), s));
                // 3 extra px when the selection runs past a paragraph end, so the selected newline
                // shows.
                int ex = tx + textWidth(text.substring(l.start(), e)) + (selEnd > l.end() && l.lastOfParagraph() ? 3 : 0);
                if (ex > sx) g.fill(sx, ty + i * lh, Math.min(ex, x1 - 2), ty + (i + 1) * lh, INPUT_SELECTION);
            }
            String part = l.of(text);
            if (!part.isEmpty()) drawText(g, part, Face.REGULAR, body, 0xFFFFFFFF, tx, ty + i * lh);
        }

        // Hide the input caret while editing a card answer — the field draws its own.
        if (!input.hasSelection() && focusedField() == null && (Util.getMillis() / 500L) % 2 == 0) {
            TextWrapper.Line l = lines.get(caretLine);
            int cx = tx + textWidth(text.substring(l.start(), Math.min(input.cursor(), l.end())));
            int cy = ty + (caretLine - inputScrollLine) * lh;
            int base = fonts.baseline(body);
            g.fill(cx, cy + base - body, cx + 1, cy + base + Math.max(2, body / 4), 0xFFFFFFFF);
        }

        // A thin bar on the right marks that the box holds more lines than it shows.
        if (lines.size() > INPUT_MAX_VISIBLE_LINES) {
            g.fill(x1 - 2, top + 1, x1 - 1, bottom - 1, INPUT_BORDER);
        }
        attachButton.render(g, font, x1 - INPUT_PAD, bottom - INPUT_PAD - lh, lh, mouseX, mouseY);
    }

    private Tr placeholder() {
        Question q = session.ask().pending();
        if (q == null) return Tr.of("architect.terminal.placeholder");
        return q.allowOther()
                ? Tr.of("architect.ask.placeholder", PinnedQuestionCard.range(q))
                : Tr.of("architect.ask.placeholder_pick");
    }

    // ---- input handling ------------------------------------------------------------

    @Override
    public boolean keyPressed(Input.Key e) {
        // Order decides which handler wins a key: overlays, the mode menu, the card, suggestions
        // and chat actions come first. Escape closes only when none of them took it, and text
        // editing comes last.
        if (markerList.keyPressed(e.key())) return true;
        if (feedbackView.keyPressed(e)) return true;
        if (modeMenu.keyPressed(e.key(), session.chatMode(), this::switchMode)) return true;
        if (cardKey(e)) return true;
        if (suggestions.keyPressed(e.key(), e.modifiers())) return true;
        if (actionKey(e)) return true;
        if (e.isEscape()) { onClose(); return true; }

        switch (e.key()) {
            // These keys scroll three scroll steps at a time. The upper limit is applied in
            // renderChat.
            case 75 -> { scrollFromBottom += scrollStep() * 3; return true; }
            case 78 -> { scrollFromBottom = Math.max(0, scrollFromBottom - scrollStep() * 3); return true; }
            default -> {}
        }

        InputKeys.Mapped m = InputKeys.map(e.key(), e.modifiers(), MAC);
        boolean sel = m.select();
        switch (m.action()) {
            case LEFT -> input.left(sel);
            case RIGHT -> input.right(sel);
            case WORD_LEFT -> input.wordLeft(sel);
            case WORD_RIGHT -> input.wordRight(sel, MAC);
            case LINE_START -> input.home(inputLines(), sel);
            case LINE_END -> input.end(inputLines(), sel);
            case TEXT_START -> input.textStart(sel);
            case TEXT_END -> input.textEnd(sel);
            case UP -> {
                if (!input.moveLine(inputLines(), -1, sel)) {
                    // Command history is used only when the caret cannot move further up or down,
                    // and only when not extending a selection.
                    if (sel) { input.textStart(true); break; } // on the first line, selecting up extends to the start
                    String h = session.history().previous(input.text());
                    if (h != null) input.set(h);
                }
            }
            case DOWN -> {
                if (!input.moveLine(inputLines(), 1, sel)) {
                    if (sel) { input.textEnd(true); break; }
                    String h = session.history().next();
                    if (h != null) input.set(h);
                }
            }
            case BACKSPACE -> input.backspace();
            case DELETE -> input.delete();
            case DELETE_WORD_BACK -> input.deleteWordBack();
            case DELETE_WORD_FORWARD -> input.deleteWordForward(MAC);
            case DELETE_TO_LINE_START -> input.deleteToLineStart(inputLines());
            case DELETE_TO_LINE_END -> input.deleteToLineEnd(inputLines());
            case SELECT_ALL -> input.selectAll();
            // Input selection wins; when nothing is selected in the box, Ctrl+C falls
            // through to the transcript selection.
            case COPY -> { if (input.hasSelection()) Clipboard.set(input.selectedText()); else chatCopy.copySelection(); }
            case CUT -> { if (input.hasSelection()) Clipboard.set(input.cut()); }
            // Paste routes through Captures.paste.
            case PASTE -> Captures.paste(Clipboard.get(), input::insert);
            case UNDO -> input.undo();
            case REDO -> input.redo();
            // The buffer decides whether Enter sends or stays as editing.
            case ENTER -> { if (input.enter() == InputBuffer.Enter.SEND) submit(); }
            case NEWLINE -> input.insert("\n");
            case SEND -> submit();
            case TAB -> input.tab();
            // Unmapped keys return false so the base screen can handle them.
            case NONE -> { return false; }
        }
        return true;
    }

    @Override
    public boolean charTyped(Input.Char e) {
        if (feedbackView.charTyped(e.codepoint(), e.isAllowedChatCharacter(), e.codepointAsString())) return true;
        // Typing drops keyboard focus from the chat action buttons.
        focusedAction = null; // typing drops the action button focus
        InlineField field = focusedField();
        if (field != null) {
            if (e.isAllowedChatCharacter()) field.type(e.codepointAsString());
            return true; // swallow regardless so the message box stays empty
        }
        AskPlayer ask = session.ask();
        Question q = ask.pending();
        // With an empty composer, digits pick options by position. With 3 options, '1' to '3'
        // choose 0 to 2.
        if (q != null && input.isEmpty() && e.codepoint() >= '1' && e.codepoint() <= '0' + q.options().size()) {
            ask.choose(e.codepoint() - '1');
            return true; // a selection, not a message — always swallowed
        }
        // Space is swallowed only when the don't-ask toggle accepted it.
        if (q != null && input.isEmpty() && e.codepoint() == ' ' && ask.toggleDontAsk()) return true;
        if (e.isAllowedChatCharacter()) {
            input.type(e.codepointAsString());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(Input.Click e, boolean doubleClick) {
        MapSidebar mapSide = MapSidebar.get();
        // The open map gets first claim on clicks left of the panel, but not on the resize edge.
        // The resize tracker is told about the press.
        if (e.button() == 1 && mapSide != null && sidebarWidth() > 0 && mapSide.isOpen()
                && !PanelResize.onEdge(e.x(), panelX) && e.x() < panelX
                && mapSide.mouseClicked(e.x(), e.y())) {
            resize.otherPress();
            return true;
        }
        if (e.button() == 1 && markerList.mouseClicked(e.x(), e.y())) return true;
        if (e.button() == 1 && resize.press(e.x(), e.y(), Util.getMillis())) {
            // The press may have changed the width, so the panel is resynced.
            syncPanel(); // the press may have just changed the width
            return true;
        }
        if (e.button() == 1 && feedbackView.mouseClicked(e.x(), e.y())) return true;
        if (e.button() == 1 && clickModeMenu(e.x(), e.y())) return true;
        if (e.button() == 1 && clickHeaderIcon(e.x(), e.y())) return true;
        if (e.button() == 1 && suggestions.mouseClicked(e.x(), e.y())) return true;
        // These are short-circuited, so the first part that claims the click wins.
        if (e.button() == 1 && (clickOption(e.x(), e.y()) || clickAction(e.x(), e.y()) || clickShowNow(e.x(), e.y())
                || clickProgress(e.x(), e.y())))
            return true;
        if (e.button() == 1 && attachButton.mouseClicked(e.x(), e.y())) {
            CompatButton.playClickSound(minecraft.getSoundManager());
            return true;
        }
        if (e.button() == 1 && inInputBox(e.x(), e.y())) {
            // Clicking the composer clears the transcript selection.
            chatCopy.clearSelection(); // two highlights is one too many
            clickInput(e.x(), e.y(), e.hasShiftDown());
            return true;
        }
        // Attachment chips take clicks of any button.
        if (attachmentStrip.mouseClicked(e.x(), e.y())) return true;
    if (e.button() == 1 && (markerStrip.mouseClicked(e.x(), e.y()) || liveStrip.mouseClicked(e.x(), e.y()))) {
        CompatButton.playClickSound(minecraft.getSoundManager());
        return true;
    }
        // Chat transcript: copy icons and manual selection under the pointer.
        if (e.button() == 1 && e.x() >= panelX && chatCopy.inLog(e.x(), e.y())
                && !stopButton.isMouseOver(e.x(), e.y())
                && chatCopy.mouseClicked(font, e.x(), e.y(), countClick(e.x(), e.y()), e.hasShiftDown()))
            return true;
        return super.mouseClicked(e, doubleClick);
    }

    /**
     * Title menu click: a row runs its item, anywhere else just closes. Returns
     * true when the menu owned the click.
     */
    private boolean clickModeMenu(double x, double y) {
        // While the menu is open it takes every click, closing on any click outside its rows.
        if (modeMenu.isOpen()) {
            int row = menuRowAt(x, y);
            if (row >= 0) modeMenu.choose(row, session.chatMode(), this::switchMode);
            else modeMenu.close();
            return true;
        }
        if (x >= panelX && modeMenuAvailable() && onTitle(x, y)) {
            if (minecraft != null) CompatButton.playClickSound(minecraft.getSoundManager());
            modeMenu.toggle(session.chatMode());
            return true;
        }
        return false;
    }

    /** Header icons: settings, materials, map, new chat and history. True when an icon took the click. */
    private boolean clickHeaderIcon(double x, double y) {
        // Same order and hit areas as iconTooltip.
        if (onIcon(gearX, GEAR, x, y)) {
            CompatButton.playClickSound(minecraft.getSoundManager());
            openSettings();
            return true;
        }
        MaterialsSidebar side = MaterialsSidebar.get();
        if (side != null && onIcon(clipboardX, CLIPBOARD, x, y)) {
            CompatButton.playClickSound(minecraft.getSoundManager());
            side.toggle();
            return true;
        }
        MapSidebar map = MapSidebar.get();
        if (map != null && mapIconX >= 0 && onSegment(mapIconX, 8, 0, HEADER_H, x, y)) {
            CompatButton.playClickSound(minecraft.getSoundManager());
            map.toggle();
            return true;
        }
        if (onIcon(plusX, PLUS, x, y)) {
            CompatButton.playClickSound(minecraft.getSoundManager());
            session.requestNewChat();
            // Picks up the new conversation straight away instead of waiting for the next frame.
            syncConversation();
            return true;
        }
        if (onIcon(clockX, CLOCK, x, y)) {
            CompatButton.playClickSound(minecraft.getSoundManager());
            session.openHistory();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(Input.Click e, double dx, double dy) {
        MapSidebar mapSide = MapSidebar.get();
        if (e.button() == 1 && mapSide != null && mapSide.mouseDragged(e.x(), e.y())) return true;
        // The width changed during the drag, so the panel is resynced.
        if (e.button() == 1 && resize.drag(e.x())) {
            syncPanel();
            return true;
        }
        if (draggingInput && e.button() == 1) {
            dragInput(e.x(), e.y());
            return true;
        }
        if (e.button() == 1 && chatCopy.mouseDragged(e.x(), e.y())) return true;
        return super.mouseDragged(e, dx, dy);
    }

    @Override
    public boolean mouseReleased(Input.Click e) {
        MapSidebar mapSide = MapSidebar.get();
        if (e.button() == 1 && mapSide != null && mapSide.mouseReleased()) {
            // Ends a panel drag in the same release.
            resize.release(); // end any panel drag as well
            return true;
        }
        if (e.button() == 1 && resize.release()) return true;
        if (draggingInput && e.button() == 1) { draggingInput = false; return true; }
        if (e.button() == 1 && chatCopy.mouseReleased()) return true;
        return super.mouseReleased(e);
    }

    private boolean inInputBox(double x, double y) {
        // Before the first paint, top and bottom are both 0, so nothing hits.
        return inputBottom > inputTop && x >= innerX() && x < innerX() + innerW()
                && y >= inputTop && y < inputBottom;
    }

    private int inputIndexAt(double x, double y) {
        List<TextWrapper.Line> lines = inputLines();
        int ty = inputTop + INPUT_PAD;
        // floor keeps clicks just above the first line negative, so they map to index 0.
        int line = inputScrollLine + (int) Math.floor((y - ty) / inputLineH());
        if (line < 0) return 0;
        if (line >= lines.size()) return input.text().length();
        return InputBuffer.indexAt(input.text(), lines, line, x - (innerX() + INPUT_PAD), this::textWidth);
    }

    private int countClick(double x, double y) {
        long now = Util.getMillis();
        boolean again = now - lastInputClick < MULTI_CLICK_MS
                && Math.abs(x - lastInputClickX) < 4 && Math.abs(y - lastInputClickY) < 4;
        // Third click of a run selects the paragraph; a fourth starts a new click.
        inputClicks = again ? inputClicks % 3 + 1 : 1;
        lastInputClick = now;
        lastInputClickX = x;
        lastInputClickY = y;
        return inputClicks;
    }

    private void clickInput(double x, double y, boolean shift) {
        // Shares the run counter with transcript clicks.
        countClick(x, y);
        int pos = inputIndexAt(x, y);
        switch (inputClicks) {
            case 2 -> input.selectWordAt(pos);
            case 3 -> input.selectParagraphAt(pos);
            default -> input.click(pos, shift);
        }
        // Only a single click starts a drag selection, so word and paragraph selections are not
        // overwritten by a drag.
        draggingInput = inputClicks == 1;
    }

    private void dragInput(double x, double y) {
        input.click(inputIndexAt(x, y), true);
    }

    // ---- chat transcript selection + copy ---------

    /** Screen point of a needle's occurrence in the laid chat, or null; dev endpoint. */
    public double @Nullable [] chatPointOf(String needle, int offset) {
        return chatCopy.pointOf(needle, offset);
    }

    /** Point on the command chip rendered in the chat, or null; dev hover target. */
    public double @Nullable [] commandChipPoint() {
        return chatCopy.commandPoint();
    }

    /** The command under the pointer when it's over a chip, else null; dev-hover tooltip. */
    public @Nullable String commandChipAt(double x, double y) {
        return chatCopy.commandTextAt(font, x, y);
    }

    /** On-screen center of a block's copy icon — where the dev click drive presses. */
    public double @Nullable [] copyIconOf(boolean code) {
        return chatCopy.iconOf(font, code);
    }

    /** The transcript selection's text right now, or "". */
    public String chatSelectionText() {
        ChatSelection s = chatCopy.selection();
        return s == null ? "" : s.text();
    }

    /**
     * On-screen point of an input-box position — the click/drag target the dev endpoints
     * use; null when the line is scrolled out of view.
     */
    public double @Nullable [] inputPointOf(int index) {
        if (inputBottom <= inputTop) return null;
        List<TextWrapper.Line> lines = inputLines();
        int li = TextWrapper.lineOf(lines, index);
        TextWrapper.Line l = lines.get(li);
        if (li < inputScrollLine || li >= inputScrollLine + INPUT_MAX_VISIBLE_LINES) return null;
        double x = innerX() + INPUT_PAD + textWidth(input.text().substring(l.start(), Math.min(index, l.end())));
        double y = inputTop + INPUT_PAD + (li - inputScrollLine) * inputLineH() + inputLineH() / 2.0;
        return new double[]{x, y};
    }

    /** Position of the focused action in the current hit list, or -1. */
    private int focusedIndex(List<ChatLayout.ActionHit> hits) {
        // Matched by identity, because hits are rebuilt with each layout.
        for (int i = 0; focusedAction != null && i < hits.size(); i++)
            if (hits.get(i).action() == focusedAction) return i;
        return -1;
    }

    /** Square ring around hovered/focused chat action buttons. */
    private void renderActionFocus(GuiGraphicsExtractor g, int startY) {
        List<ChatLayout.ActionHit> hits = chatLayout.actionHits();
        int focused = focusedIndex(hits);
        for (int i = 0; i < hits.size(); i++) {
            Laid.Hit h = hits.get(i).hit();
            int x0 = innerX() + (int) h.x0(), y0 = startY + (int) h.y0();
            int x1 = innerX() + (int) h.x1(), y1 = startY + (int) h.y1();
            boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1;
            if (hover || i == focused) {
                int c = i == focused ? 0xFFE07A3F : ChatTheme.withAlpha(0xFFFFFFFF, 128);
                g.fill(x0, y0, x1, y0 + 1, c);
                g.fill(x0, y1 - 1, x1, y1, c);
                g.fill(x0, y0, x0 + 1, y1, c);
                g.fill(x1 - 1, y0, x1, y1, c);
            }
        }
    }

    /** Click an action button in the current chat view. */
    private boolean clickAction(double x, double y) {
        // Only clicks inside the painted chat view count.
        if (chatView == null || y < chatView[1] || y >= chatView[2]) return false;
        ChatLayout.ActionHit a = chatLayout.actionAt(x - innerX(), y - chatView[0]);
        if (a == null) return false;
        CompatButton.playClickSound(minecraft.getSoundManager());
        runAction(a.action());
        return true;
    }

    private void runAction(ChatEntry.Action a) {
        focusedAction = null;
        session.runAction(a);
        // Jumps back to the bottom to follow the reply the action starts.
        scrollFromBottom = 0; // follow the new reply
    }

    /**
     * Tab cycles focus over chat action buttons; the run keys fire the focused button or the
     * conversation's default action — all gated on an empty input box so text entry keeps its keys.
     */
    private boolean actionKey(Input.Key e) {
        // Action keys apply only with an empty composer.
        if (!input.isEmpty()) {
            // typing clears the focus, so a later Tab starts over
            focusedAction = null;
            return false;
        }
        List<ChatLayout.ActionHit> hits = chatLayout.actionHits();
        int focused = focusedIndex(hits);
        if (e.key() == 43 && !hits.isEmpty()) {
            int n = hits.size();
            // Wraps around both ways. With 3 buttons and none focused, forward goes to 0 and
            // backward to 2.
            focused = e.hasShiftDown() ? (focused <= 0 ? n - 1 : focused - 1) : (focused + 1) % n;
            focusedAction = hits.get(focused).action();
            return true;
        }
        // These keys run the focused button, or the conversation's default action when none is
        // focused.
        if (e.key() == 40 || e.key() == 88) {
            if (focused >= 0) {
                runAction(hits.get(focused).action());
                return true;
            }
            ChatEntry.Action enter = conversation.enterAction();
            if (enter != null) {
                runAction(enter);
                return true;
            }
        }
        return false;
    }

    /** On-screen center of a chat action button by label, or null — for the dev drive. */
    public double @Nullable [] actionCenter(String label) {
        if (chatView == null) return null;
        for (ChatLayout.ActionHit a : chatLayout.actionHits()) {
            if (a.action().label().resolve().equals(label)) {
                Laid.Hit h = a.hit();
                double cy = chatView[0] + (h.y0() + h.y1()) / 2.0;
                // Null when the button's centre is scrolled out of the chat view.
                if (cy < chatView[1] || cy >= chatView[2]) return null;
                return new double[] { innerX() + (h.x0() + h.x1()) / 2.0, cy };
            }
        }
        return null;
    }

    /** The show-now button's click: true when the session showed the message. */
    private boolean clickShowNow(double x, double y) {
        if (chatView == null || y < chatView[1] || y >= chatView[2]) return false;
        String id = chatLayout.showNowAt(x - innerX(), y - chatView[0]);
        if (id == null || !session.showNow(id)) return false;
        CompatButton.playClickSound(minecraft.getSoundManager());
        return true;
    }

    /** The progress summary's click: toggle its steps; false when no summary was hit or nothing toggled. */
    private boolean clickProgress(double x, double y) {
        if (chatView == null || y < chatView[1] || y >= chatView[2]) return false;
        String id = chatLayout.progressToggleAt(x - innerX(), y - chatView[0]);
        if (id == null || !conversation.toggleProgress(id)) return false;
        CompatButton.playClickSound(minecraft.getSoundManager());
        return true;
    }

    /**
     * On-screen center of the summary line that toggles this progress segment — for the
     * dev endpoint. Null when it's scrolled out of view or the id matches no summary.
     */
    public double @Nullable [] progressSummaryCenter(String messageId) {
        if (chatView == null) return null;
        Laid.Hit h = chatLayout.progressToggleOf(messageId);
        if (h == null) return null;
        double cy = chatView[0] + (h.y0() + h.y1()) / 2.0;
        if (cy < chatView[1] || cy >= chatView[2]) return null;
        return new double[]{innerX() + (h.x0() + h.x1()) / 2.0, cy};
    }

    // The composer's bottom-right control (see AttachButton) and the strips above the input,
    // exposed for the dev endpoints.
    public AttachButton attachButton() { return attachButton; }

    public AttachmentStrip attachmentStrip() { return attachmentStrip; }

    public MarkerListPanel markerList() { return markerList; }

    public MarkerStrip markerStrip() { return markerStrip; }
    public LiveShareStrip liveStrip() { return liveStrip; }

    // ---- file drops (OS drag-and-drop) ---------------------------------

    /** The OS dropped files over this screen; hand them to Captures. */
    public void onFilesDrop(List<Path> paths) {
        Captures.onFilesDropped(paths);
    }

    /** Scroll step in px, proportional to the chat font at the active preset. */
    private int scrollStep() {
        // One step is three body lines, so a 10 px line gives 30 px.
        return fonts.lineHeight(fontSize().body()) * 3;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        MaterialsSidebar side = MaterialsSidebar.get();
        MapSidebar mapSide = MapSidebar.get();
        int sideW = sidebarWidth();
        // A sidebar gets the wheel only while the pointer is over its own strip.
        if (mapSide != null && mapSide.isOpen() && sideW > 0 && mouseX >= panelX - sideW && mouseX < panelX) {
            return mapSide.mouseScrolled(mouseX, mouseY, scrollY);
        }
        if (side != null && (mapSide == null || !mapSide.isOpen()) && sideW > 0 && mouseX >= panelX - sideW && mouseX < panelX) {
            return side.mouseScrolled(scrollY, scrollStep());
        }
        // Anything else left of the panel is not consumed.
        if (mouseX < panelX) return false;
        Laid c = card;
        if (c != null && cardScrollMax > 0 && mouseY >= cardTop && mouseY < cardTop + cardVisibleH) {
            // Card scroll counts from the top, so wheel-up (positive scrollY) lowers it.
            cardScroll = Math.max(0, Math.min(cardScrollMax, cardScroll - scrollY * scrollStep()));
            return true;
        }
        // Wheel-up moves away from the bottom. The upper limit is applied at render time, once the
        // content height is known.
        scrollFromBottom = Math.max(0, scrollFromBottom + scrollY * scrollStep());
        return true;
    }

    private void submit() {
        // Only outcomes that consumed the text clear the composer. A busy or pick refusal keeps it
        // and shows a 2 s hint.
        switch (session.submit(input.text())) {
            case SENT, COMMAND, ANSWERED -> {
                input.clear();
                inputScrollLine = 0;
                scrollFromBottom = 0;
            }
            case BUSY -> busyHintUntil = Util.getMillis() + 2000L;
            case PICK_OPTION -> { pickHintUntil = Util.getMillis() + 2000L; scrollFromBottom = 0; }
            case EMPTY, NOT_CONNECTED -> scrollFromBottom = 0;
        }
    }
}
