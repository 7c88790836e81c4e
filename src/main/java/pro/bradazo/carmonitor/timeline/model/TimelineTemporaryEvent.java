/*
 * Abstract TimelineEvent subtype that adds no members.
 */
package pro.bradazo.carmonitor.timeline.model;

abstract public class TimelineTemporaryEvent extends TimelineEvent {
}
