/*
 * Runs one whole trip end to end: a sign-up and a profile on the test backend, a connection
 * through ObdHost, a GPS fix, and trouble codes added mid-drive with the voice clip counted for
 * each. The ignition is then switched off and the stored trip and its upload are checked. Last,
 * readings must resume after the ignition comes back on. Media playback is faked through
 * ShadowMediaPlayer's info provider, which records every clip requested, and TripService is bound
 * by hand. host.await is used wherever the app starts services meanwhile, since only ObdHost
 * delivers those intents.
 */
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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import io.realm.Realm;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.db.DAO.Metric;
import pro.bradazo.carmonitor.db.RealmProvider;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.db.TripsHelper;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.models.Trip;
import pro.bradazo.carmonitor.services.TripService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TripManagerTest {

    @Test
    public void recordsATripWhileTheEngineRunsAndUploadsItWhenTheIgnitionIsSwitchedOff() throws Exception {
        Backend.signUp("tom@mail.example", "Tom");
        String profileId = Backend.addProfile("5", 2015);
        // Trips are recorded under this profile, and getNotUploaded below filters by it.
        BradazoApp.getConfig().saveProfileId(profileId);
        // TripHolder keeps the context of its first caller: start from a new one
        ReflectionHelpers.setStaticField(TripHolder.class, "instance", null);
        ObdHost host = new ObdHost();
        // the voice clips the events play are there, as on a phone
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Each data source given to a MediaPlayer passes through here; MediaInfo(1000, 0) gives
        // every clip a duration of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(clip -> {
            played.add(clip);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, TripService.class),
                Robolectric.buildService(TripService.class).create().get().onBind(new Intent()));

        host.connect();
        // Both indicator ids must have values before the fix is fed in.
        Backend.await(() -> host.values.containsKey(1012) && host.values.containsKey(1998));
        // a GPS fix while driving
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Backend.await(() -> !TripHolder.getInstance(host.app).getTrip().getTrack().isEmpty());
        // a trouble code that appears mid-drive is announced, as the first ones were
        DataSource troubles = DataSource.toDataSource("android.resource://" + host.app.getPackageName() + "/"
                + R.raw.troubles_found_en);
        // The first announcement is for the codes present at connect.
        Backend.await(() -> Collections.frequency(played, troubles) == 1);
        host.elm.car.storedCodes.add("P0420");
        Backend.await(() -> Collections.frequency(played, troubles) == 2);
        // so is one whose last digits hold a hex letter
        host.elm.car.storedCodes.add("P0A0F");
        Backend.await(() -> Collections.frequency(played, troubles) == 3);

        // ignition off: the engine unit keeps silent, the trip ends and is uploaded
        host.elm.car.ignitionOn = false;
        Realm trips = RealmProvider.getTripsRealm(host.app);
        // A count of 1 shows the trip was finished and stored before its upload.
        Backend.await(() -> TripsHelper.getNotUploadedCount(trips, profileId) == 1);
        Trip trip = TripsHelper.getNotUploaded(trips, profileId).get(0);
        assertEquals("CORE_6", trip.getProtocol());
        // The delta of 0 demands an exact match for the first sample under metric 1012.
        assertEquals(1726, TripsHelper.getMetricDataByMetric(trip, new Metric(1012)).getData().get(0).getV(), 0);
        // The first DTC entry joins the stored codes with commas, in the order the car reports
        // them.
        assertEquals("P0133,P0300", trip.getDtcs().get(0).getV());
        assertEquals(37.62, trip.getTrack().get(0).getLng(), 0);
        // The upload runs as a TripLoaderService intent, which only host.await delivers.
        host.await(() -> TripsHelper.getNotUploadedCount(trips, profileId) == 0);

        // the app connects again and waits for the engine unit; ignition on: readings resume
        host.await(() -> State.getInstance(host.app).getConnectionState() == 3);
        // Cleared so that the next wait sees only readings that arrive after the ignition is back
        // on.
        host.values.clear();
        host.elm.car.ignitionOn = true;
        host.await(() -> host.values.containsKey(1012));
        // Unplugging ends polling before the next test's application starts.
        host.unplug();
    }
}
