// Stand-in for Minecraft's LanguageManager (stubs/): only what Architect calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/** The selected language code; selecting reloads the translation table. */
public final class LanguageManager {
    private String selected;

    public LanguageManager(String selected) { this.selected = selected; }

    public String getSelected() { return selected; }

    public void setSelected(String code) {
        this.selected = code;
        Language.inject(Language.load(code));
    }
}
