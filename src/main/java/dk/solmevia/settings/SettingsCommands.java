package dk.solmevia.settings;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The player-facing settings commands: the model tier, screenshots, instant build, plan-first, and
 * refreshing the world context.
 *
 * <p>Each handler needs only to read and change the current settings and probe connection/busy
 * state, so the host session is passed in as a {@link Host} rather than making this class reach
 * into the session's internals directly.
 */
public final class SettingsCommands {

    /** The "on" and "off" argument-choice values shared by the toggle commands (part of the command contract). */
    public static final String ON = "on";
    public static final String OFF = "off";

    public static final String PLAN = "plan";

    static final Tr NOT_CONNECTED = Tr.of("architect.error.not_connected");

    private SettingsCommands() {
    }

    /** Registers the settings commands on {@code commands}. */
    public static void register(SlashCommands commands, Host host) {
        // Only the short names are offered as choices, but the handler also accepts tier ids and
        // legacy names through normalizeModel().
        commands.register("model", (ctx, args) -> model(ctx, host, args), SlashCommands.ArgSpec.choices(Settings.TIER_NAMES));
        commands.register("screenshots", (ctx, args) -> screenshots(ctx, host, args), SlashCommands.ArgSpec.choices(ON, OFF));
        commands.register("instabuild", (ctx, args) -> instabuild(ctx, host, args), SlashCommands.ArgSpec.choices(ON, OFF));
        commands.register("plan", (ctx, args) -> plan(ctx, host, args), SlashCommands.ArgSpec.choices(ON, OFF));
        commands.register("context", (ctx, args) -> {
            // The not-connected message is shown only when requestContext() reports that it could
            // not send the request.
            if (!host.requestContext()) ctx.showSystemMessage(NOT_CONNECTED);
        });
    }

    static void model(CommandContext ctx, Host host, String args) {
        String a = args.strip();
        // Empty arguments only report the current tier and change nothing.
        if (a.isEmpty()) {
            ctx.showSystemMessage(Tr.of("architect.model.current", currentTierLabel(host)));
            return;
        }
        String tier = Settings.normalizeModel(a);
        if (tier == null) {
            ctx.showSystemMessage(Tr.of("architect.model.unknown", a));
            return;
        }
        String label = Settings.tierName(tier);
        Settings s = host.settings();
        // The comparison happens after normalization, so "/model large" while already on master
        // reports "already".
        if (tier.equals(s.model())) {
            ctx.showSystemMessage(Tr.of("architect.model.already", label));
            return;
        }
        // The change is stored even when disconnected. A connected, idle host gets no message from
        // here.
        host.changeSettings(s.withModel(tier));
        if (!host.isConnected()) ctx.showSystemMessage(Tr.of("architect.model.switched_later", label));
        else if (host.isBusy()) ctx.showSystemMessage(Tr.of("architect.model.switched_next", label));
    }

    private static Object currentTierLabel(Host host) {
        // Prefer the tier the backend reports; fall back to our own setting, then the server default.
        String name = Settings.tierName(host.backendTier());
        if (name == null) name = Settings.tierName(host.settings().model());
        return name != null ? name : Tr.of("architect.model.server_default");
    }

    static void instabuild(CommandContext ctx, Host host, String args) {
        String a = args.strip().toLowerCase(Locale.ROOT);
        boolean on = host.settings().instantBuild();
        if (a.isEmpty()) {
            ctx.showSystemMessage(Tr.of(on ? "architect.instabuild.status.on" : "architect.instabuild.status.off"));
            return;
        }
        // The arguments were stripped and lowercased, so "ON" matches as well. Anything other than
        // on or off maps to null and shows usage.
        Boolean want = switch (a) {
            case ON -> true;
            case OFF -> false;
            default -> null;
        };
        if (want == null) {
            ctx.showSystemMessage(Tr.of("architect.instabuild.usage"));
            return;
        }
        if (want == on) {
            ctx.showSystemMessage(Tr.of(on ? "architect.instabuild.already.on" : "architect.instabuild.already.off"));
            return;
        }
        // Settings are re-read here instead of reusing an earlier value, so only the instant-build
        // field changes.
        host.changeSettings(host.settings().withInstantBuild(want));
        ctx.showSystemMessage(Tr.of(want ? "architect.instabuild.turned.on" : "architect.instabuild.turned.off"));
    }

