// Stand-in replacement for Litematica's ITask (stubs/): only what Architect calls.
package fi.dy.masa.litematica.scheduler;

/** A job the scheduler runs a step at a time. */
public interface ITask {
    /** Prepares the task; called once when it is scheduled. */
    void init();

    /** Whether the task can run a step now. */
    default boolean canExecute() { return true; }

    /** Runs one step; true when the task is done. */
    boolean execute();

    /** Called once when the task leaves the scheduler, finished or not. */
    void stop();
}
