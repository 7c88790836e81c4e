/*
 * Timeline event listing DTC entries, each a code and title, built either by Gson from a JSON
 * object or copied from an Event. The solved and selected flags are transient, so Gson neither
 * reads nor writes them. Each factory sets solved after building the object, and selected starts
 * false until the caller changes it.
 */
package pro.bradazo.carmonitor.timeline.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.models.Event;

public class TimelineErrors extends TimelineEvent {

    /**
     * Starts empty, and Gson runs the no-arg constructor, so JSON without "dtcs" leaves an empty
     * list rather than null.
     */
    @SerializedName("dtcs")
    private List<DTC> dtcs = new ArrayList<>();

    private transient boolean solved;
    private transient boolean selected = false;

    private TimelineErrors() {}

    public static TimelineErrors factory(JsonObject jsonObject, boolean solved) {
        Gson gson = BradazoApp.getGson();
        TimelineErrors result = gson.fromJson(jsonObject, TimelineErrors.class);
        // Set after parsing because Gson skips transient fields.
        result.solved = solved;
        return result;
    }

    public static TimelineErrors factory(Event event, boolean solved) {
        TimelineErrors timelineErrors = new TimelineErrors();
        timelineErrors.eventType = event.getType();
        timelineErrors.eventDescription = event.getDescription();
        timelineErrors.eventTime = event.getTime();
        // Replaces the default empty list with whatever the Event returns.
        timelineErrors.dtcs = event.getDtcs();
        timelineErrors.solved = solved;
        return timelineErrors;
    }

    public boolean isSolved() {
        return solved;
    }

    public List<DTC> getDtcs() {
        return dtcs;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // The cast only runs once super.equals has confirmed o is the same class, so two error
        // rows match only with equal eventTime and an equal solved flag.
        return super.equals(o) && ((TimelineErrors) o).solved == this.solved;
    }

    static public class DTC {

        @SerializedName("code")
        private String code;

        @SerializedName("title")
        private String title;

        public DTC(String code, String title) {
            this.code = code;
            this.title = title;
        }

        public String getCode() {
            return code;
        }

        public String getTitle() {
            return title;
        }

    }

}
