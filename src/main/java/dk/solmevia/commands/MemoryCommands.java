package dk.solmevia.commands;

import dk.solmevia.i18n.Tr;
import dk.solmevia.net.Protocol;
import dk.solmevia.net.ServerMessage;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * {@code /memory}, {@code /remember}, {@code /forget}: the player sees, adds and deletes the rules
 * the Architect lives by without leaving the game; the storage lives on the server.
 */
public final class MemoryCommands {
    /** The largest rule position {@code /forget} accepts. */
    static final int MAX_INDEX = 9999;

    /** Longest rule in code points. */
    static final int MAX_RULE_LENGTH = 300;

    /** {@code /memory undo}: takes back the last change. */
    static final String UNDO = "undo";

    /** What the commands need from outside: the client's frame writing. */
    public interface Host {
        boolean sendMemoryRequest(String frame);
        /** The last result's count — the {@code /forget} completion offers the positions that exist. */
        default int memoryCount() {
            return 0;
        }
    }

    private MemoryCommands() {}

    public static void register(SlashCommands commands, Host host) {
        commands.register("memory", (ctx, args) -> memory(ctx, host, args),
            new SlashCommands.ArgSpec("[undo]", () -> List.of(UNDO)));
        commands.register("remember", (ctx, args) -> remember(ctx, host, args),
            SlashCommands.ArgSpec.free("<rule>"));
        commands.register("forget", (ctx, args) -> forget(ctx, host, args),
            new SlashCommands.ArgSpec("<n>", () -> numbers(host.memoryCount())));
    }

    /** The rule positions to offer: 1 to {@code count}, capped at {@link #MAX_INDEX}. */
    static List<String> numbers(int count) {
        var out = new ArrayList<String>();
        // A count of zero or below yields an empty list. The upper bound is capped so completion
        // never exceeds MAX_INDEX entries.
        for (var i = 1; i <= Math.min(count, MAX_INDEX); i++) {
            out.add(String.valueOf(i));
        }
        return out;
    }

    static void memory(CommandContext ctx, Host host, String args) {
        var a = args.strip();
        // Case is ignored: "UNDO" works. Any other argument is rejected before a list request is
        // sent.
        if (a.equalsIgnoreCase(UNDO)) {
            send(ctx, host, Protocol.memoryUndo());
            return;
        }
        if (!a.isEmpty()) {
            ctx.showSystemMessage(Tr.of("architect.memory.usage"));
            return;
        }
        send(ctx, host, Protocol.memoryList());
    }

    static void remember(CommandContext ctx, Host host, String args) {
        // Whitespace, line breaks included, collapses to single spaces: one rule is one line
        var rule = args.strip().replaceAll("\\s+", " ");
        if (rule.isEmpty()) {
            ctx.showSystemMessage(Tr.of("architect.remember.usage"));
            return;
        }
        // Code points, so a character outside the BMP counts once, not twice.
        var length = rule.codePointCount(0, rule.length());
        if (length > MAX_RULE_LENGTH) {
            ctx.showSystemMessage(Tr.of("architect.remember.too_long", length, MAX_RULE_LENGTH));
            return;
        }
        send(ctx, host, Protocol.memoryAdd(rule));
    }

    static void forget(CommandContext ctx, Host host, String args) {
        var n = parseIndex(args);
        if (n == null) {
            ctx.showSystemMessage(Tr.of("architect.forget.usage"));
            return;
        }
        send(ctx, host, Protocol.memoryForget(n));
    }

    /** {@code 3}, {@code #3}; zero, negative ones and garbage are not a position. */
    static @Nullable Integer parseIndex(String args) {
        var a = args.strip();
        if (a.startsWith("#")) {
            a = a.substring(1);
        }
        // At most four digits keeps parseInt within range. The text is digits only, so signs and
        // spaces are rejected.
        if (a.isEmpty() || a.length() > 4 || a.chars().anyMatch(c -> c < '0' || c > '9')) {
            return null;
        }
        var n = Integer.parseInt(a);
        // "0000" parses to 0 and is rejected here. "#12" gives 12.
        return n >= 1 && n <= MAX_INDEX ? n : null;
    }

    private static void send(CommandContext ctx, Host host, String frame) {
        if (!host.sendMemoryRequest(frame)) {
            ctx.showSystemMessage(Tr.of("architect.error.not_connected"));
        }
    }

    /** The list as the server sent it: one line per rule, the ones the Architect added marked as such. */
    public static Tr render(ServerMessage.MemoryInfo info) {
        var lines = new ArrayList<Tr>();
        // The server's notice, if any, comes first, even when the list is empty.
        if (info.notice() != null) {
            lines.add(info.notice());
        }
        if (info.items().isEmpty()) {
            lines.add(Tr.of("architect.memory.none"));
            return Tr.lines(lines);
        }
        lines.add(Tr.of("architect.memory.title", info.items().size()));
        for (var item : info.items()) {
            var key = item.enforced() ? "architect.memory.line_enforced" : "architect.memory.line";
            lines.add(Tr.of(key, item.n(), scope(item),
                item.auto() ? Tr.of("architect.memory.by_architect", Tr.literal(item.text()))
                    : Tr.literal(item.text())));
        }
        lines.add(Tr.of("architect.memory.hint"));
        return Tr.lines(lines);
    }

    /** Where the rule applies: a base, named if known, or the whole world. */
    private static Tr scope(ServerMessage.MemoryItem item) {
        // Any scope other than "base", null included, is shown as the whole world.
        if (!"base".equals(item.scope())) {
            return Tr.of("architect.memory.scope.world");
        }
        var name = item.baseName();
        return name == null || name.isBlank()
            ? Tr.of("architect.memory.scope.base")
            : Tr.of("architect.memory.scope.base_named", Tr.literal(name));
    }
}
