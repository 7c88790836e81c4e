/*
 * Checks that ProfilesListFragment lists the account's profiles and that clicking one makes it
 * current. Two profiles are added after a sign-up, and the fragment's list is awaited until the
 * config holds their descriptions. Clicking the second profile finishes the activity and starts
 * SplashScreenActivity. It also stores that profile's id, consumption, transmission and
 * displacement, and moves its description to the front of the stored array.
 */
package pro.bradazo.carmonitor.ui.fragments;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.Config;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.SplashScreenActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilesListFragmentTest {

    @Test
    public void chosenProfileBecomesTheCurrentOne() throws Exception {
        Backend.signUp("eva@mail.example", "Eva");
        String vesta = Backend.addProfile("1", 2016);
        String camry = Backend.addProfile("6", 2014);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProfilesListFragment fragment = ProfilesListFragment.factory(false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = (ListView) fragment.getView().findViewById(R.id.startProfilesList);
        Config config = BradazoApp.getConfig();
        // Waits for both the adapter and the stored descriptions, because the list is filled by a
        // load that finishes later.
        Backend.await(() -> list.getAdapter() != null && !config.loadProfileDescs().isEmpty());
        assertEquals("Lada Vesta 1.6 MT (106 hp), 2016", list.getAdapter().getItem(0).toString());
        assertEquals("Toyota Camry 2.5 AT (181 hp), 2014", list.getAdapter().getItem(1).toString());

        // Row 1 is the second profile added.
        shadowOf(list).performItemClick(1);
        // Finishing, transmission and displacement are awaited together, since they are not all in
        // place at the same moment.
        Backend.await(() -> activity.isFinishing() && config.loadTransmission() != null && config.loadEngineDisplacement() > 0);
        assertEquals(camry, config.loadProfileId());
        assertEquals(7.8, config.loadFabricConsumption(), 0);
        assertEquals("AUTOMATIC", config.loadTransmission().getType());
        // Compared within 0.01, so any value from 2.48 to 2.50 passes.
        assertEquals(2.49, config.loadEngineDisplacement(), 0.01);
        // the chosen profile's description comes first now
        assertEquals(camry, String.valueOf(new JSONArray(config.loadProfileDescs()).getJSONObject(0).getLong("id")));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
