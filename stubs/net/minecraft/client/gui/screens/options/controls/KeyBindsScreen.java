// Stand-in for Minecraft's KeyBindsScreen (stubs/): only what Architect calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The key binding options screen: lists each mapping with its key; closing returns to the last screen. */
public class KeyBindsScreen extends Screen {
    private final @Nullable Screen lastScreen;
    protected final Options options;

    public KeyBindsScreen(@Nullable Screen lastScreen, Options options) {
        super(Component.translatableWithFallback("controls.keybinds.title", "Key Binds"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    /**
     * Only draws each mapping's name and key as text; unlike the game's screen, there are no
     * buttons to rebind or reset keys.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.centeredText(font, title, width / 2, 8, 0xFFFFFFFF);
        int y = 24;
        for (KeyMapping k : options.keyMappings) {
            g.text(font, Component.translatable(k.getName()), 20, y, 0xFFFFFFFF);
            g.text(font, k.getTranslatedKeyMessage(), width - 120, y, 0xFFFFFF55);
            y += font.lineHeight + 3;
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(lastScreen);
    }
}
