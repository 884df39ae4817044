// Stand-in for Minecraft's LanguageManager (stubs/): only what Architect calls.
package net.minecraft.client.resources.language;

/** The selected language code; selecting reloads the translation table. */
public final class LanguageManager {
    private String selected;

    public LanguageManager(String selected) { this.selected = selected; }

    public String getSelected() { return selected; }

}
