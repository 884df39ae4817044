package dk.solmevia.ghost;

import com.google.gson.JsonElement;

import dk.solmevia.ask.Question;
import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * The {@code /clear-build} pivot: delete a build. It always opens an {@link Question ask question}
 * for explicit confirmation first; the visual clear lands first ({@link GhostManager#clearBuild}) and
 * the backend delete follows ({@link Host#backendClear}).
 */
public final class ClearBuild {

    public static final String NAME = "clear-build";

    /** The seams this command needs from the app. */
    public interface Host {
        /** Open an ask question and get the answer back. */
        CompletableFuture<JsonElement> ask(Question question);

        /** True while an exchange runs. */
        boolean busy();

        /** Enqueue the server-side delete of a build. */
        void backendClear(String buildId);

        /**
         * Enqueue the server-side delete of a build for the session keyed {@code key}, as read by
         * {@link GhostManager#buildKey} before the clear. By default the key is ignored.
         */
        default void backendClear(String buildId, @Nullable String key) {
            // Existing hosts that only know the build id keep working.
            backendClear(buildId);
        }

        /** Run once the ghosts have been torn down. */
        default void afterClear(String buildId) {}
    }

    private ClearBuild() {}

    public static void register(SlashCommands commands, Supplier<@Nullable GhostManager> ghosts, Tr unavailable, Host host) {
        commands.register(NAME, (ctx, args) -> run(ctx, ghosts.get(), unavailable, host, args),
                new SlashCommands.ArgSpec("[n|name]", () -> BuildsCommand.names(ghosts.get())));
    }

    /** Acts on the active build. */
    static void run(CommandContext ctx, @Nullable GhostManager g, Tr unavailable, Host host) {
        // Null args addresses the active build.
        run(ctx, g, unavailable, host, null);
    }

    /**
     * Asks a confirm for the addressed build (the active one when {@code args} is bare, else the
     * resolved {@code <n|name>}), spelling its name and version count, then clears on confirm.
     */
    static void run(CommandContext ctx, @Nullable GhostManager g, Tr unavailable, Host host, @Nullable String args) {
        if (g == null) {
            ctx.showSystemMessage(unavailable);
            return;
        }
        String which = args == null ? "" : args.strip();
        GhostManager.BuildSummary s;
        try {
            // A bare argument leaves id null, and the active build's summary is used.
            String id = which.isEmpty() ? null : g.resolve(which);
            // A named query that resolves to nothing gets the unknown/ambiguous reply and never
            // reaches the busy check.
            if (!which.isEmpty() && id == null) {
                ctx.showSystemMessage(BuildsCommand.unknown(g, which));
                return;
            }
            s = (id == null ? g.buildSummary() : g.buildSummary(id));
        } catch (RuntimeException e) {
            s = null;
        }
        if (s == null) {
            ctx.showSystemMessage(Tr.of("architect.clear_build.none"));
            return;
        }
        // Clearing is refused while an exchange runs, before any question is opened.
        if (host.busy()) {
            ctx.showSystemMessage(Tr.of("architect.clear_build.busy"));
            return;
        }
        // The lambda needs an effectively final copy, because s is assigned in both the try and
        // the catch.
        GhostManager.BuildSummary asked = s;
        Question q = Question.of(Tr.of("architect.clear_build.ask", s.name(), s.versions()).resolve(),
                List.of(new Question.Option(Tr.of("architect.clear_build.option.delete").resolve(), null),
                        new Question.Option(Tr.of("architect.clear_build.option.cancel").resolve(), null)),
                false); // the first option deletes; anything else cancels
        host.ask(q).whenComplete((answer, err) -> {
            // A failed ask and any answer other than choice 0 both cancel.
            if (err != null || !chosenFirst(answer)) {
                ctx.showSystemMessage(Tr.of("architect.clear_build.cancelled"));
                return;
            }
            GhostManager.BuildSummary cleared;
            String key; // read before the clear
            try {
                // The host contract wants the key from before the clear, so it is read first.
                key = g.buildKey(asked.buildId());
                cleared = g.clearBuild(asked.buildId());
            } catch (RuntimeException e) {
                // String.valueOf keeps a null exception message from failing the reply.
                ctx.showSystemMessage(Tr.of("architect.clear_build.failed", String.valueOf(e.getMessage())));
                return;
            }
            if (cleared == null) { // vanished between confirm and answer
                ctx.showSystemMessage(Tr.of("architect.clear_build.none"));
                return;
            }
            // The backend delete follows the visual clear and uses the id that was actually
            // cleared. afterClear runs last.
            host.backendClear(cleared.buildId(), key);
            host.afterClear(cleared.buildId());
            ctx.showSystemMessage(Tr.of("architect.clear_build.done", cleared.name()));
        });
    }

    /** True when the ask came back choosing option 0 (delete) rather than cancelling. */
    static boolean chosenFirst(@Nullable JsonElement answer) {
        // Only a numeric choice of exactly 0 deletes. A string "0" or a missing field cancels.
        if (answer == null || !answer.isJsonObject()) return false;
        JsonElement c = answer.getAsJsonObject().get("choice");
        return c != null && c.isJsonPrimitive() && c.getAsJsonPrimitive().isNumber() && c.getAsInt() == 0;
    }
}
