/*
 * Follows a finished trip from the local Realm trips store to the timeline. The trip is opened
 * with TripsHelper.startNew, given a point, two trouble-code readings, mileage and fuel, and
 * closed with finishCurrent; the trip-end local event should then start TripLoaderService, whose
 * intent the test runs by hand. After that no trip of the profile is left not uploaded, and the
 * timeline events from BradazoApp, reduced to sorted text rows, hold the trip and one row each for
 * new and solved codes.
 */
package pro.bradazo.carmonitor.receivers;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.db.DAO.DTC;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.db.DAO.PointData;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.services.TripLoaderService;
import pro.bradazo.carmonitor.timeline.model.TimelineErrors;
import pro.bradazo.carmonitor.timeline.model.TimelineEvent;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventReceiverTest {

    @Test
    public void finishedTripIsUploadedAndLeavesTheStore() {
        Application app = RuntimeEnvironment.getApplication();
        Backend.signUp("jan@mail.example", "Jan");
        String profileId = Backend.addProfile("5", 2015);
        BradazoApp.getConfig().saveProfileId(profileId);

        // a trip of 12.5 km that read two trouble codes, then (engine off) cleared them
        Realm realm = RealmProvider.getTripsRealm(app);
        Trip trip = new Trip();
        trip.setProfileId(profileId);
        TripsHelper.startNew(realm, trip);
        trip.getTrack().add(new Point(55.75, 37.61, 60000, new PointData(2)));
        for (String codes : new String[]{"P0133,P0300", ""}) {
            DTC dtc = new DTC();
            // The readings get times one second apart, now and now + 1000 ms, since the second is
            // added when getDtcs().size() is 1.
            dtc.setT(System.currentTimeMillis() + 1000 * trip.getDtcs().size());
            dtc.setV(codes);
            trip.getDtcs().add(dtc);
        }
        trip.setMileage(12.5);
        trip.setFuel(1.1);
        TripsHelper.finishCurrent(realm, trip);
        BradazoApp.getConfig().saveCurrentTripsCount(1);

        // Clears earlier starts so the next started service is the one the trip-end event caused.
        shadowOf(app).clearStartedServices();
        Utils.emitLocalEvent(app, "pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.END");
        // Runs the main looper so the emitted event reaches its receiver before the check.
        ShadowLooper.idleMainLooper();
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(TripLoaderService.class.getName(), upload.getComponent().getClassName());
        // Robolectric records started services without running them, so the upload intent is
        // handled here on this thread.
        Robolectric.buildIntentService(TripLoaderService.class, upload).create().handleIntent();

        assertEquals(0, TripsHelper.getNotUploadedCount(RealmProvider.getTripsRealm(app), profileId));
        // the server made the trip and its trouble codes into timeline events: new codes, then
        // solved codes, and no row of a blank code
        List<String> rows = new ArrayList<>();
        for (TimelineEvent event : BradazoApp.loadTimelineEvents()) {
            if (event instanceof TimelineTrip) {
                rows.add("trip " + ((TimelineTrip) event).getMileage());
            } else if (event instanceof TimelineErrors) {
                StringBuilder row = new StringBuilder(((TimelineErrors) event).isSolved() ? "solved" : "new");
                for (TimelineErrors.DTC dtc : ((TimelineErrors) event).getDtcs()) {
                    row.append(' ').append(dtc.getCode());
                }
                rows.add(row.toString());
            }
        }
        // Sorting drops the timeline's order: "new" sorts before "solved", which sorts before
        // "trip".
        Collections.sort(rows);
        assertEquals(Arrays.asList("new P0133 P0300", "solved P0133 P0300", "trip 12.5"), rows);
    }
}
