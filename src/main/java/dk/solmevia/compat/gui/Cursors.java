package dk.solmevia.compat.gui;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Cursor shapes, requested per frame. */
public final class Cursors {
    private Cursors() {}

    /** Requests the pointing-hand (link) cursor for the current frame. */
    public static void pointingHand(GuiGraphicsExtractor g) {
        // Call this in every frame that should show the cursor. One request does not carry over to
        // later frames.
        g.requestCursor(CursorTypes.POINTING_HAND);
    }

    /** Requests the not-allowed cursor for the current frame. */
    public static void notAllowed(GuiGraphicsExtractor g) {
        g.requestCursor(CursorTypes.NOT_ALLOWED);
    }

    /** Requests the east-west resize cursor for the current frame. */
    public static void resizeEw(GuiGraphicsExtractor g) {
        g.requestCursor(CursorTypes.RESIZE_EW);
    }

    /** Requests the crosshair cursor for the current frame. */
    public static void crosshair(GuiGraphicsExtractor g) {
        g.requestCursor(CursorTypes.CROSSHAIR);
    }
}
