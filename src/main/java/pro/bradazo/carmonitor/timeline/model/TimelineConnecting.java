/*
 * Temporary timeline event stamped with the current wall-clock time when constructed.
 */
package pro.bradazo.carmonitor.timeline.model;

import java.util.Date;

public class TimelineConnecting extends TimelineTemporaryEvent {

    public TimelineConnecting() {
        eventTime = new Date().getTime();
    }

}
