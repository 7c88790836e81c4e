/*
 * Holds the retry timing of a device-connection attempt: a period in ms and an absolute finish
 * time, or INFINITY_FINISH_TIME for no limit. It also ranks or merges two such settings by how
 * demanding they are.
 */
package pro.bradazo.carmonitor.connection;

import android.support.annotation.NonNull;

public class ConnectionTimingsInfo implements Comparable<ConnectionTimingsInfo> {
    public static final long INFINITY_FINISH_TIME = -1;
    private final long frequency; //period in ms between 2 connections
    private final long finishTime; //time when to finish connecting. -1 for infinity

    public ConnectionTimingsInfo(long frequency, long finishTime) {
        this.frequency = frequency;
        this.finishTime = finishTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public long getFrequency() {
        return frequency;
    }

    /**
     * Merges two settings into the most demanding one: the shorter period and the later finish,
     * with infinity winning. A null argument returns the other one. E.g. (5000, T) and (10000, -1)
     * give (5000, -1).
     */
    public static ConnectionTimingsInfo getOptimalTimingsInfo(ConnectionTimingsInfo timingsInfo1, ConnectionTimingsInfo timingsInfo2) {
        ConnectionTimingsInfo result = null;
        if (timingsInfo1 == null)
            result = timingsInfo2;
        else if (timingsInfo2 == null)
            result = timingsInfo1;
        else result = new ConnectionTimingsInfo(Math.min(timingsInfo1.frequency, timingsInfo2.frequency),
                timingsInfo1.finishTime == INFINITY_FINISH_TIME || timingsInfo2.finishTime == INFINITY_FINISH_TIME
                        ? INFINITY_FINISH_TIME : Math.max(timingsInfo1.finishTime, timingsInfo2.finishTime));
        return result;
    }

    /**
     * Maps -1 to Long.MAX_VALUE so an unlimited finish compares later than any real time.
     */
    private static long comparableFinishTime(long finishTime) {
        return finishTime == INFINITY_FINISH_TIME ? Long.MAX_VALUE : finishTime;
    }

    /**
     * Returns 0 when both fields match, 1 when this tries at least as often and lasts at least as
     * long, else -1. E.g. (5000, 100) against (10000, 50) gives 1.
     */
    @Override
    public int compareTo(@NonNull ConnectionTimingsInfo another) {
        return frequency == another.frequency && finishTime == another.finishTime ? 0 :
                frequency <= another.frequency
                        && comparableFinishTime(finishTime) >= comparableFinishTime(another.finishTime) ? 1 : -1;
    }
}
