// Stand-in replacement for MaLiLib's IHotkeyCallback (stubs/): only what Architect calls.
package fi.dy.masa.malilib.hotkeys;

/** What a hotkey does; true when the key press was handled. */
@FunctionalInterface
public interface IHotkeyCallback {
    boolean onKeyAction(KeyAction action, IKeybind key);
}
