package pro.bradazo.carmonitor;

import android.content.SharedPreferences;

import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.log.Log;

/**
 * Default handler for uncaught exceptions: writes the crash to the log file, reports it with the
 * last recognised activity, then hands the exception on to the handler that was installed before.
 */
public class BradazoExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Log.writeUncaughtException(throwable);
            SharedPreferences preferences = BradazoApp.getPreferences();
            AnalyticsSender.sendAppCrashed(preferences != null ? preferences.getInt("last_activity_type", -1) : -1);
        } finally {
            // The previous handler (the system's) ends the process.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
