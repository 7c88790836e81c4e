package pro.bradazo.carmonitor.db;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import io.realm.Realm;
import pro.bradazo.carmonitor.connection.tasks.ScheduledTaskExecutor;
import pro.bradazo.carmonitor.models.Trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class TripsHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void troubleCodesReadAgainAreStoredOnce() throws Exception {
        // TripHolder keeps the context of its first caller: start from a new one
        ReflectionHelpers.setStaticField(TripHolder.class, "instance", null);
        TripHolder holder = TripHolder.getInstance(context);
        holder.startTrip("CORE_6", "42");
        // the flush task runs once at the start: let it finish before the trip gets data
        ScheduledTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();

        holder.updateDTCs(Arrays.asList("P0133", "P0300"));
        holder.updateDTCs(Arrays.asList("P0133", "P0300"));
        holder.updateDTCs(Collections.singletonList("P0300"));
        holder.finishTrip();

        Trip stored = TripsHelper.getNotUploaded(RealmProvider.getTripsRealm(context), "42").get(0);
        assertEquals(2, stored.getDtcs().size());
        assertEquals("P0133,P0300", stored.getDtcs().get(0).getV());
        assertEquals("P0300", stored.getDtcs().get(1).getV());
    }

    @Test
    public void aLastUpdateWithoutMileageOrFuelKeepsWhatTheTripHasStored() {
        // the app's start events run, as on a phone, so none is left for the next test's app
        ShadowLooper.idleMainLooper();
        Realm realm = RealmProvider.getTripsRealm(context);
        Trip running = new Trip();
        running.setProfileId("43");
        TripsHelper.startNew(realm, running);
        running.setMileage(12.5);
        running.setFuel(1.25);
        TripsHelper.updateCurrent(realm, running);

        // the last update before the end reports neither
        Trip last = new Trip();
        last.setProfileId("43");
        TripsHelper.finishCurrent(realm, last);

        Trip stored = TripsHelper.getNotUploaded(realm, "43").get(0);
        assertNotEquals(0, stored.getTimeEnd().getTime());
        assertEquals(12.5, stored.getMileage(), 0);
        assertEquals(1.25, stored.getFuel(), 0);
    }
}