    static void plan(CommandContext ctx, Host host, String args) {
        String a = args.strip().toLowerCase(Locale.ROOT);
        boolean on = host.settings().planFirst();
        // The hint is built from the Option's command name, so it names the command that is
        // registered for plan-first.
        String cmdOn = "/" + SettingsService.Option.PLAN.command + " " + ON;
        String cmdOff = "/" + SettingsService.Option.PLAN.command + " " + OFF;
        if (a.isEmpty()) {
            ctx.showSystemMessage(on ? Tr.of("architect.plan.status.on", cmdOff) : Tr.of("architect.plan.status.off", cmdOn));
            return;
        }
        Boolean want = switch (a) {
            case ON -> true;
            case OFF -> false;
            default -> null;
        };
        if (want == null) {
            ctx.showSystemMessage(Tr.of("architect.plan.usage", cmdOn, cmdOff));
            return;
        }
        if (want == on) {
            ctx.showSystemMessage(Tr.of(on ? "architect.plan.already.on" : "architect.plan.already.off"));
            return;
        }
        host.changeSettings(host.settings().withPlanFirst(want));
        ctx.showSystemMessage(want ? Tr.of("architect.plan.turned.on") : Tr.of("architect.plan.turned.off", cmdOn));
    }

    /** Sets plan-first from a scope-question answer (no-op when it already has that value),
     *  narrating it the way {@code /plan} does. */
    public static void planChangedByAnswer(CommandContext ctx, Host host, boolean on) {
        // When the value is unchanged, this stays silent, unlike /plan, which reports "already".
        if (host.settings().planFirst() == on) return;
        host.changeSettings(host.settings().withPlanFirst(on));
        // When the answer turns plan-first off, the message tells the player how to turn it back
        // on with "/plan on".
        ctx.showSystemMessage(on ? Tr.of("architect.plan.turned.on") : Tr.of("architect.plan.turned.off_by_answer", "/" + SettingsService.Option.PLAN.command + " " + ON));
    }

    static void screenshots(CommandContext ctx, Host host, String args) {
        String a = args.strip().toLowerCase(Locale.ROOT);
        boolean on = host.settings().screenshots();
        // Empty arguments also map to null here, but the empty check below runs first, so they
        // show status rather than usage.
        Boolean want = switch (a) {
            case ON -> true;
            case OFF -> false;
            default -> null;
        };
        if (a.isEmpty()) {
            ctx.showSystemMessage(Tr.of(on ? "architect.screenshots.status.on" : "architect.screenshots.status.off"));
            return;
        }
        if (want == null) {
            ctx.showSystemMessage(Tr.of("architect.screenshots.usage"));
            return;
        }
        if (want == on) {
            ctx.showSystemMessage(Tr.of(on ? "architect.screenshots.already.on" : "architect.screenshots.already.off"));
            return;
        }
        host.changeSettings(host.settings().withScreenshots(want));
        ctx.showSystemMessage(Tr.of(want ? "architect.screenshots.turned.on" : "architect.screenshots.turned.off"));
    }

    /** Lets these handlers read/change settings and probe execution state without holding a reference to the session. */
    public interface Host {
        Settings settings();

        /**
         * Receives a complete replacement Settings. The handlers build it from the current one
         * with a with-method.
         */
        void changeSettings(Settings settings);

        /** The model the backend reported for the active tier, so the {@code /model} label can
         * show what you really get. {@code null} when unknown: callers fall back to their own
         * setting. */
        @Nullable
        String backendTier();

        boolean isConnected();

        boolean isBusy();

        boolean requestContext();
    }
}
