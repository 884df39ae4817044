// Stand-in for brigadier's LiteralArgumentBuilder (stubs/): only what Architect calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

/** Builds a literal node. */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }
    @Override protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public LiteralCommandNode<S> build() {
        // Unlike brigadier, no requirement, redirect or fork is copied onto the node.
        LiteralCommandNode<S> n = new LiteralCommandNode<>(literal, command);
        for (CommandNode<S> c : arguments) n.addChild(c);
        return n;
    }
}
