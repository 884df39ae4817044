// Stand-in for Minecraft's FormattedCharSink (stubs/): only what Architect calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled code points; returns false to stop. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
