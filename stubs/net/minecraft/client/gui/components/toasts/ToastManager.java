// Stand-in for Minecraft's ToastManager (stubs/): only what Architect calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The toasts on screen: each stays for its display time from when it was added. Every added toast
 * is also kept in a list the launcher drains to print it.
 */
public class ToastManager {
    private record Shown(Toast toast, long until) {}

    private final List<Shown> visible = new ArrayList<>();
    private final List<Toast> added = new ArrayList<>();

    public synchronized void addToast(Toast toast) {
        visible.add(new Shown(toast, System.currentTimeMillis() + toast.displayTime()));
        added.add(toast);
    }

    /** The shown toast of a class under a token, or null. */
    public synchronized <T extends Toast> @Nullable T getToast(Class<? extends T> type, Object token) {
        expire();
        for (Shown s : visible) {
            if (type.isInstance(s.toast()) && token.equals(s.toast().getToken())) return type.cast(s.toast());
        }
        return null;
    }

    /** Removes the shown toasts of a class under a token. */
    synchronized void hide(Class<? extends Toast> type, Object token) {
        visible.removeIf(s -> type.isInstance(s.toast()) && token.equals(s.toast().getToken()));
    }

    public synchronized void clear() {
        visible.clear();
    }

    /** The toasts added since the last call, oldest first; the list is emptied. */
    public synchronized List<Toast> drainAdded() {
        List<Toast> out = List.copyOf(added);
        added.clear();
        return out;
    }

    private void expire() {
        long now = System.currentTimeMillis();
        for (Iterator<Shown> it = visible.iterator(); it.hasNext(); ) {
            if (it.next().until() <= now) it.remove();
        }
    }
}
