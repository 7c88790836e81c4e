package pro.bradazo.carmonitor.ui.fragments;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.services.TripLoaderService;
import pro.bradazo.carmonitor.timeline.TimelineAdapter;
import pro.bradazo.carmonitor.timeline.TimelineDataHelper;
import pro.bradazo.carmonitor.timeline.holder.RegistrationHolder;
import pro.bradazo.carmonitor.timeline.holder.TimelineTripHolder;
import pro.bradazo.carmonitor.timeline.model.TimelineRegistration;
import pro.bradazo.carmonitor.timeline.model.TimelineTrip;
import pro.bradazo.carmonitor.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimelineFragmentTest {

    @Test
    public void theFirstTripEndingOnScreenTakesTheDemoTripsPlace() {
        IntentServiceController<TripLoaderService> loader = signedUpWithTheTimelineLoader("ula@mail.example", "Ula");
        State.getInstance(RuntimeEnvironment.getApplication()).setEngineState(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.await(() -> shownTrips(activity).equals(Collections.singletonList("demo")));

        // the trip ends with the phone offline: the trip loader keeps it for later
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = network.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        State.getInstance(activity).setEngineState(0);
        Backend.recordTrip(12.5, 25);
        loader.handleIntent();
        Backend.await(() -> shownTrips(activity).isEmpty());

        // back online, it is uploaded and shown
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        loader.handleIntent();
        Backend.await(() -> shownTrips(activity).equals(Collections.singletonList("12.50")));
    }

    @Test
    public void scrollingToTheBottomShowsTheNextPage() {
        IntentServiceController<TripLoaderService> loader = signedUpWithTheTimelineLoader("vic@mail.example", "Vic");
        // 30 trips and the registration: one more event than the first page holds
        for (int i = 0; i < 29; i++) {
            Backend.recordTrip(10, 20);
        }
        Backend.uploadTrip(10, 20);
        loader.handleIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView timeline = (RecyclerView) activity.findViewById(R.id.timelineEvents);
        Backend.await(() -> timeline.getChildCount() > 0);

        // the next page, asked for on the way down, ends in the registration
        timeline.scrollBy(0, 100000);
        TimelineAdapter adapter = (TimelineAdapter) timeline.getAdapter();
        Backend.await(() -> adapter.getEvents().get(adapter.getEventCount() - 1) instanceof TimelineRegistration);
        assertEquals(31, adapter.getEventCount());
        timeline.scrollBy(0, 100000);
        ShadowLooper.idleMainLooper();
        assertTrue(timeline.getChildViewHolder(timeline.getChildAt(timeline.getChildCount() - 1)) instanceof RegistrationHolder);
    }

    @Test
    public void theLastDayOfALeapYearAndTheNextDayAreADayApart() {
        // the app's start events run, as on a phone, so none is left for the next test's app
        ShadowLooper.idleMainLooper();
        long lastDay = new GregorianCalendar(2024, Calendar.DECEMBER, 31, 18, 0).getTimeInMillis();
        long nextDay = new GregorianCalendar(2025, Calendar.JANUARY, 1, 9, 0).getTimeInMillis();
        // a positive difference puts a date row between the two events
        assertEquals(1, TimelineDataHelper.getDayDiff(lastDay, nextDay));
    }

    @Test
    public void aTripWithoutBehavioursInARowThatShowedAnOpenTripWithAMapShowsNoMap() {
        // the app's start events run, as on a phone, so none is left for the next test's app
        ShadowLooper.idleMainLooper();
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.timeline_trip, null);
        TimelineTripHolder holder = new TimelineTripHolder(row, null);
        TimelineTrip mapped = TimelineTrip.factory(new JsonParser().parse(
                "{id: 'a', mapUri: 'file:///map.png', behaviors: ['BRAKING']}").getAsJsonObject());
        mapped.setSelected(true);
        holder.bindItem(mapped);

        holder.bindItem(TimelineTrip.factory(new JsonParser().parse("{id: 'b'}").getAsJsonObject()));
        assertEquals(View.GONE, row.findViewById(R.id.miniMap).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.expandableContainer).getVisibility());
    }

    /**
     * A signed-up user with a vehicle and the wizard seen; the timeline screen binds the trip
     * loader, as on a phone, which has downloaded the timeline once.
     */
    private static IntentServiceController<TripLoaderService> signedUpWithTheTimelineLoader(String email, String name) {
        Backend.signUp(email, name);
        BradazoApp.getConfig().saveProfileId(Backend.addProfile("7", 2014));
        BradazoApp.getConfig().saveWasWizard(true);
        Application app = RuntimeEnvironment.getApplication();
        IntentServiceController<TripLoaderService> loader = Robolectric.buildIntentService(TripLoaderService.class,
                new Intent().putExtra("type", "realm")).create().handleIntent();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TripLoaderService.class),
                loader.get().onBind(new Intent()));
        return loader;
    }

    /** The trip rows laid out, top down: "demo" for the demo trip, else the mileage shown. */
    private static List<String> shownTrips(MainActivity activity) {
        RecyclerView timeline = (RecyclerView) activity.findViewById(R.id.timelineEvents);
        List<String> trips = new ArrayList<>();
        for (int i = 0; i < timeline.getChildCount(); i++) {
            View row = timeline.getChildAt(i);
            if (timeline.getChildViewHolder(row) instanceof TimelineTripHolder) {
                trips.add(row.findViewById(R.id.fakeTripText).getVisibility() == View.VISIBLE ? "demo"
                        : ((TextView) row.findViewById(R.id.timelineEventMileageText)).getText().toString());
            }
        }
        return trips;
    }
}
