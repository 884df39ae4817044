package dk.solmevia.account;

/**
 * Decides what happens for each "how do you want to log in?" option.
 *
 * <p>Kept separate from any UI so it is testable without a live {@code Minecraft}: the input
 * is the option chosen plus the current account state, the output is a plain description of
 * the next step. The screen acts on that description.
 */
public final class LoginChoice {

    /** The two options the player picks between. */
    public enum Choice {
        /** Architect subscription. */
        SUBSCRIPTION,
        /** Bring-your-own-key. */
        BYOK
    }

    /** What should happen next, as a value the caller can render and verify. */
    public enum Route {
        /** Signed out and picked the subscription: start the sign-in. */
        SIGN_IN,
        /** Not signed in but wants a key: sign in, then route onward into the key entry. */
        SIGN_IN_THEN_KEY,
        /** Signed in and wants a key: open the key entry directly, account untouched. */
        OPEN_KEY_ENTRY,
        /** Picked the subscription while not signed out: show the account. */
        SHOW_ACCOUNT
    }

    /**
     * Only the static route method is used; no instances.
     */
    private LoginChoice() {}

    /**
     * Works out the next step for a choice and the account state it was made in.
     *
     * @param choice what the player picked
     * @param state  the account state at that moment
     * @return the step the caller should perform
     */
    public static Route route(final Choice choice, final AccountManager.State state) {
        // The switch has no default, so adding a Choice constant breaks compilation until it is
        // routed here.
        return switch (choice) {
            case SUBSCRIPTION ->
                // Signed out means start the sign-in. Otherwise leave the player at the account.
                // Never sign out from here.
                state == AccountManager.State.SIGNED_OUT ? Route.SIGN_IN : Route.SHOW_ACCOUNT;
            case BYOK ->
                // Either way ends at the key entry. When not signed in, sign in first and
                // continue onward afterwards.
                state == AccountManager.State.SIGNED_IN
                        ? Route.OPEN_KEY_ENTRY
                        : Route.SIGN_IN_THEN_KEY;
        };
    }
}
