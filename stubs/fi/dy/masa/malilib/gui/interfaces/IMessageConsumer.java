// Stand-in replacement for MaLiLib's IMessageConsumer (stubs/): only what Architect calls.
package fi.dy.masa.malilib.gui.interfaces;

import fi.dy.masa.malilib.gui.Message;

/** Receives translated messages (a key and its arguments). */
public interface IMessageConsumer {
    void addMessage(Message.MessageType type, String messageKey, Object... args);

    void addMessage(Message.MessageType type, int lifeTime, String messageKey, Object... args);
}
