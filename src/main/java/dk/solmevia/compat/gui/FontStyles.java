package dk.solmevia.compat.gui;

import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/** Chat styles bound to a specific font resource. */
public final class FontStyles {
    private FontStyles() {}

    public static Style of(Identifier font) {
        // Only the font is set, and every other style field keeps its empty default.
        return Style.EMPTY.withFont(new FontDescription.Resource(font));
    }
}
