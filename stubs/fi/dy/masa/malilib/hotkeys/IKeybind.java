// Stand-in replacement for MaLiLib's IKeybind (stubs/): only what Architect calls.
package fi.dy.masa.malilib.hotkeys;

import org.jspecify.annotations.Nullable;

/** A key combination with an optional callback. */
public interface IKeybind {
    String getKeysDisplayString();

    void setCallback(@Nullable IHotkeyCallback callback);
}
