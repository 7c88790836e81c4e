/*
 * Root of every timeline item: holds an event time in epoch milliseconds, with -1 meaning unset,
 * formats it as HH:mm, and treats rows as equal when class and event time match.
 */
package pro.bradazo.carmonitor.timeline.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class TimelineRow {

    protected long eventTime = -1;

    protected TimelineRow() {
    }

    protected TimelineRow(long eventTime) {
        this.eventTime = eventTime;
    }

    public long getEventTime() {
        return eventTime;
    }

    public String getEventTimeAsString() {
        String result = "";
        if (eventTime != -1) {
            // Locale.ROOT keeps the output independent of the device language; the time zone is
            // still the default one.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.ROOT);
            result = dateFormat.format(new Date(eventTime));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (o == this) {
                result = true;
            } else if (o instanceof TimelineRow) {
                TimelineRow other = (TimelineRow) o;
                // The class must match exactly, so a subclass never equals its parent even at the
                // same time.
                result = other.eventTime == eventTime && other.getClass() == getClass();
            }
        }
        return result;
    }
}
