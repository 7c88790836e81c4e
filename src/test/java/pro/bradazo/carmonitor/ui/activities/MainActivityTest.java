/*
 * Checks that MainActivity, with a token, a profile and the wizard marked done, stays open on the
 * timeline page, and that the settings menu item opens ConfigurationActivity. A TripLoaderService
 * built and created here supplies the binder the timeline's bind receives.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.services.TripLoaderService;
import pro.bradazo.carmonitor.ui.fragments.TimelineFragment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withTheWizardDoneOpensOnTheTimelineAndSettingsFromTheMenu() {
        BradazoApp.getConfig().saveToken("token");
        BradazoApp.getConfig().saveProfileId("7");
        // With the wizard flag set, the activity does not redirect to the wizard.
        BradazoApp.getConfig().saveWasWizard(true);
        // The timeline binds the trip loader; as the host does, the binding reaches the real service.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric returns this binder for binds to the TripLoaderService component; the
        // service is only created, not given a load intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TripLoaderService.class),
                Robolectric.buildService(TripLoaderService.class).create().get().onBind(new Intent()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs main looper work due within 100 ms, so the pager's fragments are in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // with the wizard done, the main screen stays and opens on the timeline
        assertFalse(activity.isFinishing());
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // so this is the fragment at page 0.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":0") instanceof TimelineFragment);

        shadowOf(activity).clickMenuItem(R.id.menuMainSettings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), started.getComponent().getClassName());
    }
}
