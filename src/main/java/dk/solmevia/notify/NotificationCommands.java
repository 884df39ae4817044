/*
 * Lets the player read and change two notification toggles held by a Host through one slash
 * command. register binds run to the command name with four suggested choices. run normalizes the
 * argument, changes toggles through the single changeNotifications call, and answers with a
 * translated system message; unrecognized input gets the usage text.
 */
package dk.solmevia.notify;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;

import java.util.Locale;

/**
 * The {@code /notifications} slash command. The toggles are reached through {@link Host}.
 */
public final class NotificationCommands {
    public static final String NAME = "notifications";

    private NotificationCommands() {}

    /** The notification toggles the command reads and changes. */
    public interface Host {
        boolean notifications();
        boolean sound();
        /** Applies both toggles. */
        void changeNotifications(boolean notifications, boolean sound);
    }

    public static void register(final SlashCommands commands, final Host host) {
        commands.register(NAME, (ctx, args) -> run(ctx, host, args),
                SlashCommands.ArgSpec.choices("on", "off", "sound on", "sound off"));
    }

    /** Reports back with system messages. */
    static void run(final CommandContext ctx, final Host host, final String args) {
        // Trimming, lowercasing with the root locale and collapsing whitespace runs lets input
        // such as "  Sound   ON " match the "sound on" case.
        final String input = args.strip().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (input) {
            // Empty input changes nothing and only reports status, passing the sound state as a
            // nested translation argument.
            case "" -> ctx.showSystemMessage(Tr.of(
                    host.notifications() ? "architect.notifications.status.on" : "architect.notifications.status.off",
                    Tr.of(host.sound() ? "architect.notifications.sound_on" : "architect.notifications.sound_off")));
            case "on", "off" -> {
                final boolean on = input.equals("on");
                // changeNotifications always takes both values, so the untouched sound toggle is
                // passed back at its current value.
                host.changeNotifications(on, host.sound());
                ctx.showSystemMessage(Tr.of(
                        on ? "architect.notifications.turned.on" : "architect.notifications.turned.off"));
            }
            case "sound on", "sound off" -> {
                final boolean on = input.equals("sound on");
                host.changeNotifications(host.notifications(), on);
                ctx.showSystemMessage(Tr.of(
                        on ? "architect.notifications.sound.turned.on" : "architect.notifications.sound.turned.off"));
            }
            default -> ctx.showSystemMessage(Tr.of("architect.notifications.usage"));
        }
    }
}
