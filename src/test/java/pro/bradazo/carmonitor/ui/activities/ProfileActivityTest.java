/*
 * Checks that ProfileActivity, opened with a profile id in its intent, shows the name and vehicle
 * of the account that owns that profile. Backend.addProfile runs between the two sign-ups, so the
 * profile is added while the first account is the latest one signed up.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.fragments.ProfileFragment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void showsAnotherUsersProfile() {
        Backend.signUp("gil@mail.example", "Gil");
        // addProfile returns the new id as a String, but the activity is given the id as a long
        // extra, so it is parsed here.
        long gilsCar = Long.parseLong(Backend.addProfile("4", 2013));
        Backend.signUp("hana@mail.example", "Hana");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra(ProfileFragment.PROFILE_ID_BUNDLE_KEY, gilsCar);
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The wait polls until profileContent is visible, so the text assertions read the views
        // after the profile has loaded rather than straight after setup.
        Backend.await(() -> activity.findViewById(R.id.profileContent).getVisibility() == View.VISIBLE);

        assertEquals("Gil", ((TextView) activity.findViewById(R.id.socialProfileFullname)).getText().toString());
        assertEquals("Kia Rio 1.4 MT (107 hp)", ((TextView) activity.findViewById(R.id.socialProfileVehicle)).getText().toString());
    }
}
