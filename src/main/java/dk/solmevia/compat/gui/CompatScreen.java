/*
 * Routes screen input through wrapper types. Each vanilla handler is final and wraps its event in
 * an Input record before calling the overload of the same name. The default overloads pass e.mc()
 * back to Screen's own handler, so a subclass that overrides nothing behaves like a plain Screen.
 * Subclasses override only the wrapper-typed overloads.
 */
package dk.solmevia.compat.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * GUI screens whose input handlers take the {@link Input} wrappers. The vanilla event handlers
 * are final and forward to the {@link Input}-typed overloads, which subclasses override.
 */
public abstract class CompatScreen extends Screen {
    protected CompatScreen(Component title) {
        super(title);
    }

    /**
     * The default must call super here. Calling this.mouseClicked with the unwrapped event would
     * reach the final override, which wraps it again and loops forever; the other defaults follow
     * the same rule.
     */
    public boolean mouseClicked(Input.Click e, boolean doubleClick) {
        return super.mouseClicked(e.mc(), doubleClick);
    }

    public boolean mouseReleased(Input.Click e) {
        return super.mouseReleased(e.mc());
    }

    public boolean mouseDragged(Input.Click e, double dx, double dy) {
        return super.mouseDragged(e.mc(), dx, dy);
    }

    public boolean keyPressed(Input.Key e) {
        return super.keyPressed(e.mc());
    }

    public boolean charTyped(Input.Char e) {
        return super.charTyped(e.mc());
    }

    /**
     * Final so subclasses cannot bypass the wrapper overloads; each call allocates a new wrapper
     * around the event.
     */
    @Override
    public final boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return mouseClicked(new Input.Click(event), doubleClick);
    }

    @Override
    public final boolean mouseReleased(MouseButtonEvent event) {
        return mouseReleased(new Input.Click(event));
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return mouseDragged(new Input.Click(event), dx, dy);
    }

    @Override
    public final boolean keyPressed(KeyEvent event) {
        return keyPressed(new Input.Key(event));
    }

    @Override
    public final boolean charTyped(CharacterEvent event) {
        return charTyped(new Input.Char(event));
    }
}
