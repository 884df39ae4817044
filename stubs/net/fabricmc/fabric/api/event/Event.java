// Stand-in for Fabric API's Event (stubs/): only what Architect calls.
package net.fabricmc.fabric.api.event;

/** A list of listeners and an invoker that calls them all; the host fires events through {@link #invoker()}. */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() { return invoker; }

    public abstract void register(T listener);

    /** Removes every listener (for a host that restarts the client in one process). */
    public abstract void clear();
}
