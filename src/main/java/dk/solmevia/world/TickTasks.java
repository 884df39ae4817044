package dk.solmevia.world;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wall clock bounded work on the client thread.
 * Each task gets a deadline; it returns false until it is done, the
 * queue moves on and the game keeps running.
 */
public final class TickTasks {

    /** Time per tick spent on queued work. */
    public static final long BUDGET_NANOS = 4_000_000L;

    private static final Logger LOG = LoggerFactory.getLogger("architect");
    /**
     * ArrayDeque is unsynchronized, so submit and tick must both run on the client thread.
     */
    private static final Deque<Task> QUEUE = new ArrayDeque<>();
    private static boolean installed;

    private TickTasks() {
    }

    /**
     * Synchronized and guarded so a second call cannot register the tick handler twice.
     */
    public synchronized static void install() {
        if (!installed) {
            installed = true;
            ClientTickEvents.END_CLIENT_TICK.register(TickTasks::tick);
        }
    }

    public static void submit(Task task) {
        QUEUE.add(task);
    }

    private static void tick(Minecraft mc) {
        // One deadline covers the whole tick and is handed to each task, so a step can stop itself
        // before the budget runs out.
        long deadline = System.nanoTime() + BUDGET_NANOS;
        while (!QUEUE.isEmpty() && System.nanoTime() < deadline) {
            Task t = QUEUE.peek();
            boolean done;
            try {
                done = t.step(mc, deadline);
            } catch (Throwable e) {
                // Removed before fail is called, so a task that throws is never stepped again,
                // even if fail itself throws.
                QUEUE.poll();
                LOG.warn("Architect: tick task failed", e);
                t.fail(e);
                continue;
            }
            // An unfinished task stays at the head, and later tasks wait behind it in order.
            if (!done) {
                return; // continues on the next tick
            }
            QUEUE.poll();
        }
    }

    public interface Task {
        /** One budgeted step. Returns true when finished. */
        boolean step(Minecraft mc, long deadline) throws Exception;

        /**
         * Called at most once, after the task has left the queue.
         */
        void fail(Throwable error);
    }
}
