/*
 * Base for periodic jobs identified by a TaskCode, with a delay in seconds. The executor stores
 * here the ScheduledFuture it creates, and that future alone decides whether the task counts as
 * running or cancelled.
 */
package pro.bradazo.carmonitor.connection.tasks;

import java.util.concurrent.ScheduledFuture;

/**
 * This class represents a task and can run in scheduler using code.
 */
public abstract class ScheduledTask implements Runnable {

    public static final String TAG = ScheduledTask.class.getSimpleName();
    private TaskCode code;

    private int delay;

    private ScheduledFuture future;

    public ScheduledTask(TaskCode code, int delay) {
        this.code = code;
        this.delay = delay;
    }

    public TaskCode getCode() {
        return code;
    }

    public int getDelay() {
        return delay;
    }

    public void setFuture(ScheduledFuture future) {
        this.future = future;
    }

    public void cancel() {
        if (!isCancelled()) {
            // Passing false lets a run already in progress finish.
            future.cancel(false);
        }
    }

    public boolean isCancelled() {
        // With no future yet set the task reports cancelled, which is what lets the executor
        // schedule it the first time.
        return future == null || future.isCancelled();
    }
}
