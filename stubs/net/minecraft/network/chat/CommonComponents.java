// Stand-in for Minecraft's CommonComponents (stubs/): only what Architect calls.
package net.minecraft.network.chat;

/** Shared button and spacing texts; the game's own lang file is not here, so each carries its English text. */
public final class CommonComponents {
    private CommonComponents() {}

    public static final Component EMPTY = Component.empty();
    public static final Component SPACE = Component.literal(" ");
    public static final Component GUI_DONE = Component.translatableWithFallback("gui.done", "Done");
}
