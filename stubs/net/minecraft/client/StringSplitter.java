// Stand-in for Minecraft's StringSplitter (stubs/): only what Architect calls.
package net.minecraft.client;

import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Measures text as a fixed advance per code point. */
public class StringSplitter {
    private final float advance;

    public StringSplitter(float advance) {
        this.advance = advance;
    }

    public float stringWidth(String text) {
        // Each code point gets one fixed advance; Minecraft asks a width provider per code point
        // and style.
        return text.codePointCount(0, text.length()) * advance;
    }

    public float stringWidth(FormattedText text) {
        int[] n = {0};
        text.visit((style, s) -> {
            n[0] += s.codePointCount(0, s.length());
            return Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return n[0] * advance;
    }

    public float stringWidth(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((pos, style, cp) -> {
            n[0]++;
            return true;
        });
        return n[0] * advance;
    }
}
