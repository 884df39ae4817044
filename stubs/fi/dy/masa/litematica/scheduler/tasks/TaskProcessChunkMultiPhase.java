// Stand-in replacement for Litematica's TaskProcessChunkMultiPhase (stubs/): only what Architect calls.
package fi.dy.masa.litematica.scheduler.tasks;

import fi.dy.masa.litematica.scheduler.ITask;
import fi.dy.masa.malilib.interfaces.ICompletionListener;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

import org.jspecify.annotations.Nullable;

/**
 * A task that works through a list of chunks in phases. Its completion listener hears
 * onTaskCompleted when the task finished and onTaskAborted when it was stopped before that.
 */
public abstract class TaskProcessChunkMultiPhase implements ITask {
    public enum TaskPhase { GAMERULE_PROBE, WAIT_FOR_CHUNKS, PROCESSING, FINISHED }

    /** Chunks not yet done; shrinks as chunks finish. */
    protected final List<ChunkPos> pendingChunks = new ArrayList<>();
    protected TaskPhase phase = TaskPhase.WAIT_FOR_CHUNKS;
    /** Whether command feedback is switched back on when the task ends. */
    protected boolean shouldEnableFeedback;
    protected boolean finished;
    private @Nullable ICompletionListener completionListener;
    private boolean stopped;

    public void setCompletionListener(@Nullable ICompletionListener listener) {
        this.completionListener = listener;
    }

    /** Sets the phase the task starts in. */
    protected void initPhaseStartProbe() {
        phase = TaskPhase.WAIT_FOR_CHUNKS;
    }

    @Override
    public void stop() {
        if (stopped) return;
        stopped = true;
        onStop();
        if (completionListener != null) {
            if (finished) completionListener.onTaskCompleted();
            else completionListener.onTaskAborted();
        }
    }

    /** Cleanup a task does when it leaves the scheduler. */
    protected void onStop() {}
}
