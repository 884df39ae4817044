// Stand-in replacement for MaLiLib's ICompletionListener (stubs/): only what Architect calls.
package fi.dy.masa.malilib.interfaces;

/** Told when a task finishes, or when it is stopped before finishing. */
@FunctionalInterface
public interface ICompletionListener {
    void onTaskCompleted();

    default void onTaskAborted() {}
}
