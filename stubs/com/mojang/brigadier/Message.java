// Stand-in for brigadier's Message (stubs/): only what Architect calls.
package com.mojang.brigadier;

/** A user-facing message. */
public interface Message {
    String getString();
}
