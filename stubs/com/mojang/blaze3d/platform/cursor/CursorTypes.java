// Stand-in for Minecraft's CursorTypes (stubs/): only what Architect calls.
package com.mojang.blaze3d.platform.cursor;

/** The standard cursor shapes. */
public final class CursorTypes {
    public static final CursorType ARROW = CursorType.DEFAULT;
    public static final CursorType CROSSHAIR = new CursorType("crosshair");
    public static final CursorType POINTING_HAND = new CursorType("pointing_hand");
    public static final CursorType RESIZE_EW = new CursorType("resize_ew");
    public static final CursorType NOT_ALLOWED = new CursorType("not_allowed");

    private CursorTypes() {}
}
