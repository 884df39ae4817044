// Stand-in for Minecraft's ClickEvent (stubs/): only what Architect calls.
package net.minecraft.network.chat;

import java.net.URI;

/** What clicking a piece of chat text does. */
public interface ClickEvent {
    Action action();

    /** The kinds of click. */
    enum Action { OPEN_URL, RUN_COMMAND }

    record OpenUrl(URI uri) implements ClickEvent { @Override public Action action() { return Action.OPEN_URL; } }
    record RunCommand(String command) implements ClickEvent { @Override public Action action() { return Action.RUN_COMMAND; } }
}
