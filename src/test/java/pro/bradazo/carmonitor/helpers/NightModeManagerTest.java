package pro.bradazo.carmonitor.helpers;

import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.ConfigurationActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NightModeManagerTest {

    @Test
    public void screensGoDarkInTheNightHoursOrWithTheDarkThemeSetByHand() {
        // night by the clock (the default): the night hours are set around now
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        BradazoApp.getPreferences().edit().putInt("night_mode_start_hour", (hour + 22) % 24)
                .putInt("night_mode_end_hour", (hour + 2) % 24).apply();
        assertTrue(NightModeManager.checkIsNightMode(click(-1)));

        // by hand: the light theme until the dark theme is ticked
        assertFalse(NightModeManager.checkIsNightMode(click(R.string.prefKeyNightModeAutomatically)));
        assertTrue(NightModeManager.checkIsNightMode(click(R.string.prefKeyDarkTheme)));
    }

    /** Ticks or unticks a setting on the settings screen, then opens the screen again. */
    private static ConfigurationActivity click(int key) {
        ConfigurationActivity settings = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        if (key != -1) {
            PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content);
            screen.findPreference(settings.getString(key)).performClick();
            settings = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        }
        return settings;
    }
}
