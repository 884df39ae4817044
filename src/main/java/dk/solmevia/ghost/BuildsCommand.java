package dk.solmevia.ghost;

import dk.solmevia.commands.CommandContext;
import dk.solmevia.commands.SlashCommands;
import dk.solmevia.i18n.Tr;
import dk.solmevia.litematica.GhostHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

import org.jspecify.annotations.Nullable;

/**
 * The {@code /builds} pivot: list the ghosts loaded in the world and pick the one the agent and the
 * viewing commands act on. Bare, it prints the list (active mark plus name, version, size, origin);
 * {@code <n|name>} selects.
 */
public final class BuildsCommand {

    public static final String NAME = "builds";

    /** Translation key for the note naming the build a Litematica selection lies in, and its number. */
    static final String SELECTED_IN_LITEMATICA = "architect.builds.selected_in_litematica";

    /** The active-build pointer marker. */
    static final String ACTIVE_MARK = "▶ ";

    private BuildsCommand() {}

    /**
     * A null manager shows the unavailable text. A GhostException from the command is reported as
     * its own text rather than propagating.
     */
    public static void register(SlashCommands commands, Supplier<@Nullable GhostManager> ghosts, Tr unavailable) {
        commands.register(NAME, (ctx, args) -> {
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
        }, new SlashCommands.ArgSpec("[n|name]", () -> names(ghosts.get())));
    }

    /**
     * The live builds as tab-completion strings: the name, except where two builds share one, which
     * completes to its 1-based list number instead (typing a repeated name errors, the number does not).
     */
    static List<String> names(@Nullable GhostManager g) {
        // With no manager there are no completions.
        if (g == null) return List.of();
        List<GhostManager.BuildInfo> all = g.builds();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            String name = all.get(i).name();
            // The name check ignores case, so "Tower" and "tower" both complete to their numbers.
            // It scans the whole list for each entry.
            boolean twice = all.stream().filter(b -> b.name().equalsIgnoreCase(name)).count() > 1;
            // The number is 1-based to match the list, so index 0 completes to "1".
            out.add(twice ? String.valueOf(i + 1) : name);
        }
        return out;
    }

    /** Bare: the list. With {@code <n|name>}: make that build current. */
    static void run(CommandContext ctx, GhostManager g, @Nullable String args) {
        // A null argument counts as bare and prints the list.
        String q = args == null ? "" : args.strip();
        if (q.isEmpty()) {
            ctx.showSystemMessage(list(g));
            return;
        }
        String id = g.resolve(q);
        // An unresolved query and a refused select both end in the same unknown/ambiguous reply.
        if (id == null || !g.select(id)) {
            ctx.showSystemMessage(unknown(g, q));
            return;
        }
        GhostManager.BuildSummary s = g.buildSummary();
        // If no summary is available after selecting, the reply echoes the query as typed.
        ctx.showSystemMessage(Tr.of("architect.builds.selected", s == null ? q : s.name()));
    }

    /**
     * The "selected in Litematica" note for the given placement, or {@code null} when it is not inside
     * any build.
     */
    public static @Nullable Tr selectedInLitematica(GhostManager g, @Nullable UUID placementId) {
        GhostManager.Selected s = g.selectedInLitematica(placementId);
        return s == null ? null
                : Tr.of(SELECTED_IN_LITEMATICA, s.name(), s.number());
    }

    /**
     * Prefixes {@code text} with the active build's name when there is more than one build; a single
     * build keeps the reply as is.
     */
    public static Tr named(GhostManager g, Tr text) {
        // This only decorates a reply, so any runtime failure returns the text unchanged rather
        // than losing it.
        try {
            if (g.builds().size() < 2) return text;
            GhostManager.BuildSummary s = g.buildSummary(); // the active build
            return s == null ? text : Tr.of("architect.builds.of", s.name(), text);
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** The answer for a query that names no single build: ambiguous when several match, else unknown. */
    static Tr unknown(GhostManager g, String q) {
        return Tr.of(g.ambiguous(q) ? "architect.builds.ambiguous" : "architect.builds.unknown", q);
    }

    /** List rendering over every build, the active one marked with {@code ▶}. */
    static Tr list(GhostManager g) {
        List<GhostManager.BuildInfo> all = g.builds();
        if (all.isEmpty()) {
            return Tr.of("architect.builds.none");
        }
        List<Tr> lines = new ArrayList<>();
        // The title shows the mark without its trailing space, "▶".
        lines.add(Tr.of("architect.builds.title", ACTIVE_MARK.strip()));
        for (int i = 0; i < all.size(); i++) {
            GhostManager.BuildInfo b = all.get(i);
            GhostHandle live = b.live();
            // A live placement's size and origin take precedence over the shown version's.
            Vec3i s = live != null ? live.size() : b.shown().size();
            BlockPos o = live != null ? live.origin() : b.shown().origin();
            // The active third build shows as "▶ 3", the others as bare numbers.
            String n = (b.active() ? ACTIVE_MARK : "") + (i + 1);
            // Size renders as e.g. "5×3×7".
            String size = s.getX() + "×" + s.getY() + "×" + s.getZ();
            String at = o.getX() + " " + o.getY() + " " + o.getZ();
            // A build without a live placement is listed without size and origin.
            lines.add(live != null
                    ? Tr.of("architect.builds.line", n, b.name(), b.shown().number(),
                    b.versionsTotal(), size, at)
                    : Tr.of("architect.builds.line_hidden", n, b.name(), b.shown().number(),
                    b.versionsTotal()));
        }
        // The selection hint is only useful with a choice, so it needs at least two builds.
        if (all.size() > 1) {
            lines.add(Tr.of("architect.builds.hint"));
        }
        return Tr.lines(lines);
    }
}
