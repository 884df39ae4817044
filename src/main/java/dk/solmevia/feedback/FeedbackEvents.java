package dk.solmevia.feedback;

import dk.solmevia.commands.SlashCommands;

import java.util.List;
import java.util.function.Consumer;

/**
 * feedback events on version mutations: wraps the listed command handlers and sends the event name
 * after the handler runs
 */
public final class FeedbackEvents {

    /**
     * command name -> event name
     */
    static final List<String[]> COMMANDS = List.of(
            new String[]{"undo", "undo"},
            new String[]{"redo", "redo"},
            new String[]{"export", "export"},
            new String[]{"approve", "approve"},
            new String[]{"discard", "discard"},
            new String[]{"clear-build", "clear_build"});

    private FeedbackEvents() {
    }

    /**
     * Wraps handlers that exist at call time; commands registered later are not wrapped, so call
     * this after they are registered.
     */
    public static void install(SlashCommands commands, Consumer<String> send) {
        for (String[] c : COMMANDS) {
            SlashCommands.Handler inner = commands.handler(c[0]);
            // Commands with no handler are skipped without error.
            if (inner == null) continue;
            String event = c[1];
            commands.register(c[0], (ctx, args) -> {
                // The event is sent only after the handler returns; if it throws, no event is
                // sent.
                inner.run(ctx, args);
                send.accept(event);
            });
        }
    }
}
