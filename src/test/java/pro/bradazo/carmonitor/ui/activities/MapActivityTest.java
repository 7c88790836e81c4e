/*
 * Checks MapActivity's drawing of a trip track. For the sample trip it counts the lines and finds
 * the start and finish markers, and the home item closes it; for a trip uploaded through Backend
 * it opens the map from the timeline row's picture and expects one line per pair of consecutive
 * points and exactly two markers. The helpers read the map fragment's "map" object and its
 * "polylines" and "markers" lists by reflection, turning each line and marker position into LatLng
 * text for comparison.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.db.DAO.PointData;
import pro.bradazo.carmonitor.services.TripLoaderService;
import pro.bradazo.carmonitor.timeline.holder.TimelineTripHolder;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    @Test
    public void drawsTheSampleTripAndUpCloses() {
        // the timeline's sample trip: its track, markers and behaviors come from assets/faketripinfo.json
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra(MapActivity.TRIP_ID_KEY, TimelineTrip.FAKE_TRIP_ID);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        // Runs posted work so the track has been drawn.
        ShadowLooper.idleMainLooper();
        // 12 points: 11 lines, the start and finish markers and the behaviors' markers
        assertEquals(11, lines(activity).size());
        // containsAll, because behavior markers are also present.
        assertTrue(markers(activity).containsAll(Arrays.asList(at(55.75, 37.6), at(55.7698, 37.6283))));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The home item finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecordedTripsMapPictureOpensItsTrack() {
        Backend.signUp("mia@mail.example", "Mia");
        BradazoApp.getConfig().saveProfileId(Backend.addProfile("4", 2013));
        BradazoApp.getConfig().saveWasWizard(true);
        // Three points give two lines, from the first to the second and from the second to the
        // third.
        Backend.uploadTrip(3, 6, new Point(55.75, 37.6, 0, new PointData(1)),
                new Point(55.76, 37.61, 120000, new PointData(3)), new Point(55.77, 37.63, 240000, new PointData(1)));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TripLoaderService loader = Robolectric.buildIntentService(TripLoaderService.class, new Intent().putExtra("type", "realm"))
                .create().handleIntent().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TripLoaderService.class), loader.onBind(new Intent()));

        // the trip's row opens on a tap and shows its map picture; a tap on the picture opens the map
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView timeline = (RecyclerView) main.findViewById(R.id.timelineEvents);
        Backend.await(() -> tripRow(timeline) != null);
        // The tap opens the row; the row is looked up again afterwards so the picture is read from
        // the view attached now.
        tripRow(timeline).performClick();
        ImageView picture = (ImageView) tripRow(timeline).findViewById(R.id.miniMap);
        assertTrue(picture.isShown());
        // the server's picture of the track (300x150) in place of the 48x32 placeholder
        Backend.await(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 300);
        picture.performClick();
        // The map is built from the intent the picture's tap started.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // The track is drawn asynchronously, so the lines are polled until present.
        Backend.await(() -> !lines(map).isEmpty());
        assertEquals(Arrays.asList(Arrays.asList(at(55.75, 37.6), at(55.76, 37.61)).toString(),
                Arrays.asList(at(55.76, 37.61), at(55.77, 37.63)).toString()), lines(map));
        // Only the start and finish markers, in that order.
        assertEquals(Arrays.asList(at(55.75, 37.6), at(55.77, 37.63)), markers(map));
    }

    /**
     * Returns the first attached row whose holder is a TimelineTripHolder, or null.
     */
    private static View tripRow(RecyclerView timeline) {
        for (int i = 0; i < timeline.getChildCount(); i++) {
            if (timeline.getChildViewHolder(timeline.getChildAt(i)) instanceof TimelineTripHolder) {
                return timeline.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Gives LatLng's text, so a list of these prints the same as a list of LatLng points and rows
     * compare as strings.
     */
    private static String at(double lat, double lon) {
        return new LatLng(lat, lon).toString();
    }

    /** The points of each line the map stand-in was given. */
    private static List<String> lines(MapActivity activity) {
        List<String> lines = new ArrayList<>();
        // The list is read from a private field, and each polyline's options hold its points.
        for (Object line : (List<?>) ReflectionHelpers.getField(map(activity), "polylines")) {
            lines.add(ReflectionHelpers.getField(ReflectionHelpers.getField(line, "options"), "points").toString());
        }
        return lines;
    }

    /** Where each marker the map stand-in was given stands. */
    private static List<String> markers(MapActivity activity) {
        List<String> markers = new ArrayList<>();
        for (Object marker : (List<?>) ReflectionHelpers.getField(map(activity), "markers")) {
            markers.add(ReflectionHelpers.getField(ReflectionHelpers.getField(marker, "options"), "position").toString());
        }
        return markers;
    }

    /**
     * The fragment at R.id.map keeps the map object in its field "map".
     */
    private static Object map(MapActivity activity) {
        return ReflectionHelpers.getField(activity.getSupportFragmentManager().findFragmentById(R.id.map), "map");
    }
}
