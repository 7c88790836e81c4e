/*
 * Describes one spoken alert: an event type and locale paired with a raw audio resource, plus
 * rules that limit how often it may play. canUse checks both a usage count, or unlimited use, and
 * a minimum gap since the last call. setWasCalled(true) records a play by stamping the time and
 * counting it, and setWasCalled(false) resets the count. Equality and hashing use only the type
 * and locale, so the counters never affect lookups.
 */
package pro.bradazo.carmonitor.models;

import android.support.annotation.RawRes;

public class VoiceEvent {

    public static final String EVENT_TYPE_TROUBLES_FOUND = "TROUBLES_FOUND";
    public static final String EVENT_TYPE_WARM_ENGINE = "WARM_ENGINE";
    public static final String EVENT_TYPE_OVERSPEED = "OVERSPEED";
    public static final String EVENT_TYPE_ENGINE_OVERHEATING = "OVERHEATING";
    public static final String EVENT_TYPE_BRAKING = "BRAKING";
    public static final String EVENT_TYPE_ACCELERATION = "ACCELERATION";
    public static final String EVENT_TYPE_LOW_VOLTAGE = "LOW_VOLTAGE";

    public static final String LOCALE_ENGLISH = "en";
    public static final String LOCALE_RUSSIAN = "ru";

    private String eventType;
    private int audioResourceId;
    private String eventLocale;

    private boolean multipleUsage;
    private int usagesCount;
    private int usagesLimit;

    /**
     * Starts at 0, so the first canUse check compares the current clock against the epoch and the
     * time gap passes for any non-negative maxFrequency.
     */
    private long lastCallTime;
    /**
     * In milliseconds
     */
    private long maxFrequency;

    /**
     * Delegates with maxFrequency 0, leaving only the strict "more than 0 ms since the last call"
     * time rule.
     */
    public VoiceEvent(String eventType, String eventLocale, @RawRes int audioResourceId, boolean multipleUsage) {
        this(eventType, eventLocale, audioResourceId, multipleUsage, 0L);
    }

    public VoiceEvent(String eventType, String eventLocale, @RawRes int audioResourceId, boolean multipleUsage, long maxFrequency) {
        this.eventType = eventType;
        this.audioResourceId = audioResourceId;
        this.eventLocale = eventLocale;
        this.multipleUsage = multipleUsage;
        this.maxFrequency = maxFrequency;
    }

    /**
     * Leaves multipleUsage false and maxFrequency 0, so play count is bounded by usagesLimit, e.g.
     * a limit of 2 allows two calls before canUse turns false.
     */
    public VoiceEvent(String eventType, String eventLocale, @RawRes int audioResourceId, int usagesLimit) {
        this.eventType = eventType;
        this.audioResourceId = audioResourceId;
        this.eventLocale = eventLocale;
        this.usagesLimit = usagesLimit;
    }

    public String getEventType() {
        return eventType;
    }

    @RawRes
    public int getAudioResourceId() {
        return audioResourceId;
    }

    public String getEventLocale() {
        return eventLocale;
    }

    /**
     * Both parts must hold. With maxFrequency 5000 and a call at time t, a check at t+3000 gives
     * 3000 > 5000, false, while a check at t+6000 gives true; the strict > also rejects a second
     * call in the same millisecond when maxFrequency is 0.
     */
    public boolean canUse() {
        return (this.multipleUsage || this.usagesCount < this.usagesLimit)
                && System.currentTimeMillis() - this.lastCallTime > this.maxFrequency;

    }

    /**
     * Passing false clears only the usage count; lastCallTime keeps its value, so the time gap
     * still applies after a reset.
     */
    public void setWasCalled(boolean value) {
        if (value) {
            this.lastCallTime = System.currentTimeMillis();
            this.usagesCount++;
        } else {
            this.usagesCount = 0;
        }
    }

    /**
     * Compares eventType and eventLocale only, which must both be non-null; two instances with
     * different counters are equal, so a set keeps just the first one added.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VoiceEvent that = (VoiceEvent) o;

        return this.eventType.equals(that.eventType) && this.eventLocale.equals(that.eventLocale);
    }

    @Override
    public int hashCode() {
        int result = this.eventType.hashCode();
        result = 31 * result + this.eventLocale.hashCode();
        return result;
    }

}
