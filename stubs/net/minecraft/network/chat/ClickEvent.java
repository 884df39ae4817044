// Stand-in for Minecraft's ClickEvent (stubs/): only what Architect calls.
package net.minecraft.network.chat;

import java.net.URI;

/** What clicking a piece of chat text does. */
public interface ClickEvent {
    Action action();

    /** The kinds of click. */
    enum Action { OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD }

    record OpenUrl(URI uri) implements ClickEvent { @Override public Action action() { return Action.OPEN_URL; } }
    record OpenFile(String path) implements ClickEvent { @Override public Action action() { return Action.OPEN_FILE; } }
    record RunCommand(String command) implements ClickEvent { @Override public Action action() { return Action.RUN_COMMAND; } }
    record SuggestCommand(String command) implements ClickEvent { @Override public Action action() { return Action.SUGGEST_COMMAND; } }
    record ChangePage(int page) implements ClickEvent { @Override public Action action() { return Action.CHANGE_PAGE; } }
    record CopyToClipboard(String value) implements ClickEvent { @Override public Action action() { return Action.COPY_TO_CLIPBOARD; } }
}
