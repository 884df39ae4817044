// Stand-in for Minecraft's TextColor (stubs/): only what Architect calls.
package net.minecraft.network.chat;

import org.jspecify.annotations.Nullable;

import net.minecraft.ChatFormatting;

/** An RGB text colour. */
public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }

    public static @Nullable TextColor fromLegacyFormat(ChatFormatting f) {
        return f.getColor() == null ? null : new TextColor(f.getColor());
    }

    public int getValue() { return value; }
    public String serialize() { return String.format("#%06X", value); }
}
