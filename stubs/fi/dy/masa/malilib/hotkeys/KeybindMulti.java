// Stand-in replacement for MaLiLib's KeybindMulti (stubs/): only what Architect calls.
package fi.dy.masa.malilib.hotkeys;

import org.jspecify.annotations.Nullable;

/** A keybind of one or more keys ("LEFT_CONTROL,R"); holds the callback a press runs. */
public class KeybindMulti implements IKeybind {
    private final String keys;
    private @Nullable IHotkeyCallback callback;

    public KeybindMulti(String keys) {
        this.keys = keys;
    }

    @Override public String getKeysDisplayString() { return keys.replace(",", " + "); }
    @Override public void setCallback(@Nullable IHotkeyCallback callback) { this.callback = callback; }
    public @Nullable IHotkeyCallback getCallback() { return callback; }
}
