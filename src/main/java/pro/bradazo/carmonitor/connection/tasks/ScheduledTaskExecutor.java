package pro.bradazo.carmonitor.connection.tasks;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.helpers.log.Log;

/**
 * Scheduler for registered tasks.
 * It is a thread pool with fix size - one thread for a app.
 */
public class ScheduledTaskExecutor extends ScheduledThreadPoolExecutor {

    public static final String TAG = ScheduledTaskExecutor.class.getSimpleName();
    //we have only one ScheduledExecutor for a app
    private static final int corePoolSize = 1;
    //singleton
    private volatile static ScheduledTaskExecutor instance;
    //List of registered tasks
    private ArrayList<ScheduledTask> tasks;

    private ScheduledTaskExecutor() {
        // After shutdown, submissions are only logged and never run.
        super(corePoolSize, new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
                Log.e(Constants.TAG, TAG + " - rejectedExecution");
            }
        });

        tasks = new ArrayList<>();
    }

    public static ScheduledTaskExecutor getInstance() {
        // Double-checked locking. The volatile field makes the constructed instance visible to
        // other threads.
        ScheduledTaskExecutor localInstance = instance;
        if (localInstance == null) {
            synchronized (ScheduledTaskExecutor.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new ScheduledTaskExecutor();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * Seeks Task by code
     *
     * @param code task code
     * @return Task
     */
    private ScheduledTask getTask(TaskCode code) {
        // Returns the first registered task with the code. Later tasks with the same code are
        // never found.
        for (int i = 0; i < tasks.size(); i++) {
            ScheduledTask task = tasks.get(i);
            if (task.getCode() == code) {
                return task;
            }
        }

        return null;
    }

    /**
     * Register a task.
     *
     * @param task
     */
    public void addTask(ScheduledTask task) {
        // contains uses equals, which ScheduledTask does not override, so only the same object is
        // skipped.
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    /**
     * Starts task with specified code if it was not started before.
     *
     * @param code task with such code will run (if it did not before) in scheduler
     * @return true if the task was started
     */
    public boolean startTask(TaskCode code) {
        Log.d(Constants.TAG, TAG + ":startTask() " + code);

        boolean started = false;

        if (!isShutdown()) {
            ScheduledTask task = getTask(code);
            // Only a never-started or cancelled task is scheduled, so calling this twice does not
            // schedule it twice.
            if (task != null && task.isCancelled()) {
                // Runs at once, then waits getDelay() seconds after each run ends. For example, a
                // delay of 30 gives one run every 30 seconds plus the run time.
                ScheduledFuture<?> future = scheduleWithFixedDelay(task, 0, task.getDelay(), TimeUnit.SECONDS);
                if (future == null) {
                    Log.e(Constants.TAG, TAG + ":startTask() - future is null");
                }
                task.setFuture(future);
                started = true;
            }
        }

        return started;
    }

    public void stopTask(TaskCode code) {
        Log.d(Constants.TAG, TAG + ":stopTask() " + code);

        if (!isShutdown()) {
            ScheduledTask task = getTask(code);
            if (task != null) {
                // Does nothing if the task was never started.
                task.cancel();
            }
        }
    }

    /**
     * Scheduler can be shutdown. In this case it is nor possible to run a task. We should consider it.
     *
     * @return true if the scheduler is running and the task is scheduled and not cancelled
     */
    public boolean isTaskActive(TaskCode code) {
        // Shutdown makes every task inactive, even one whose future was never cancelled.
        if (!isShutdown()) {
            ScheduledTask task = getTask(code);
            return task != null && !task.isCancelled();
        }

        return false;
    }
}
