/*
 * Checks that after one uploaded trip the main timeline shows a rating banner, that five stars
 * plus the left button open the app's store page, and that the banner stays gone, also in a new
 * MainActivity. TripLoaderService is run once on a "realm" intent to fill the timeline, and its
 * binder is then registered so the activity's bind to that component reaches this loaded instance.
 * The two helpers find the timeline RecyclerView and scan its attached rows for the banner.
 */
package pro.bradazo.carmonitor.helpers;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.services.TripLoaderService;
import pro.bradazo.carmonitor.timeline.holder.RateBannerViewHolder;
import pro.bradazo.carmonitor.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateBannerManagerTest {

    @Test
    public void afterTheFirstTripTheTimelineAsksForARatingAndFiveStarsGoToTheStoreOnce() {
        Backend.signUp("ned@mail.example", "Ned");
        BradazoApp.getConfig().saveProfileId(Backend.addProfile("7", 2014));
        BradazoApp.getConfig().saveWasWizard(true);
        Backend.uploadTrip(20, 30);
        Application app = RuntimeEnvironment.getApplication();
        // the timeline as the trip loader downloads it; the timeline screen binds the same service
        TripLoaderService loader = Robolectric.buildIntentService(TripLoaderService.class, new Intent().putExtra("type", "realm"))
                .create().handleIntent().get();
        // Robolectric answers bindService for this component with the given binder; without it the
        // bind would not reach the loader that holds the downloaded timeline.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TripLoaderService.class), loader.onBind(new Intent()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rows are bound after setup returns, so the lookup is repeated until the banner row is
        // attached.
        Backend.await(() -> rateBanner(activity) != null);
        RateBannerViewHolder banner = rateBanner(activity);
        banner.ratingBar.setRating(5);
        banner.leftButton.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // gone, also from the next timeline
        Backend.await(() -> rateBanner(activity) == null);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for any row first keeps the null check from passing just because the list is
        // still empty.
        Backend.await(() -> timeline(again).getChildCount() > 0);
        assertNull(rateBanner(again));
    }

    private static RecyclerView timeline(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.timelineEvents);
    }

    /**
     * Returns the first attached RateBannerViewHolder, or null when none is attached; rows not
     * currently laid out are not seen.
     */
    private static RateBannerViewHolder rateBanner(MainActivity activity) {
        RecyclerView timeline = timeline(activity);
        for (int i = 0; i < timeline.getChildCount(); i++) {
            if (timeline.getChildViewHolder(timeline.getChildAt(i)) instanceof RateBannerViewHolder) {
                return (RateBannerViewHolder) timeline.getChildViewHolder(timeline.getChildAt(i));
            }
        }
        return null;
    }
}
