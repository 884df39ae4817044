// Stand-in for Minecraft's CommonComponents (stubs/): only what Architect calls.
package net.minecraft.network.chat;

/** Shared button and spacing texts; the game's own lang file is not here, so each carries its English text. */
public final class CommonComponents {
    private CommonComponents() {}

    public static final Component EMPTY = Component.empty();
    public static final Component SPACE = Component.literal(" ");
    public static final Component NEW_LINE = Component.literal("\n");
    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
    public static final Component GUI_CANCEL = Component.translatableWithFallback("gui.cancel", "Cancel");
    public static final Component GUI_YES = Component.translatableWithFallback("gui.yes", "Yes");
    public static final Component GUI_NO = Component.translatableWithFallback("gui.no", "No");
    public static final Component GUI_OK = Component.translatableWithFallback("gui.ok", "OK");
    public static final Component GUI_BACK = Component.translatableWithFallback("gui.back", "Back");
    public static final Component GUI_CONTINUE = Component.translatableWithFallback("gui.continue", "Continue");
}
