/*
 * Categories for log entries; only a connection category exists.
 */
package pro.bradazo.carmonitor.helpers.log;

public enum LogCategory {
    CONNECTION;
}
