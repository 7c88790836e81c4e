/*
 * Checks that ProfileAddFragment turns catalogue choices into a new profile. After a sign-up, the
 * fragment is added to a bare activity, and clicking the vendor field opens a ChooserFragment.
 * pick() then waits for each item in turn, from vendor down to modification. Creating the profile
 * finishes the activity, after which the test lists the account's profiles from the backend. It
 * checks the new profile's description, that it became the stored current profile with its fabric
 * consumption, and that SplashScreenActivity was started next.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.KeyValue;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.results.ListProfilesResult;
import pro.bradazo.carmonitor.ui.activities.SplashScreenActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileAddFragmentTest {

    @Test
    public void vehicleChosenFromTheCatalogueBecomesANewProfile() {
        Backend.signUp("fay@mail.example", "Fay");
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProfileAddFragment fragment = ProfileAddFragment.factory(false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        // choosing the vendor offers the next step at once, down to the modification
        fragment.getView().findViewById(R.id.profileAddVendor).performClick();
        // The items are in chain order (vendor, model, year, body, modification), and each is
        // picked only once the chooser lists it.
        for (String item : new String[]{"Toyota", "Camry", "2014", "Sedan", "2.5 AT (181 hp)"}) {
            pick(activity, item);
        }
        fragment.getView().findViewById(R.id.profileAddCreate).performClick();
        Backend.await(activity::isFinishing);

        // Backend.result runs listProfiles and returns its response; element 0 is taken as the new
        // profile, as the account had none before.
        KeyValue created = Backend.<Response<ListProfilesResult>>result(RestClient.getInstance()::listProfiles).getTypedAnswer().get(0);
        // The description is vendor, model and modification, followed by the year after a comma.
        assertEquals("Toyota Camry 2.5 AT (181 hp), 2014", created.getValue());
        assertEquals(created.getKey(), BradazoApp.getConfig().loadProfileId());
        assertEquals(7.8, BradazoApp.getConfig().loadFabricConsumption(), 0);
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks an item once the chooser offers it. */
    private static void pick(FragmentActivity activity, String item) {
        // Atomic holders let the lambda given to await store the list and the position for the
        // click below, since a lambda cannot assign plain locals.
        AtomicReference<ListView> list = new AtomicReference<>();
        AtomicInteger position = new AtomicInteger(-1);
        Backend.await(() -> {
            ChooserFragment<?> chooser = (ChooserFragment<?>) activity.getSupportFragmentManager().findFragmentByTag(ChooserFragment.TAG);
            // While the chooser is not yet added or has no view, the list is null, the loop does
            // not run, and the wait keeps polling.
            list.set(chooser == null || chooser.getView() == null ? null : (ListView) chooser.getView().findViewById(R.id.dialogChooserList));
            // The loop does not stop at a match, so if the item appears twice the last position
            // wins.
            for (int i = 0; list.get() != null && i < list.get().getAdapter().getCount(); i++) {
                if (list.get().getAdapter().getItem(i).toString().equals(item)) {
                    position.set(i);
                }
            }
            return position.get() >= 0;
        });
        // The click goes through the list's shadow, so it reaches the item click listener
        // directly.
        shadowOf(list.get()).performItemClick(position.get());
    }
}
