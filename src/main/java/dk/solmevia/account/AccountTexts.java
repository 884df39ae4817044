package dk.solmevia.account;

import dk.solmevia.chat.ChatEntry;
import dk.solmevia.i18n.Tr;
import dk.solmevia.sharing.IdentityProof;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** What to say for an account reason. */
public final class AccountTexts {
    /**
     * Only these keys are ever used as translation keys from the backend; anything else falls back
     * to NOT_ALLOWED.
     */
    static final Set<String> REASONS = Set.of(
            "architect.account.need_plan_or_key",
            "architect.account.no_credits",
            "architect.account.daily_cap",
            "architect.account.monthly_cap",
            "architect.account.paused",
            "architect.account.banned",
            "architect.account.onboarding");

    /** What anything unrecognised says. */
    public static final String NOT_ALLOWED = "architect.account.not_allowed";

    /** The backend's key is only used if it is one of ours; anything else says {@link #NOT_ALLOWED}. */
    public static Tr reason(@Nullable String key) {
        // A null key also gives NOT_ALLOWED.
        return Tr.of(key != null && REASONS.contains(key) ? key : NOT_ALLOWED);
    }

    private AccountTexts() {
    }

    /** The two reasons the next move is a purchase, so the card may offer one. */
    public static boolean hasPaywallActions(@Nullable String key) {
        return "architect.account.need_plan_or_key".equals(key)
                || "architect.account.no_credits".equals(key);
    }

    /** Where "see plans" points, or {@code null} when there is no usable origin. */
    public static @Nullable String plansUrl(@Nullable String backendUrl) {
        String origin = IdentityProof.originOf(backendUrl);
        // With no origin, no plans link is offered.
        if (origin == null) return null;
        String url = origin + "/billing";
        // Checked, not assumed: the page must really be on the backend's origin.
        return LoginLinks.isOwnPage(url, origin) ? url : null;
    }

    /** Empty when the reason has no remedy worth a button. */
    public static List<ChatEntry.Action> actions(
            @Nullable String reasonKey,
            @Nullable String plansUrl,
            Runnable openPlans,
            Runnable useOwnKey
    ) {
        var out = new ArrayList<ChatEntry.Action>();
        // Returns a new list on every call; only the two paywall reasons get actions.
        if (!hasPaywallActions(reasonKey)) return out;
        // "See plans" comes first and needs a URL; "use own key" is always offered for a paywall
        // reason.
        if (plansUrl != null) {
            out.add(new ChatEntry.Action(
                    Tr.of("architect.account.see_plans"), openPlans));
        }
        out.add(new ChatEntry.Action(
                Tr.of("architect.account.use_own_key"), useOwnKey));
        return out;
    }
}
