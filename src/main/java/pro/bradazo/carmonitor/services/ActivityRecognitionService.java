/*
 * Receives activity-recognition results and keeps the last detected activity type and its start
 * time in shared preferences. When the most probable activity changes, it reports the change with
 * the previous activity's duration to analytics, stores the new activity, and sends a connection
 * intent with reason AR. Results with the same activity are only logged.
 */
package pro.bradazo.carmonitor.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.location.ActivityRecognitionResult;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;

public class ActivityRecognitionService extends IntentService {

    private static final String TAG = ActivityRecognitionService.class.getSimpleName();

    public ActivityRecognitionService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without a recognition result are ignored entirely, including the
        // last_received_intent_time update.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            int currentActivity = result.getMostProbableActivity().getType();
            Log.d(Constants.TAG, TAG + " - received activity = " + Utils.detectedActivityToString(currentActivity));

            SharedPreferences preferences = BradazoApp.getPreferences();
            // If preferences are unavailable, nothing is stored or reported, even on an activity
            // change.
            if (preferences != null) {
                // The default of -1 makes the very first result always count as a change.
                int lastActivity = preferences.getInt("last_activity_type", -1);
                long currentTime = System.currentTimeMillis();
                // Defaulting the start to the current time makes the first reported duration 0 ms.
                long lastActivityStartTime = preferences.getLong("last_activity_start", currentTime);

                boolean activityWasChanged = lastActivity != currentActivity;
                if (activityWasChanged) {
                    Log.d(Constants.TAG, TAG + " - activity was changed from " + Utils.detectedActivityToString(lastActivity) + " to " + Utils.detectedActivityToString(currentActivity));
                    // The duration sent is that of the activity being left. For example, with a
                    // start stored 25 minutes ago, 1,500,000 ms is sent.
                    AnalyticsSender.sendActivityChanged(currentActivity, currentTime - lastActivityStartTime);

                    BradazoApp.getPreferences().edit()
                            .putInt("last_activity_type", currentActivity)
                            .putLong("last_activity_start", currentTime).apply();

                    Utils.sendConnectionIntentByReason(this, ConnectionManager.ConnectionReason.AR);
                } else {
                    // Integer division truncates, so 25 min 59 s logs as 25 mins.
                    long activityDurationInMiutes = (currentTime - lastActivityStartTime) / 60_000;
                    Log.d(Constants.TAG, TAG + " - activity " + Utils.detectedActivityToString(currentActivity) + " already " + activityDurationInMiutes + " mins");
                }
                // Written on every handled result, whether or not the activity changed.
                BradazoApp.getPreferences().edit()
                        .putLong("last_received_intent_time", System.currentTimeMillis())
                        .apply();
            }
        }
    }
}
