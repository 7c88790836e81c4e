/*
 * Gson maps the response's "events" array to the Event list; a missing key leaves it null.
 */
package pro.bradazo.carmonitor.api.results;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import pro.bradazo.carmonitor.models.Event;

public class GetEventsResult {
    @SerializedName("events")
    private List<Event> events;

    public List<Event> getEvents() {
        return events;
    }
}
