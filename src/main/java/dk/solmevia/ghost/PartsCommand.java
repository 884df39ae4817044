/*
 * Registers the parts slash command: each call reads the current manager, then either lists the
 * live ghost's parts or shows or hides one or all of them through setPartShown. Tab completions
 * come from the same manager, so each row offers the opposite of a part's current state. A
 * GhostException thrown by run is shown in chat instead of propagating. Both the completions and
 * run treat a ghost with one part or none as having nothing to toggle.
 */
package dk.solmevia.ghost;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * {@code /architect parts} — lists, shows or hides individual parts of the current ghost.
 */
public final class PartsCommand {
    static final String HIDE = "hide";
    static final String SHOW = "show";
    static final String ALL = "all";

    private PartsCommand() {}

    /**
     * The supplier is read again on every invocation and every completion request, so a null
     * manager (ghosts unavailable) always answers with the given message.
     */
    public static void register(SlashCommands commands, Supplier<@Nullable GhostManager> ghosts, Tr unavailable) {
        commands.register("parts", (ctx, args) -> {
            GhostManager g = ghosts.get();
            if (g == null) {
                ctx.showSystemMessage(unavailable);
                return;
            }
            try {
                run(ctx, g, args);
            } catch (GhostException e) {
                ctx.showSystemMessage(e.text());
            }
        }, new SlashCommands.ArgSpec("hide|show <part>", () -> values(ghosts.get())));
    }

    /** Offered completions: a hide/show row per part, plus {@code show all}. */
    static List<String> values(@Nullable GhostManager g) {
        List<GhostDisplay.Part> parts = g == null || g.liveGhost() == null ? List.of() : g.parts();
        if (parts.size() <= 1) return List.of(); // nothing to toggle
        List<String> out = new ArrayList<>();
        for (GhostDisplay.Part p : parts) {
            out.add((p.shown() ? HIDE : SHOW) + " " + p.name());
        }
        out.add(SHOW + " " + ALL);
        return out;
    }

    static void run(CommandContext ctx, GhostManager g, @Nullable String args) {
        if (g.liveGhost() == null) {
            ctx.showSystemMessage(Tr.of("architect.parts.no_ghost"));
            return;
        }
        List<GhostDisplay.Part> parts = g.parts();
        if (parts.size() <= 1) {
            ctx.showSystemMessage(Tr.of("architect.parts.none"));
            return;
        }
        // The limit of 2 keeps a part name with spaces whole: "hide north wing" becomes ["hide",
        // "north wing"]. Blank args strip to "", which splits to [""] and falls into the listing
        // branch below.
        String[] words = args == null ? new String[0] : args.strip().split("\\s+", 2);
        if (words.length == 0 || words[0].isEmpty()) {
            list(ctx, parts);
            return;
        }
        String verb = words[0].toLowerCase(Locale.ROOT);
        // A bare verb such as "hide" with no part name also gets the usage message.
        if ((!verb.equals(HIDE) && !verb.equals(SHOW)) || words.length < 2) {
            ctx.showSystemMessage(Tr.of("architect.parts.usage"));
            return;
        }
        boolean show = verb.equals(SHOW);
        String which = words[1].strip();
        // Only "show all" is special; "hide all" falls through and looks for a part literally
        // named "all".
        if (show && which.equalsIgnoreCase(ALL)) {
            parts.forEach(p -> g.setPartShown(p.name(), true));
            ctx.showSystemMessage(Tr.of("architect.parts.all_shown"));
            return;
        }
        GhostDisplay.Part part = find(parts, which);
        if (part == null) {
            ctx.showSystemMessage(Tr.of("architect.parts.unknown", which, names(parts)));
            return;
        }
        // A false return from setPartShown is reported the same way as a name that matched
        // nothing.
        if (!g.setPartShown(part.name(), show)) {
            ctx.showSystemMessage(Tr.of("architect.parts.unknown", which, names(parts)));
            return;
        }
        ctx.showSystemMessage(Tr.of(show ? "architect.parts.shown" : "architect.parts.hidden", part.name()));
    }

    /** Lists the parts with a 1-based index and a shown/hidden marker. */
    private static void list(CommandContext ctx, List<GhostDisplay.Part> parts) {
        List<Tr> lines = new ArrayList<>();
        lines.add(Tr.of("architect.parts.title"));
        int i = 1;
        for (GhostDisplay.Part p : parts) {
            lines.add(Tr.of(p.shown() ? "architect.parts.line_shown" : "architect.parts.line_hidden", i++, p.name()));
        }
        lines.add(Tr.of("architect.parts.hint"));
        ctx.showSystemMessage(Tr.lines(lines));
    }

    /** Resolves a part by exact (case-insensitive) name or 1-based index; null when unknown. */
    static GhostDisplay.@Nullable Part find(List<GhostDisplay.Part> parts, String which) {
        // Name matches are tried before the index, so a part named "2" wins over the part at
        // position 2.
        for (GhostDisplay.Part p : parts) {
            if (p.name().equalsIgnoreCase(which)) return p;
        }
        try {
            int n = Integer.parseInt(which);
            // The index is 1-based and range-checked: with two parts, "3" or "0" gives null rather
            // than an exception.
            return n >= 1 && n <= parts.size() ? parts.get(n - 1) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String names(List<GhostDisplay.Part> parts) {
        return String.join(", ", parts.stream().map(GhostDisplay.Part::name).toList());
    }
}
