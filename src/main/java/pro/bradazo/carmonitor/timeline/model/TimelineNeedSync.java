/*
 * Temporary event stamped with the time it was created.
 */
package pro.bradazo.carmonitor.timeline.model;

import java.util.Date;

public class TimelineNeedSync extends TimelineTemporaryEvent {

    public TimelineNeedSync() {
        eventTime = new Date().getTime();
    }

}
