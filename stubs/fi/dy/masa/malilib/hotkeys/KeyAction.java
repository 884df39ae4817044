// Stand-in replacement for MaLiLib's KeyAction (stubs/): only what Architect calls.
package fi.dy.masa.malilib.hotkeys;

public enum KeyAction { PRESS, RELEASE, BOTH }
