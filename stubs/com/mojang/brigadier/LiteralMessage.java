// Stand-in for brigadier's LiteralMessage (stubs/): only what Architect calls.
package com.mojang.brigadier;

/** A plain-text message. */
public record LiteralMessage(String getString) implements Message {
    @Override public String toString() { return getString; }
}
