/*
 * Reportable problem kinds, each flagged with whether logs should accompany the report.
 */
package pro.bradazo.carmonitor.helpers.log;

public enum ProblemType {
    NOT_CONNECT_TO_DEVICE(true),
    NOT_DETECT_PROTOCOL(true),
    NO_AUTO(false),;

    public final boolean needLogs;

    ProblemType(boolean needLogs) {
        this.needLogs = needLogs;
    }
}
