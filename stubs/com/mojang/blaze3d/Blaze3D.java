// Stand-in for Minecraft's Blaze3D (stubs/): only what Architect calls.
package com.mojang.blaze3d;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Platform helpers; opening a URI records it instead of starting a browser. */
public final class Blaze3D {
    private static final List<URI> OPENED = new ArrayList<>();

    private Blaze3D() {}

    public static void openUri(URI uri) {
        synchronized (OPENED) {
            OPENED.add(uri);
        }
    }

    /** The URIs opened since the last call, oldest first; the list is emptied. */
    public static List<URI> drainOpenedUris() {
        synchronized (OPENED) {
            List<URI> out = List.copyOf(OPENED);
            OPENED.clear();
            return out;
        }
    }
}
