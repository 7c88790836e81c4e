/*
 * Decides whether the UI should be in night mode and writes that choice into the resources
 * configuration of a given context. updateConfigurationUIMode chains two steps: shouldBeNightMode
 * reads either a time window or a fixed dark-theme preference, and setForceNightMode rewrites only
 * the night bits of uiMode. checkIsNightMode reads those same bits back from the context's current
 * configuration.
 */
package pro.bradazo.carmonitor.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Calendar;
import java.util.Date;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;

public class NightModeManager {

    public static void updateConfigurationUIMode(Context context) {
        boolean shouldBeNightMode = NightModeManager.shouldBeNightMode(context);
        NightModeManager.setForceNightMode(context, shouldBeNightMode);

    }

    public static void setForceNightMode(Context context, boolean nightMode) {

        // The current configuration is copied so only uiMode changes, then the context's resources
        // are updated in place, which affects later resource lookups through this context.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration = setNightModeUIMask(configuration, nightMode);

        context.getResources().updateConfiguration(configuration, null);
    }

    public static boolean shouldBeNightMode(Context context) {
        String nightModeAutomaticallyKey = context.getString(R.string.prefKeyNightModeAutomatically);

        boolean isNightMode;
        // Automatic mode defaults to true, so with nothing stored the time window decides. The
        // dark-theme flag is read only when automatic mode is off, and it defaults to false.
        if(BradazoApp.getPreferences().getBoolean(nightModeAutomaticallyKey, true)) {
            isNightMode = checkCurrentTimeIsForNightMode();
        } else {
            String darkThemeKey = context.getString(R.string.prefKeyDarkTheme);
            isNightMode = BradazoApp.getPreferences().getBoolean(darkThemeKey, false);
        }

        return isNightMode;
    }


    public static boolean checkIsNightMode(Context context) {
        int currentUiMode = context.getResources().getConfiguration().uiMode;
        // Only the night bits are compared, so other uiMode bits do not affect the result.
        return (currentUiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private static Configuration setNightModeUIMask(Configuration configuration, boolean nightMode) {
        // Both night flags are cleared first, so the OR below leaves exactly one of YES or NO set.
        configuration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode) {
            configuration.uiMode |= Configuration.UI_MODE_NIGHT_YES;
        } else {
            configuration.uiMode |= Configuration.UI_MODE_NIGHT_NO;
        }
        return configuration;
    }

    private static boolean checkCurrentTimeIsForNightMode() {
        boolean isNightTime = false;

        // With nothing stored, the defaults give a 21:00 to 07:00 window.
        int startHour = BradazoApp.getPreferences().getInt("night_mode_start_hour", 21);
        int startMinute = BradazoApp.getPreferences().getInt("night_mode_start_minute", 0);
        int endHour = BradazoApp.getPreferences().getInt("night_mode_end_hour", 7);
        int endMinute = BradazoApp.getPreferences().getInt("night_mode_end_minute", 0);

        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(new Date());

        // The start and end calendars keep today's date and replace only the clock time, with
        // seconds and milliseconds zeroed.
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(new Date());
        startTime.set(Calendar.HOUR_OF_DAY, startHour);
        startTime.set(Calendar.MINUTE, startMinute);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);


        Calendar endTime = Calendar.getInstance();
        endTime.setTime(new Date());
        endTime.set(Calendar.HOUR_OF_DAY, endHour);
        endTime.set(Calendar.MINUTE, endMinute);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);


        // When end is earlier than start, the window crosses midnight: with 21:00 to 07:00, both
        // 23:30 (after start) and 05:00 (before end) count. Otherwise the time must fall from
        // start inclusive to end exclusive, so with 13:00 to 15:00, 15:00 itself is not night.
        if(endTime.before(startTime)) {
            isNightTime = (currentTime.equals(startTime) || currentTime.after(startTime) || currentTime.before(endTime));
        } else {
            isNightTime = (currentTime.equals(startTime) || (currentTime.after(startTime) && currentTime.before(endTime)));
        }

        return isNightTime;
    }
}
