/*
 * Timeline separator row holding a caller-given event time, a top flag and its own construction
 * time; equals ignores both extras, so same-time delimiters are equal.
 */
package pro.bradazo.carmonitor.timeline.model;

public class TimelineDelimiter extends TimelineRow {

    private boolean isTop;
    private final long creationTime;

    public TimelineDelimiter(long eventTime, boolean isTop) {
        super(eventTime);
        this.isTop = isTop;
        creationTime = System.currentTimeMillis();
    }

    public boolean isTop() {
        return isTop;
    }

    public long getCreationTime() {
        return creationTime;
    }

}
