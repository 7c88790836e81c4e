/*
 * Checks that StartActivity, with a minimum supported version of 276 set for the whole class,
 * finishes itself and opens ForceUpdateActivity, whose button then starts an activity with a
 * market URI.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.content.Intent;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import pro.bradazo.carmonitor.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateActivityTest {

    // Remote config now asks for at least this version (276).
    @BeforeClass
    public static void requireThisVersion() {
        System.setProperty("remoteconfig.min_supported_version", "276");
    }

    @AfterClass
    public static void clear() {
        // System properties are global to the JVM, so the value is removed to keep it out of later
        // test classes.
        System.clearProperty("remoteconfig.min_supported_version");
    }

    @Test
    public void opensWhenThisVersionIsTooOldAndLeadsToTheStore() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // ForceUpdateManager checks half a second after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent update = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(ForceUpdateActivity.class.getName(), update.getComponent().getClassName());
        // StartActivity must close itself, not stay under the update screen.
        assertTrue(start.get().isFinishing());

        ForceUpdateActivity activity = Robolectric.buildActivity(ForceUpdateActivity.class, update).setup().get();
        activity.findViewById(R.id.forceUpdateButton).performClick();
        // Only the scheme is checked, not the package in the URI.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }
}
