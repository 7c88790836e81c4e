/*
 * Timeline event with only the base type, description and time, built either from JSON via Gson or
 * from an Event.
 */
package pro.bradazo.carmonitor.timeline.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.models.Event;

public class TimelineRegistration extends TimelineEvent {

    public static TimelineRegistration factory(JsonObject jsonObject) {
        // Relies on the app-wide Gson from BradazoApp, as the other timeline factories do.
        Gson gson = BradazoApp.getGson();
        return gson.fromJson(jsonObject, TimelineRegistration.class);
    }

    public static TimelineRegistration factory(Event event) {
        // Uses the implicit public constructor, since this class declares none.
        TimelineRegistration timelineRegistration = new TimelineRegistration();
        timelineRegistration.eventType = event.getType();
        timelineRegistration.eventDescription = event.getDescription();
        timelineRegistration.eventTime = event.getTime();
        return timelineRegistration;
    }

}
