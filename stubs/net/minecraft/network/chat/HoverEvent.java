// Stand-in for Minecraft's HoverEvent (stubs/): only what Architect calls.
package net.minecraft.network.chat;

/** What hovering a piece of chat text shows. */
public interface HoverEvent {
    Action action();

    /** The kinds of hover. */
    enum Action { SHOW_TEXT, SHOW_ITEM, SHOW_ENTITY }

    record ShowText(Component value) implements HoverEvent { @Override public Action action() { return Action.SHOW_TEXT; } }
}
