package dk.solmevia.compat.gui;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Button with hooks dispatched from inside event handling: mouseDown/mouseUp from
 * onClick/onRelease, and keyActivated from onPress only when the activation was not a mouse
 * click.
 */
public abstract class CompatButton extends Button {
    protected CompatButton(int x, int y, int w, int h, Component label, Button.OnPress press, Button.CreateNarration narration) {
        super(x, y, w, h, label, press, narration);
    }

    /** Plays the vanilla click sound. */
    public static void playClickSound(SoundManager sounds) {
        AbstractWidget.playButtonClickSound(sounds);
    }

    protected void mouseDown() {}

    protected void mouseUp() {}

    protected void keyActivated() {}

    /**
     * Final so subclasses use the mouseDown, mouseUp and keyActivated hooks instead of overriding
     * the handlers.
     */
    @Override
    public final void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Runs before vanilla click handling, which may fire onPress, so mouseDown is seen first.
        mouseDown();
        super.onClick(event, doubleClick);
    }

    @Override
    public final void onRelease(MouseButtonEvent event) {
        // Runs before vanilla release handling.
        mouseUp();
        super.onRelease(event);
    }

    @Override
    public final void onPress(InputWithModifiers input) {
        // Mouse activations already reached mouseDown, so only non-mouse input such as keys
        // reaches keyActivated.
        if (!(input instanceof MouseButtonEvent)) {
            keyActivated();
        }
        super.onPress(input);
    }
}
