/*
 * Temporary event timed at the given trip start; a null tripStart throws NullPointerException.
 */
package pro.bradazo.carmonitor.timeline.model;

import java.util.Date;

public class TimelineDriving extends TimelineTemporaryEvent {

    public TimelineDriving(Date tripStart) {
        eventTime = tripStart.getTime();
    }

}
