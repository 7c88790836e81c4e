/*
 * Gson model of a timeline event. The fields have no setters, so they are filled only by
 * deserialization, and EventType lists the string values defined for the type field. The lists of
 * errors, records and behaviors stay null when the JSON omits them.
 */
package pro.bradazo.carmonitor.models;

import com.google.gson.annotations.SerializedName;

import java.util.Currency;
import java.util.List;

import pro.bradazo.carmonitor.timeline.model.TimelineErrors;
import pro.bradazo.carmonitor.timeline.model.TimelineRecords;

public class Event {
    @SerializedName("type")
    private String type;

    @SerializedName("description")
    private String description;

    /**
     * Mapped from the short JSON key "t"; t_start and t_end below are separate keys.
     */
    @SerializedName("t")
    private long time;

    @SerializedName("id")
    private String id;

    @SerializedName("t_start")
    private long startTime;

    @SerializedName("t_end")
    private long endTime;

    @SerializedName("mileage")
    private double mileage;

    @SerializedName("fuel")
    private double fuel;

    @SerializedName("money")
    private double money;

    /**
     * Gson reads java.util.Currency from its currency code string.
     */
    @SerializedName("currency")
    private Currency currency;

    @SerializedName("consumption")
    private double consumption;

    @SerializedName("map_uri")
    private String mapUri;

    @SerializedName("dtcs")
    private List<TimelineErrors.DTC> dtcs;

    @SerializedName("records")
    private List<TimelineRecords.Record> records;

    @SerializedName("behaviors")
    private List<String> behaviors;

    /**
     * Gson creates instances through this constructor, so numeric fields absent from the JSON stay
     * 0 and object fields stay null.
     */
    public Event() {}

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public long getTime() {
        return time;
    }

    public String getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public double getMileage() {
        return mileage;
    }

    public double getFuel() {
        return fuel;
    }

    public double getMoney() {
        return money;
    }

    public Currency getCurrency() {
        return currency;
    }

    public double getConsumption() {
        return consumption;
    }

    public String getMapUri() {
        return mapUri;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<TimelineErrors.DTC> getDtcs() {
        return dtcs;
    }

    public List<TimelineRecords.Record> getRecords() {
        return records;
    }

    public List<String> getBehaviors() {
        return behaviors;
    }

    public static final class EventType {
        /**
         * Matches the serialized name of the type field.
         */
        public static final String JSON_NAME = "type";
        public static final String REGISTRATION = "REGISTRATION";
        public static final String FIXED_ERRORS = "FIXED_ERRORS";
        public static final String OCCURRED_ERRORS = "OCCURRED_ERRORS";
        public static final String TRIP = "TRIP";
        /**
         * The constant is named RECORDS but its value is the singular "RECORD", so matching uses
         * the value.
         */
        public static final String RECORDS = "RECORD";
    }
}
