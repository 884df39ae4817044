package dk.solmevia.account;

import dk.solmevia.ui.CardScreen;

/**
 * The sign-in prompt shown before the terminal while the player still needs to sign in and
 * no sign-in is already running.
 */
public final class LoginPromptScreen extends CardScreen {

    private final dk.solmevia.ArchitectSession session;
    private final AccountManager manager;

    private LoginPromptScreen(final dk.solmevia.ArchitectSession session, final AccountManager manager) {
        // No parent, so closing leaves to no earlier screen.
        super(c("architect.onboarding.login.title"), null);
        this.session = session;
        this.manager = manager;
    }

    /**
     * Goes to the terminal when the player can already use it, and to the sign-in prompt when
     * they still need to sign in.
     */
    public static void openTerminalOrLogin(
            final net.minecraft.client.Minecraft mc, final dk.solmevia.ArchitectSession session
    ) {
        final var m = dk.solmevia.account.AccountFeature.manager();
        // Opens the terminal directly when there is no manager, in dev mode, when no login is
        // needed, or while a sign-in is already running, so a second prompt never stacks.
        if (m == null || m.devMode() || !session.access().needsLogin()
                || m.state() == AccountManager.State.SIGNING_IN) {
            dk.solmevia.ArchitectClient.openTerminal(mc);
            return;
        }
        mc.gui.setScreen(new LoginPromptScreen(session, m));
    }

    @Override
    protected void build() {
        this.line(this.c("architect.onboarding.login.intro"), 0xFFFFFFFF);
        this.gap(10);
        this.button(this.c("architect.onboarding.login.button"), b -> this.logIn());
        this.gap(6);
        this.button(this.c("architect.onboarding.login.other"),
                b -> dk.solmevia.account.AccountFeature.openCard(this.session, this.manager));
    }

    /**
     * Starts the subscription sign-in and, once the manager reports signed-in, carries the
     * player on to the terminal if they are still on one of the sign-in screens.
     */
    private void logIn() {
        final var mc = net.minecraft.client.Minecraft.getInstance();
        // A one-element array lets the listener call its own remover, which only exists once
        // addListener has returned.
        final Runnable[] off = new Runnable[1];
        off[0] = this.manager.addListener(() -> {
            if (this.manager.state() == AccountManager.State.SIGNED_IN) {
                // Unsubscribed first, so the terminal opens at most once for this sign-in.
                off[0].run();
                // Only move on from a screen we own: a player who went elsewhere while waiting
                // must not have the terminal opened over whatever they are doing.
                final var screen = mc.gui.screen();
                if (screen == this || screen instanceof AccountScreen
                        || screen instanceof dk.solmevia.account.LoginChoiceScreen) {
                    dk.solmevia.ArchitectClient.openTerminal(mc);
                }
            } else if (this.manager.state() == AccountManager.State.SIGNED_OUT
                    && !(mc.gui.screen() instanceof AccountScreen)) {
                // Signed out again and not on the account screen: stop watching rather than
                // leaving a listener behind to react to a much later sign-in.
                off[0].run();
            }
        });
        // The listener is registered before choosing, so a state change raised during choose is
        // not missed.
        dk.solmevia.account.AccountFeature.choose(this.session, this.manager,
                dk.solmevia.account.LoginChoice.Choice.SUBSCRIPTION);
    }
}
