// Stand-in replacement for MaLiLib's Message (stubs/): only what Architect calls.
package fi.dy.masa.malilib.gui;

/** An on-screen message; only its type is used here. */
public final class Message {
    private Message() {}

    public enum MessageType { INFO, SUCCESS, WARNING, ERROR }
}
