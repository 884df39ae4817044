/*
 * Shows a card with a short explanation and two buttons, yes and no; each button calls answer,
 * which sends the choice through the session's sendReask and then closes the card.
 */
package dk.solmevia.ui;

import dk.solmevia.ArchitectSession;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** The re-ask card: a yes/no choice sent back to the session. */
public final class InsightsAskScreen extends CardScreen {

    private final ArchitectSession session;

    public InsightsAskScreen(ArchitectSession session, @Nullable Screen parent) {
        super(c("architect.insights.ask.title"), parent);
        this.session = session;
    }

    @Override
    protected void build() {
        line(c("architect.insights.ask.body"), 0xFFFFFFFF);
        gap(4);
        line(c("architect.insights.ask.change"), 0xFFA9B0B8);
        gap(8);
        row(
                new Component[] {c("architect.insights.ask.yes"), c("architect.insights.ask.no")},
                new Button.OnPress[] {btn -> answer(true), btn -> answer(false)});
    }

    /**
     * Public so callers can answer without a click; the choice is sent before the card closes.
     */
    public void answer(boolean accepted) {
        session.sendReask(accepted);
        onClose();
    }
}
