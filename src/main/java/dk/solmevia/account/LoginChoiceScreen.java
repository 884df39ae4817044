package dk.solmevia.account;

import dk.solmevia.ui.CardScreen;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * The "how do we log you in?" screen.
 *
 * <p>It asks the player to pick one of two options: an Architect subscription, or bring
 * your own key.
 *
 * <p>The screen only collects the choice and hands it to whatever wired it up. It does not
 * start a sign-in, open the key entry, or touch credentials; the choice is a value the caller
 * interprets (see {@link LoginChoice}), kept separate so the decision is testable.
 */
public final class LoginChoiceScreen extends CardScreen {

    /** Told which option was picked. */
    private final Consumer<LoginChoice.Choice> onChoose;

    /** A grey for the one-line hint under each option. */
    private static final int HINT = 0xFFA9B0B8;

    /** Returns to {@code parent}. {@code onChoose} receives the picked option. */
    public LoginChoiceScreen(final @Nullable Screen parent, final Consumer<LoginChoice.Choice> onChoose) {
        // A null parent is allowed; closing then returns to no parent screen.
        super(c("architect.account.choice.title"), parent);
        this.onChoose = onChoose;
    }

    @Override
    protected void build() {
        // Calls run top to bottom in display order, so moving one moves the row on screen.
        this.line(this.c("architect.account.choice.intro"), 0xFFFFFFFF);
        this.gap(8);

        this.button(this.c("architect.account.choice.subscription"),
                b -> this.onChoose.accept(LoginChoice.Choice.SUBSCRIPTION));
        this.gap(2);
        this.line(this.c("architect.account.choice.subscription_hint"), HINT);

        this.gap(8);
        this.button(this.c("architect.account.choice.byok"),
                b -> this.onChoose.accept(LoginChoice.Choice.BYOK));
        this.gap(2);
        this.line(this.c("architect.account.choice.byok_hint"), HINT);

        this.gap(8);
        // Close only closes the screen; onChoose is never called, so the caller receives no
        // choice.
        this.button(this.c("architect.account.card.close"), b -> this.onClose());
    }

    /** Picks an option as if the player had clicked it. Lets a caller drive the screen headlessly. */
    public void choose(final LoginChoice.Choice choice) {
        // Goes through the same callback as the buttons, so headless and clicked choices behave
        // identically.
        this.onChoose.accept(choice);
    }
}
