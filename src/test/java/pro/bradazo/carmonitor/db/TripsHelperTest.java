package pro.bradazo.carmonitor.db;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import pro.bradazo.carmonitor.connection.tasks.ScheduledTaskExecutor;
import pro.bradazo.carmonitor.db.DAO.Behavior;
import pro.bradazo.carmonitor.db.DAO.Metric;
import pro.bradazo.carmonitor.db.DAO.MetricPair;
import pro.bradazo.carmonitor.db.DAO.Point;
import pro.bradazo.carmonitor.db.DAO.PointData;
import pro.bradazo.carmonitor.models.Trip;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TripsHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void finishedTripReadsBackWithMetricsTrackDtcsAndBehaviors() throws Exception {
        // TripHolder keeps the context of its first caller: start from a new one
        ReflectionHelpers.setStaticField(TripHolder.class, "instance", null);
        TripHolder holder = TripHolder.getInstance(context);
        Trip trip = holder.startTrip("CORE_6", "42");
        // the flush task runs once at the start: let it finish before the trip gets data
        ScheduledTaskExecutor.getInstance().submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();

        holder.addPairToMetric(new Metric(1012), new MetricPair(1000, 800));
        holder.addPairToMetric(new Metric(1012), new MetricPair(2000, 900));
        Point point = new Point(55.7, 37.6, 1500, new PointData(1));
        TripsHelper.addPointToTrack(trip, point);
        holder.updateDTCs(Arrays.asList("P0133", "P0300"));
        holder.updateDTCs(Arrays.asList("P0133", "P0300"));
        holder.addDetectedBehavior(new Behavior(point, "BRAKING"));
        holder.finishTrip();

        List<Trip> trips = TripsHelper.getNotUploaded(RealmProvider.getTripsRealm(context), "42");
        assertEquals(1, trips.size());
        Trip stored = trips.get(0);
        assertEquals(900, TripsHelper.getMetricDataByMetric(stored, new Metric(1012)).getData().get(1).getV(), 0);
        assertEquals(37.6, stored.getTrack().get(0).getLng(), 0);
        assertEquals(1, stored.getDtcs().size());
        assertEquals("P0133,P0300", stored.getDtcs().get(0).getV());
        assertEquals("BRAKING", stored.getBehaviors().get(0).getType());
        assertEquals(1, holder.getCount().getBrCount());
    }
}
