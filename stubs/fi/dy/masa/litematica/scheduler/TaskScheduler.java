// Stand-in replacement for Litematica's TaskScheduler (stubs/): only what Architect calls.
package fi.dy.masa.litematica.scheduler;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.slf4j.LoggerFactory;

/**
 * Runs tasks a step at a time, each at its own tick interval. There is a client instance and a
 * server instance; both run from the client's END_CLIENT_TICK event (registered when first
 * used), or from {@link #runTasks()} called once per client tick.
 */
public class TaskScheduler {
    private static final TaskScheduler CLIENT = new TaskScheduler();
    private static final TaskScheduler SERVER = new TaskScheduler();
    private static boolean hooked;

    private static final class Scheduled {
        final ITask task;
        final int interval;
        int wait;

        Scheduled(ITask task, int interval) {
            this.task = task;
            this.interval = interval;
        }
    }

    private final List<Scheduled> tasks = new ArrayList<>();

    private static TaskScheduler hook(TaskScheduler s) {
        if (!hooked) {
            hooked = true;
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                CLIENT.runTasks();
                SERVER.runTasks();
            });
        }
        return s;
    }

    public static TaskScheduler getInstanceClient() { return hook(CLIENT); }
    public static TaskScheduler getInstanceServer() { return hook(SERVER); }

    /** Initialises the task and runs a step of it every {@code interval} ticks. */
    public void scheduleTask(ITask task, int interval) {
        task.init();
        tasks.add(new Scheduled(task, Math.max(1, interval)));
    }

    /** Takes a task off the schedule, stopping it; false when it was not scheduled. */
    public boolean removeTask(ITask task) {
        for (Scheduled s : tasks) {
            if (s.task == task) {
                tasks.remove(s);
                task.stop();
                return true;
            }
        }
        return false;
    }

    /** One tick: every task whose interval has come round runs a step; finished tasks are stopped and dropped. */
    public void runTasks() {
        for (Scheduled s : List.copyOf(tasks)) {
            if (!tasks.contains(s) || ++s.wait < s.interval || !s.task.canExecute()) continue;
            s.wait = 0;
            boolean done;
            try {
                done = s.task.execute();
            } catch (RuntimeException e) {
                // A failing task is dropped unfinished, so its listener hears it was aborted.
                LoggerFactory.getLogger("litematica").warn("task {} failed", s.task, e);
                done = true;
            }
            if (done && tasks.remove(s)) s.task.stop();
        }
    }
}
