package pro.bradazo.carmonitor.connection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.db.DAO.Metric;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.services.TripService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripManagerTest {

    @Test
    public void recordsATripWhileConnectedAndStoresItWhenTheConnectionEnds() throws Exception {
        BradazoApp.getConfig().saveToken("token");
        BradazoApp.getConfig().saveProfileId("42");
        // TripHolder keeps the context of its first caller: start from a new one
        ReflectionHelpers.setStaticField(TripHolder.class, "instance", null);
        ObdHost host = new ObdHost();
        // the voice clips the events play are there, as on a phone
        ShadowMediaPlayer.setMediaInfoProvider(clip -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, TripService.class),
                Robolectric.buildService(TripService.class).create().get().onBind(new Intent()));

        host.connect();
        Backend.await(() -> host.values.containsKey(1012) && host.values.containsKey(1998));
        // a GPS fix while driving
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Backend.await(() -> !TripHolder.getInstance(host.app).getTrip().getTrack().isEmpty());

        host.unplug();
        Backend.await(() -> TripsHelper.getNotUploadedCount(RealmProvider.getTripsRealm(host.app), "42") == 1);
        List<Trip> trips = TripsHelper.getNotUploaded(RealmProvider.getTripsRealm(host.app), "42");
        Trip trip = trips.get(0);
        assertEquals("CORE_6", trip.getProtocol());
        assertEquals(1726, TripsHelper.getMetricDataByMetric(trip, new Metric(1012)).getData().get(0).getV(), 0);
        assertEquals("P0133,P0300", trip.getDtcs().get(0).getV());
        assertEquals(37.62, trip.getTrack().get(0).getLng(), 0);
    }
}
