package pro.bradazo.carmonitor.db;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import pro.bradazo.carmonitor.connection.tasks.ScheduledTaskExecutor;
import pro.bradazo.carmonitor.models.Trip;

import static org.junit.Assert.assertEquals;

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
}
