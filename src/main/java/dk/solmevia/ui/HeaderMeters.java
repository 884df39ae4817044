package dk.solmevia.ui;

import dk.solmevia.i18n.Tr;

import org.jspecify.annotations.Nullable;

/**
 * Labels, tooltips and thresholds for the header's plan, usage, credits and context meters.
 */
public final class HeaderMeters {
    private HeaderMeters() {
    }

    public static Tr planLabel(int pct) {
        return Tr.of("architect.terminal.plan_meter", pct);
    }

    public static Tr usageLabel(int pct) {
        return Tr.of("architect.terminal.usage_meter", pct);
    }

    public static boolean usageWarn(int pct) {
        // Usage warns from 80 inclusive, while planUrgent needs above 80.
        return pct >= 80;
    }

    public static Tr usageTooltip(int pct, @Nullable Long resetsAt, @Nullable Integer extraCredits, long now) {
        var resets = resetsAt == null ? null : resetsInLong(resetsAt - now);
        var resetsSuffix = resets == null ? "" : Tr.of("architect.terminal.tip.usage_resets", resets);
        // Absent parts pass "" so the template always receives all three arguments.
        var extra = extraCredits == null ? "" : Tr.of("architect.terminal.tip.usage_extra", extraCredits);
        return Tr.of("architect.terminal.tip.usage", pct, resetsSuffix, extra);
    }

    public static Tr creditsTooltip(int credits) {
        return Tr.of("architect.terminal.tip.credits", credits);
    }

    /**
     * Days for spans of two days or more, otherwise the form from {@link #resetsIn}.
     */
    static @Nullable Tr resetsInLong(long seconds) {
        // Days round down. For example, 60 h gives 2 days, and anything under 48 h uses the hour
        // and minute forms.
        if (seconds >= 48 * 3600L) {
            return Tr.of("architect.duration.days", seconds / 86400);
        }
        return resetsIn(seconds);
    }

    /**
     * Whether the plan meter is urgent: above 80%, or the {@code state} is warning or limit.
     * A {@code null} pct is "unknown", never urgent.
     */
    public static boolean planUrgent(@Nullable Integer pct, @Nullable String state) {
        // A null pct is never urgent, even with a "limit" state.
        return pct != null && (pct > 80 || "warning".equals(state) || "limit".equals(state));
    }

    public static Tr planTooltip(int pct, @Nullable Long resetsAt, long now) {
        var resets = resetsAt == null ? null : resetsIn(resetsAt - now);
        return resets == null
                ? Tr.of("architect.terminal.tip.plan", pct)
                : Tr.of("architect.terminal.tip.plan_resets", pct, resets);
    }

    /**
     * Rounds up to whole minutes. Non-positive ⇒ null.
     */
    static @Nullable Tr resetsIn(long seconds) {
        // A reset that is due or past gives null, so tooltips leave the reset part out.
        if (seconds <= 0) {
            return null;
        }
        // Rounds up to whole minutes. For example, 61 s gives 2 minutes, 3600 s gives 1 hour, and
        // 3660 s gives 1 hour 1 minute.
        var minutes = (seconds + 59) / 60;
        var h = minutes / 60;
        var m = minutes % 60;
        if (h == 0) {
            return Tr.of("architect.duration.minutes", m);
        }
        return m == 0
                ? Tr.of("architect.duration.hours", h)
                : Tr.of("architect.duration.hours_minutes", h, m);
    }

    /**
     * Context-left hover text: the unknown wording for a {@code null} pct, a separate wording
     * for the api and byok providers.
     */
    public static Tr contextTooltip(@Nullable Integer pct, @Nullable String provider) {
        if (pct == null) {
            return Tr.of("architect.terminal.tip.context_unknown");
        }
        // Matches exact lowercase names; a null provider takes the regular wording.
        var api = "api".equals(provider) || "byok".equals(provider);
        return api
                ? Tr.of("architect.terminal.tip.context_api", pct)
                : Tr.of("architect.terminal.tip.context", pct);
    }
}
