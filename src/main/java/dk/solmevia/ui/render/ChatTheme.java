package dk.solmevia.ui.render;

/**
 * The chat panel's palette — one home for the ARGB literals the renderers, widgets and buttons share.
 */
public final class ChatTheme {
    /**
     * Holds only constants; it is never instantiated.
     */
    private ChatTheme() {}

    // --- Text ---
    public static final int TEXT = 0xFFE8EBE6;
    public static final int TEXT_STRONG = 0xFFFFFFFF;
    public static final int MUTED = 0xFFA9B0B8;
    public static final int FAINT = 0xFF6F767E;
    public static final int ERROR = 0xFFFF6B5E;
    /** Accent — links and option numbers. */
    public static final int ACCENT = 0xFFE07A3F;
    /** Darker accent — the focused input border. */
    public static final int ACCENT_DARK = 0xFFA8501F;
    /** Lighter accent — hovered links and inline code text. */
    public static final int ACCENT_HOVER = 0xFFF0975F;
    /** Dark text on an ACCENT fill. */
    public static final int ON_ACCENT = 0xFF1C0C03;
    /** Player bubble fill. */
    public static final int PLAYER_BOX = 0xFF2A2F36;
    public static final int PLAYER_TEXT = 0xFFFFFFFF;   // on PLAYER_BOX

    // --- Code blocks ---
    public static final int CODE_BG = 0xFF0F1114;
    public static final int CODE_BORDER = 0xFF343A42;
    /**
     * An alias: changing TEXT also changes code block text.
     */
    public static final int CODE_TEXT = TEXT;

    /**
     * Replaces the alpha byte and keeps the RGB. Alpha is masked to 0..255, so 256 wraps to 0.
     * Example: withAlpha(0xFFFFFFFF, 64) is 0x40FFFFFF.
     */
    public static int withAlpha(int argb, int alpha) {
        return (alpha & 0xFF) << 24 | (argb & 0x00FF_FFFF);
    }

    /** Inline-code chip wash: white at low opacity. */
    public static final int INLINE_CODE_BG = withAlpha(0xFFFFFFFF, 64);
    public static final int INLINE_CODE_TEXT = ACCENT_HOVER;

    // --- Quotes, rules, cards ---
    public static final int QUOTE_BAR = 0xFF55595F;
    public static final int QUOTE_TEXT = MUTED;
    public static final int RULE = 0xFF343A42;
    public static final int CARD_BG = 0xFF1F2328;
    public static final int CARD_BORDER = 0xFF4A515A;
    public static final int SHADOW = 0xFF0A0B0D;

    // --- Questions + commands rows ---
    public static final int OPTION_BG = 0xFF2A2F36;     // same as the player bubble
    public static final int OPTION_HOVER = 0xFF353B43;
    public static final int OPTION_NUMBER = ACCENT;
    public static final int ANSWER = 0xFFFFFFFF;
    public static final int PROGRESS_OK = 0xFF5FAE3E;
    public static final int COMMAND_TEXT = MUTED;

    // --- Panel chrome ---
    public static final int PANEL_BG = withAlpha(0xFF14161A, 216);
    public static final int HEADER_BG = withAlpha(0xFF0F1114, 240);
    /**
     * Same literal as PROGRESS_OK and OK, and as ContextRing.GREEN. They are not linked.
     */
    public static final int HEADER_STRIP = 0xFF5FAE3E;
    public static final int INPUT_BG = 0xFF0F1114;
    public static final int INPUT_BORDER = 0xFF4A515A;
    public static final int INPUT_BORDER_FOCUS = ACCENT_DARK;
    /**
     * 96/255 is about 38% opacity.
     */
    public static final int SELECTION = withAlpha(ACCENT, 96); // highlight-to-copy tint

    // --- Status tints ---
    public static final int WARN = 0xFFF2C744;
    public static final int OK = 0xFF5FAE3E;

    // --- Shared dialog/menu surfaces ---
    public static final int SCRIM = withAlpha(0xFF0A0B0D, 176);       // dim behind a dialog
    public static final int SCRIM_DEEP = withAlpha(0xFF0A0B0D, 224);  // darker dim

    // --- Scrollbar + the shared hover wash ---
    public static final int SCROLL_TRACK = withAlpha(0xFFFFFFFF, 48);
    public static final int SCROLL_THUMB = withAlpha(0xFF8B9097, 192);
    public static final int HOVER_WASH = withAlpha(0xFFFFFFFF, 64);

    // --- Link rows ---
    public static final int LINK = ACCENT;
    public static final int LINK_HOVER = ACCENT_HOVER;
}
