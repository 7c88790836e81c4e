/*
 * Track response whose data sits in a nested result object. That object holds the coordinate
 * points and behaviour events of a trip, and the getters shield callers from any missing level.
 */
package pro.bradazo.carmonitor.api.results;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

import pro.bradazo.carmonitor.timeline.model.TimelineTrip;

public class GetTrackResult {
    @SerializedName("result")
    private Result result;

    @NonNull
    public List<TimelineTrip.TrackPoint> getCoords() {
        // Falls back to an immutable empty list when result or coords is missing, which keeps the
        // NonNull promise. Callers must not add to the returned list.
        return result != null && result.coords != null ? result.coords : Collections.emptyList();
    }

    @NonNull
    public List<TimelineTrip.Behavior> getBehaviors() {
        // Uses the same fallback for a missing result or behaviors list.
        return result != null && result.behaviors != null ? result.behaviors : Collections.emptyList();
    }

    private static final class Result {
        @SerializedName("behaviors")
        private List<TimelineTrip.Behavior> behaviors;

        @SerializedName("coords")
        private List<TimelineTrip.TrackPoint> coords;
    }
}
