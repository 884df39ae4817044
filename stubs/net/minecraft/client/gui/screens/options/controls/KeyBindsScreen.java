// Stand-in for Minecraft's KeyBindsScreen (stubs/): only what Architect calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The key binding options screen; Escape returns to the screen it was opened from. */
public class KeyBindsScreen extends Screen {
    private final @Nullable Screen lastScreen;
    protected final Options options;

    public KeyBindsScreen(@Nullable Screen lastScreen, Options options) {
        super(Component.translatable("controls.keybinds.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(lastScreen);
    }
}
