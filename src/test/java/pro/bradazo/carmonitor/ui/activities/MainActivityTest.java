package pro.bradazo.carmonitor.ui.activities;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsItsPagesAndOpensSettingsFromTheMenu() {
        BradazoApp.getConfig().saveToken("token");
        BradazoApp.getConfig().saveProfileId("7");
        BradazoApp.getConfig().saveWasWizard(true);
        // The timeline binds the trip loader; as the host does, the binding reaches the real service.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TripLoaderService.class),
                Robolectric.buildService(TripLoaderService.class).create().get().onBind(new Intent()));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainPager);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.mainPager + ":0") instanceof TimelineFragment);

        PagerAdapter pages = pager.getAdapter();
        int[] titles = {R.string.timelineFragmentTitle, R.string.ratingsFragmentTitle,
                R.string.helpFragmentTitle, R.string.profileFragmentTitle};
        assertEquals(titles.length, pages.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]), pages.getPageTitle(i));
        }
        assertEquals(activity.getString(R.string.timelineFragmentTitle), activity.getSupportActionBar().getTitle());

        shadowOf(activity).clickMenuItem(R.id.menuMainSettings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), started.getComponent().getClassName());
    }
}
