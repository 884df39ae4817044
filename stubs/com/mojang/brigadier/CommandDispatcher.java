// Stand-in for brigadier's CommandDispatcher (stubs/): only what Architect calls.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** A command tree that parses input (words separated by single spaces) and runs the matched command. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses and runs {@code input} (without a leading slash) for {@code source}. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Match<S> m = match(root, reader, new HashMap<>());
        // Every failure gets this one message with the cursor at 0, because match parses only on
        // copies of the reader and drops each child's own error. Brigadier reports the failing
        // argument's own error and tells an unknown command apart from a bad argument.
        if (m == null) throw CommandSyntaxException.error("Unknown or incomplete command", reader);
        return m.command.run(new CommandContext<>(source, input, m.args));
    }

    private record Match<S>(Command<S> command, Map<String, Object> args) {}

    /** Depth-first over the children, literals before arguments; the first complete match wins. */
    private @Nullable Match<S> match(CommandNode<S> node, StringReader reader, Map<String, Object> args) {
        List<CommandNode<S>> kids = new ArrayList<>(node.getChildren());
        kids.sort((a, b) -> Boolean.compare(!(a instanceof LiteralCommandNode), !(b instanceof LiteralCommandNode)));
        for (CommandNode<S> child : kids) {
            StringReader r = new StringReader(reader);
            Object value;
            try {
                value = child.parse(r);
            } catch (CommandSyntaxException e) {
                continue;
            }
            Map<String, Object> a = new HashMap<>(args);
            if (!(child instanceof LiteralCommandNode)) a.put(child.getName(), value);
            if (!r.canRead()) {
                if (child.getCommand() != null) return new Match<>(child.getCommand(), a);
                continue;
            }
            if (r.peek() != ' ') continue;
            r.skip();
            Match<S> m = match(child, r, a);
            if (m != null) return m;
        }
        return null;
    }
}
