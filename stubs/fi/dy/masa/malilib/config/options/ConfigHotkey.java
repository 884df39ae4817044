// Stand-in replacement for MaLiLib's ConfigHotkey (stubs/): only what Architect calls.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.hotkeys.IKeybind;
import fi.dy.masa.malilib.hotkeys.KeybindMulti;

/** A named hotkey option: a keybind with its default keys. */
public class ConfigHotkey {
    private final String name;
    private final KeybindMulti keybind;

    public ConfigHotkey(String name, String defaultKeys, String comment) {
        this.name = name;
        this.keybind = new KeybindMulti(defaultKeys);
    }

    public String getName() { return name; }
    public IKeybind getKeybind() { return keybind; }
}
