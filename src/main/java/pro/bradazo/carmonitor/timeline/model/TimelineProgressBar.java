/*
 * Timeline row with no fields; its eventTime stays -1, so any two progress bars are equal.
 */
package pro.bradazo.carmonitor.timeline.model;

public class TimelineProgressBar extends TimelineRow {
}
