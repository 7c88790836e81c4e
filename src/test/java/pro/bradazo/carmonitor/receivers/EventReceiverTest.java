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

        // a trip of 12.5 km that read one trouble code
        Realm realm = RealmProvider.getTripsRealm(app);
        Trip trip = new Trip();
        trip.setProfileId(profileId);
        TripsHelper.startNew(realm, trip);
        trip.getTrack().add(new Point(55.75, 37.61, 60000, new PointData(2)));
        DTC dtc = new DTC();
        dtc.setT(System.currentTimeMillis());
        dtc.setV("P0300");
        trip.getDtcs().add(dtc);
        trip.setMileage(12.5);
        trip.setFuel(1.1);
        TripsHelper.finishCurrent(realm, trip);
        BradazoApp.getConfig().saveCurrentTripsCount(1);

        shadowOf(app).clearStartedServices();
        Utils.emitLocalEvent(app, "pro.bradazo.carmonitor.BROADCAST_EVENT.TRIP.END");
        ShadowLooper.idleMainLooper();
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(TripLoaderService.class.getName(), upload.getComponent().getClassName());
        Robolectric.buildIntentService(TripLoaderService.class, upload).create().handleIntent();

        assertEquals(0, TripsHelper.getNotUploadedCount(RealmProvider.getTripsRealm(app), profileId));
        // the server made the trip and its trouble code into timeline events
        List<TimelineEvent> events = BradazoApp.loadTimelineEvents();
        assertEquals(3, events.size());
        assertEquals(12.5, ((TimelineTrip) events.get(0)).getMileage(), 0);
        assertEquals("P0300", ((TimelineErrors) events.get(1)).getDtcs().get(0).getCode());
    }
}
