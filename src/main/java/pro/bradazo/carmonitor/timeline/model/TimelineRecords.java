/*
 * Timeline event holding a list of typed numeric records, either parsed by Gson from a JSON object
 * or copied field by field from an Event; it adds no state beyond the list.
 */
package pro.bradazo.carmonitor.timeline.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.models.Event;

public class TimelineRecords extends TimelineEvent {

    /**
     * Empty by default, so JSON lacking "records" gives an empty list, not null.
     */
    @SerializedName("records")
    private List<Record> records = new ArrayList<>();

    private TimelineRecords() {}

    public static TimelineRecords factory(JsonObject jsonObject) {
        Gson gson = BradazoApp.getGson();
        return gson.fromJson(jsonObject, TimelineRecords.class);
    }

    /**
     * Copies type, description, time and records from the Event; no JSON is involved.
     */
    public static TimelineRecords factory(Event event) {
        TimelineRecords timelineRecords = new TimelineRecords();
        timelineRecords.eventType = event.getType();
        timelineRecords.eventDescription = event.getDescription();
        timelineRecords.eventTime = event.getTime();
        timelineRecords.records = event.getRecords();
        return timelineRecords;
    }

    public List<Record> getRecords() {
        return records;
    }

    /**
     * One record: a string type and a double value, read from "type" and "value".
     */
    static public class Record {

        @SerializedName("type")
        private String type;

        @SerializedName("value")
        private double value;

        public Record(String type, double value) {
            this.type = type;
            this.value = value;

        }


        public String getType() {
            return type;
        }

        public double getValue() {
            return value;
        }

    }

    /**
     * Each constant's value equals its own name.
     */
    final public static String MAX_SPEED = "MAX_SPEED";
    final public static String SAFETY = "SAFETY";
    final public static String DISTANCE = "DISTANCE";

}
