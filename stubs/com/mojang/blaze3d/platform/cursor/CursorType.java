// Stand-in for Minecraft's CursorType (stubs/): only what Architect calls.
package com.mojang.blaze3d.platform.cursor;

/** A mouse cursor shape, by name. */
public record CursorType(String name) {
    public static final CursorType DEFAULT = new CursorType("default");
}
