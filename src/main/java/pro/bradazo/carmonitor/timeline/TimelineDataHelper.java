/*
 * Turns timeline events, either as a JSON array string or as Event models, into typed
 * TimelineEvent objects, then drops entries that have nothing or too much to show. The resulting
 * list, ordered newest first, goes to getEventsWithDelimiters, which adds a date delimiter row
 * wherever the calendar day changes. getDayDiff does the day counting here and in the delimiter
 * holder. A static reload flag is shared across the app, and setting it also wipes the cached
 * events.
 */
package pro.bradazo.carmonitor.timeline;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.models.Event;
import pro.bradazo.carmonitor.timeline.model.TimelineDelimiter;
import pro.bradazo.carmonitor.timeline.model.TimelineErrors;
import pro.bradazo.carmonitor.timeline.model.TimelineEvent;
import pro.bradazo.carmonitor.timeline.model.TimelineRecords;
import pro.bradazo.carmonitor.timeline.model.TimelineRegistration;
import pro.bradazo.carmonitor.timeline.model.TimelineRow;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;

public class TimelineDataHelper {
	private static final String TAG = TimelineDataHelper.class.getSimpleName();
	/**
	 * Static and unsynchronized, so one value is shared by every caller; it only changes through
	 * setNeedReload.
	 */
	private static boolean needReload = false;

	@NonNull
	public static LinkedList<TimelineEvent> convertJsonToTimelineEventList(String eventsString) {
		LinkedList<TimelineEvent> events = new LinkedList<>();
		if (eventsString != null && !eventsString.isEmpty()) {
			Gson gson = BradazoApp.getGson();
			// Any root that is not a JSON array makes Gson throw here, and the exception is not
			// caught.
			JsonArray eventsJson = gson.fromJson(eventsString, JsonArray.class);
			for (JsonElement eventJsonElement : eventsJson) {
				JsonObject eventJsonObject = eventJsonElement.getAsJsonObject();
				String eventType = eventJsonObject.get("type").getAsString();
				switch (eventType) {
					case "REGISTRATION":
						events.add(TimelineRegistration.factory(eventJsonObject));
						break;
					case "TRIP":
						events.add(TimelineTrip.factory(eventJsonObject));
						break;
					case "OCCURRED_ERRORS":
						events.add(TimelineErrors.factory(eventJsonObject, false));
						break;
					case "FIXED_ERRORS":
						events.add(TimelineErrors.factory(eventJsonObject, true));
						break;
					case "RECORD":
						events.add(TimelineRecords.factory(eventJsonObject));
						break;
					default:
						// Unknown types are logged and skipped, so one new server type does not
						// fail the whole list.
						Log.e(TAG, "Unknown eventType " + eventType);
						break;
				}
			}
			// Filtering runs after all elements are built, so the factories never see empty
			// entries dropped.
			removeBadEvents(events);
		}
		return events;
	}

	@NonNull
	public static LinkedList<TimelineEvent> convertFromGlobalEvents(List<Event> events) {
		LinkedList<TimelineEvent> resultEvents = new LinkedList<>();
		for (Event event : events) {
			switch (event.getType()) {
				case "REGISTRATION":
					resultEvents.add(TimelineRegistration.factory(event));
					break;
				case "TRIP":
					resultEvents.add(TimelineTrip.factory(event));
					break;
				case "OCCURRED_ERRORS":
					resultEvents.add(TimelineErrors.factory(event, false));
					break;
				case "FIXED_ERRORS":
					resultEvents.add(TimelineErrors.factory(event, true));
					break;
				case "RECORD":
					resultEvents.add(TimelineRecords.factory(event));
					break;
				default:
					Log.e(TAG, "Unknown eventType " + event.getType());
					break;
			}
		}
		removeBadEvents(resultEvents);
		return resultEvents;
	}

	/**
	 * Mutates the given list in place. Records entries survive only with 1 to 3 records, and error
	 * entries only with at least one DTC. Every other event type is kept.
	 */
	public static void removeBadEvents(List<TimelineEvent> timelineEvents) {
		List<TimelineEvent> toDelete = new ArrayList<>();
		for (TimelineEvent event : timelineEvents) {
			if (event instanceof TimelineRecords) {
				TimelineRecords records = (TimelineRecords) event;
				if (records.getRecords().size() < 1 ||
						records.getRecords().size() > 3) {
					toDelete.add(event);
				}
			} else if (event instanceof TimelineErrors) {
				TimelineErrors errors = (TimelineErrors) event;
				if (errors.getDtcs().size() < 1) {
					toDelete.add(event);
				}
			}
		}
		// Entries are removed after the loop because removing them while iterating the list would
		// throw ConcurrentModificationException.
		timelineEvents.removeAll(toDelete);
	}

	// day difference cur - prev
	public static int getDayDiff(long prev, long cur) {
		Calendar prevDate = new GregorianCalendar();
		prevDate.setTimeInMillis(prev);
		Calendar curDate = new GregorianCalendar();
		curDate.setTimeInMillis(cur);
		// Starts from the difference in day-of-year, then adds the length of each whole year from
		// prev's year up to cur's year. Example: prev on day 365 of a 365-day year and cur on day
		// 1 of the next year gives 1 - 365 = -364, plus 365 = 1. The second loop handles cur in an
		// earlier year, giving a negative result.
		int diff = curDate.get(Calendar.DAY_OF_YEAR) - prevDate.get(Calendar.DAY_OF_YEAR);
		Calendar year = (Calendar) prevDate.clone();
		year.set(Calendar.DAY_OF_YEAR, 1);
		while (year.get(Calendar.YEAR) < curDate.get(Calendar.YEAR)) {
			diff += year.getActualMaximum(Calendar.DAY_OF_YEAR);
			year.add(Calendar.YEAR, 1);
		}
		while (year.get(Calendar.YEAR) > curDate.get(Calendar.YEAR)) {
			year.add(Calendar.YEAR, -1);
			diff -= year.getActualMaximum(Calendar.DAY_OF_YEAR);
		}
		return diff;
	}

	/**
	 * Returns an empty list for null or empty input. The first event always gets a top delimiter
	 * before it.
	 */
	public static ArrayList<TimelineRow> getEventsWithDelimiters(List<TimelineEvent> events) {
		ArrayList<TimelineRow> result = new ArrayList<>();
		if (events != null && !events.isEmpty()) {
			TimelineEvent first = events.get(0);
			result.add(new TimelineDelimiter(first.getEventTime(), true));
			result.add(first);

			for (int i = 1; i < events.size(); i++) {
				TimelineEvent next = events.get(i - 1);
				TimelineEvent cur = events.get(i);
				// Here "next" is the preceding element, so the result is preceding day minus
				// current day. It is positive only when the list goes from newer to older days,
				// which puts one delimiter before the first event of each earlier day.
				int dayDiffs = getDayDiff(cur.getEventTime(), next.getEventTime());
				if (dayDiffs > 0) { // events has different dates
					result.add(new TimelineDelimiter(cur.getEventTime(), false));
				}
				result.add(cur);
			}
		}
		return result;
	}

	/**
	 * Setting true clears both the saved JSON and the in-memory list, so the next load starts
	 * empty. Setting false only resets the flag.
	 */
	public static void setNeedReload(boolean needReload) {
		TimelineDataHelper.needReload = needReload;
		if (needReload) {
			BradazoApp.getConfig().saveTimelineEvents("");
			BradazoApp.loadTimelineEvents().clear();
		}
	}

	public static boolean isNeedReload() {
		return needReload;
	}
}
