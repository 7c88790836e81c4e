package pro.bradazo.carmonitor.connection.tasks;

/**
 * TaskCode uses to identify the scheduled task.
 */
public enum TaskCode {
    /**
     * Compared with == in getTask to find the registered task. There is one task per code.
     */
    TASK_FLUSH_DATA
}
