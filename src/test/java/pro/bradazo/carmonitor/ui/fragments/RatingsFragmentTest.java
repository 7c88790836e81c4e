/*
 * Builds four drivers on the test Backend, each with a profile and one uploaded trip, then opens
 * MainActivity after the last one has signed up and checks the ratings page in its pager. The bind
 * to TripLoaderService is wired to a real instance's binder before the activity starts. The test
 * expects three rating groups, with group 1 led by the largest trip value and the last driver in
 * fourth place with a share button. A click on the leader's row must open ProfileActivity with the
 * leader's profile id.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.models.Ratings.ScoreTableItem;
import pro.bradazo.carmonitor.services.TripLoaderService;
import pro.bradazo.carmonitor.ui.activities.MainActivity;
import pro.bradazo.carmonitor.ui.activities.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingsFragmentTest {

    @Test
    public void ratingsPageRanksTheDriversAndOpensAnotherDriversProfile() {
        Backend.signUp("kai@mail.example", "Kai");
        String kaisCar = Backend.addProfile("6", 2016);
        BradazoApp.getConfig().saveProfileId(kaisCar);
        // The group checked below shows this trip's first argument as the value "900".
        Backend.uploadTrip(900, 600);
        // Lea, who opens the ratings, drives the least of four: fourth, past the top three
        String[] others = {"Quinn", "Rosa", "Lea"};
        for (int i = 0; i < others.length; i++) {
            Backend.signUp(others[i].toLowerCase() + "@mail.example", others[i]);
            BradazoApp.getConfig().saveProfileId(Backend.addProfile("2", 2017));
            // Trips of 880, 850 and 820 follow, so the last driver signed up ranks fourth of four
            // by that value.
            Backend.uploadTrip(880 - 30 * i, 600);
        }
        BradazoApp.getConfig().saveWasWizard(true);
        Application app = RuntimeEnvironment.getApplication();
        // Registering the binder of a created TripLoaderService makes a bind to that component
        // connect to it under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TripLoaderService.class),
                Robolectric.buildService(TripLoaderService.class).create().get().onBind(new Intent()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView list = (ExpandableListView) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.mainPager + ":1").getView().findViewById(R.id.socialRatingsList);
        Backend.await(() -> list.getVisibility() == View.VISIBLE);

        // fastest, most enduring, safest; by distance Kai leads, and after the top three Lea
        // sees her own place and may share it
        ExpandableListAdapter ratings = list.getExpandableListAdapter();
        assertEquals(3, ratings.getGroupCount());
        ScoreTableItem first = (ScoreTableItem) ratings.getChild(1, 0);
        assertEquals("Kai", first.getProfile().getFullname());
        assertEquals("900", first.getValue());
        // Four rows: the top three plus the viewer's own place.
        assertEquals(4, ratings.getChildrenCount(1));
        ScoreTableItem own = (ScoreTableItem) ratings.getChild(1, 3);
        assertEquals("Lea", own.getProfile().getFullname());
        assertEquals(4, own.getPosition());
        ratings.getGroupView(1, true, null, list).findViewById(R.id.share).performClick();
        // The share click starts a chooser, and the text to share is carried inside it as
        // EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("I am number 4 "));

        // The flat position of group 1, child 0 counts the group headers above it; clicking that
        // row opens the leader's profile.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        // The extra is a long, so the String id from addProfile is parsed before comparing.
        assertEquals(Long.parseLong(kaisCar), next.getLongExtra(ProfileFragment.PROFILE_ID_BUNDLE_KEY, 0));
    }
}
