/*
 * Sends app telemetry to two analytics backends: Firebase events, all routed through
 * logFirebaseEvent(String, Bundle), which shortens long names, and event hits sent on the
 * application's default tracker. Most public methods are small hooks that log a tag, record a
 * named event and often forward the same moment to the shared NewUserAnalyzer, whose callback
 * reports new-user milestones to both backends. The car-connection and wifi methods share state
 * through SharedPreferences keys. sendWifiConnected stores the connect time; sendCarConnected and
 * sendWifiDisconnectedOrTripEnd compare it with the app start and trip start times;
 * sendTripFinished reads the after-start duration they leave behind. sendTryToConnect keeps
 * running counters in preferences and reports them at most once every thirty minutes.
 */
package pro.bradazo.carmonitor.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.db.TripHolder;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.models.Trip;

@SuppressWarnings({"WeakerAccess", "unused"})

public class AnalyticsSender {

    private static final String TAG = AnalyticsSender.class.getSimpleName();

    // Fetched once, when the class is initialised, and reused by every tracker and Firebase call
    // in this class.
    private static BradazoApp app = BradazoApp.getInstance();

    // The analyzer hands back only an event name, and this callback records it twice: as a
    // Firebase event, and as a tracker hit under the "new user" category with value 1.
    private static NewUserAnalyzer newUserAnalyzer = new NewUserAnalyzer(eventName -> {
        logFirebaseEvent(eventName);

        // The label carries the analyzer's event name, so each milestone appears as its own label
        // under the same category and action.
        Map<String, String> hitParams = new HitBuilders.EventBuilder()
                .setCategory("new user")
                .setAction("changed")
                .setLabel(eventName)
                .setValue(1).build();
        app.getDefaultTracker().send(hitParams);
    });

    // The duration is taken in milliseconds and sent as whole seconds, so 90500 becomes 90.
    public static void sendActivityChanged(int activityType, long duration) {
        // The hit is sent only when the duration is at most a tenth of the current epoch
        // milliseconds. A duration measured from a zero start time equals the full epoch value, so
        // it is dropped by this check.
        if (duration <= System.currentTimeMillis() / 10) {
            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Connection(276)")
                    .setAction("changed")
                    .setLabel(Utils.detectedActivityToString(activityType))
                    .setValue(duration / 1000).build());
        }
    }

    // The crash duration is measured from the app's recorded start time, not from when the given
    // activity began.
    public static void sendAppCrashed(int lastActivityType) {
        long duration = System.currentTimeMillis() - app.getAppStarted().getTime();
        if (duration <= System.currentTimeMillis() / 10) {
            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Connection(276)")
                    .setAction("crushed")
                    .setLabel(Utils.detectedActivityToString(lastActivityType))
                    .setValue(duration / 1000).build());
        }
    }

    // The elapsed time is counted from the caller's tryStartTime up to now, and it is filtered by
    // the same tenth-of-epoch check before it is sent in seconds.
    public static void sendCarNotConnected(int activityType, long tryStartTime) {
        long duration = System.currentTimeMillis() - tryStartTime;
        if (duration <= System.currentTimeMillis() / 10) {
            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Connection(276)")
                    .setAction("not connected")
                    .setLabel(Utils.detectedActivityToString(activityType))
                    .setValue(duration / 1000).build());
        }
    }

    public static void sendCarConnected() {
        long currentTime = System.currentTimeMillis();
        SharedPreferences sp = BradazoApp.getPreferences();
        // If no start time was stored, the default is the current time, so the duration becomes 0
        // and a zero-second hit is still sent.
        long startTime = sp.getLong("last_connection_start_time", currentTime);
        // A missing activity type falls back to -1, which is passed to
        // Utils.detectedActivityToString like any other value.
        int type = sp.getInt("last_activity_type", -1);

        long duration = currentTime - startTime;
        if (duration <= System.currentTimeMillis() / 10) {
            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Connection(276)")
                    .setAction("connected")
                    .setLabel(Utils.detectedActivityToString(type))
                    .setValue(duration / 1000).build());

            // The hour uses the device's default time zone and the 0–23 clock, so a connection at
            // 18:40 local time is labelled "hour of day 18".
            Date currentDate = new Date();
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(currentDate);
            int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("optimizing")
                    .setAction("trip started")
                    .setLabel("hour of day " + hourOfDay)
                    .setValue(1).build());

            // -1 marks "no stored wifi connect time", and the check below treats it the same as a
            // time from before this process started.
            long wifiConnectedTime = BradazoApp.getPreferences()
                    .getLong("wifi_connected", -1);
            long appStartTime = BradazoApp.getInstance().getAppStarted().getTime();

            //if trip started without application being killed,
            //wifiConnectedTime can be used to calculate delta,
            //otherwise wifiConnectedTime is set to appStartTime when wifi is connected now,
            //to handle situation where wifiConnectedTime is lesser than appStartTime
            if (wifiConnectedTime == -1 || wifiConnectedTime < appStartTime) {
                if (isConnectedToWifi()) {
                    wifiConnectedTime = appStartTime;
                    // The adjusted time is written back so that sendWifiDisconnectedOrTripEnd,
                    // which reads the same key, also treats wifi as connected since app start.
                    sp.edit().putLong("wifi_connected", wifiConnectedTime).apply();
                }
            }

            Log.d(TAG, "sendCarConnected()" +
                    "\ncurrentTime = " + getFormattedTime(System.currentTimeMillis()) +
                    "\nwifiConnectedTime = " + getFormattedTime(wifiConnectedTime) +
                    "\nappStartTime = " + getFormattedTime(appStartTime) + "\n"
            );

            // If wifi is still unknown or stale at this point, this block is skipped. Unlike the
            // hit above, the value here is sent in milliseconds, not seconds.
            if (wifiConnectedTime >= appStartTime) {
                app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("wifi")
                        .setAction("trip started")
                        .setLabel("wifi before trip start time")
                        .setValue(currentTime - wifiConnectedTime)
                        .build());

                Log.d(TAG, "sendCarConnected(), removing WIFI_AFTER_DURATION");
                // The stored after-start duration is cleared, so sendTripFinished reports 0 for
                // this trip unless a later disconnect during the trip writes a new value.
                sp.edit().remove("wifi_after_duration").apply();
            }
        }
    }

    public static void sendWifiConnected() {
        long currentTime = System.currentTimeMillis();
        Log.d(TAG, "sendWifiConnected(), connected at " + getFormattedTime(currentTime));
        // Overwrites any earlier value, so only the most recent connect time is kept.
        // sendWifiDisconnectedOrTripEnd removes it when wifi drops.
        BradazoApp.getPreferences().edit().putLong("wifi_connected", currentTime).apply();
    }

    // Called with tripEnd false when wifi drops and with tripEnd true from sendTripFinished. Both
    // paths can report wifi timing, but only a wifi drop clears the stored connect time.
    public static void sendWifiDisconnectedOrTripEnd(boolean tripEnd, @Nullable Trip trip) {
        Log.d(TAG, "sendWifiDisconnectedOrTripEnd(), isTripEnd = " + tripEnd + " at " + getFormattedTime(System.currentTimeMillis()));

        // On a wifi drop, the timing is reported only when a trip object exists and the state
        // singleton returns 3. A trip end always goes on to read the trip's start time.
        if ((tripEnd || (trip != null && State.getInstance(BradazoApp.getInstance()).getState() == 3))) {
            long appStartTime = BradazoApp.getInstance().getAppStarted().getTime();
            long wifiConnectedTime = BradazoApp.getPreferences()
                    .getLong("wifi_connected", -1);
            long tripStartTime = trip.getTimeStart().getTime();
            Log.d(TAG, "sendWifiDisconnectedOrTripEnd(), isTripEnd = " + tripEnd +
                    "\nappStartTime = " + getFormattedTime(appStartTime) +
                    "\nwifiConnectedTime = " + (wifiConnectedTime != -1 ? getFormattedTime(wifiConnectedTime) : 0) +
                    "\ntripStartTime = " + getFormattedTime(tripStartTime)
            );
            // Only wifi that connected after this process started and no later than the trip start
            // counts. For example, with the app started at 10:00, wifi at 10:05 and the trip at
            // 10:07, the check passes. With wifi at 10:10 it does not.
            if (wifiConnectedTime >= appStartTime && wifiConnectedTime <= tripStartTime) {
                // Elapsed milliseconds from trip start until now. It is stored for
                // sendTripFinished and also sent as its own hit.
                long afterDuration = System.currentTimeMillis() - tripStartTime;
                BradazoApp.getPreferences().edit().putLong("wifi_after_duration",
                        afterDuration).apply();

                app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("wifi")
                        .setAction("wifi disconnected")
                        .setLabel("wifi after trip start time")
                        .setValue(afterDuration).build());

                // Milliseconds that wifi was connected before the trip began. The check above
                // guarantees it is not negative.
                long beforeDuration = tripStartTime - wifiConnectedTime;

                app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("wifi")
                        .setAction("wifi disconnected")
                        .setLabel("ratio before to after")
                        .setValue(beforeDuration != 0 ? afterDuration / beforeDuration : afterDuration).build());

                Log.d(TAG, "sendWifiDisconnectedOrTripEnd(), isTripEnd = " + tripEnd +
                        "\nwifi connected before trip start" +
                        "\nwifi before duration = " + getFormattedDuration(beforeDuration) +
                        "\nwifi after duration = " + getFormattedDuration(afterDuration)
                );
            }
        }

        // The connect time is removed only on a real wifi drop. On a trip end it stays stored, so
        // the next sendCarConnected can still measure from it.
        if (!tripEnd){
            Log.d(TAG, "sendWifiDisconnectedOrTripEnd, wifi disconnected");
            BradazoApp.getPreferences().edit().remove("wifi_connected").apply();
        }
    }

    public static void sendWifiDisconnected() {
        // The current trip, if any, comes from the shared TripHolder. With no trip and tripEnd
        // false, the method only clears the stored connect time.
        sendWifiDisconnectedOrTripEnd(false, TripHolder.getInstance(BradazoApp.getInstance()).getTrip());
    }


    public static void sendTripFinished() {
        Log.d(Constants.TAG, TAG + ":sendTripFinished()");

        Trip trip = TripHolder.getInstance(BradazoApp.getInstance()).getTrip();
        if (trip != null) {
            // This call must come before the preference read below, because it is what writes
            // wifi_after_duration for this trip when the wifi conditions hold.
            sendWifiDisconnectedOrTripEnd(true, trip);

            long startTripTime = trip.getTimeStart().getTime();
            long tripDuration = System.currentTimeMillis() - startTripTime;
            // Defaults to 0 when nothing was stored, or when sendCarConnected cleared it and no
            // qualifying disconnect happened since.
            long wifiAfterStartTripDuration = BradazoApp.getPreferences().getLong("wifi_after_duration", 0);

            Log.d(TAG, "sendTripFinished()" +
                    "\ntripStartTime = " + getFormattedTime(startTripTime) +
                    "\ntripDuration = " + getFormattedDuration(tripDuration) +
                    "\nwifi at start trip duration = " + getFormattedDuration(wifiAfterStartTripDuration));

            // The value is a whole number, so the ratio is sent in percent.
            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("wifi")
                    .setAction("trip finished")
                    .setLabel("ratio after to trip duration")
                    .setValue(wifiAfterStartTripDuration * 100 / tripDuration).build());
        }

        // Runs whether or not a trip was held, so the analyzer sees every finish call.
        newUserAnalyzer.tripFinished();
    }

    // Reports wifi as connected only when the supplicant has finished associating and
    // authenticating (state COMPLETED), not merely when a network is in range or still connecting.
    private static boolean isConnectedToWifi() {
        WifiManager wifiManager = (WifiManager) BradazoApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return  wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
    }

    // Counts connection attempts in preferences and sends the totals in batches. The attempt being
    // made now is already included in totalTryCount through the + 1 below.
    public static void sendTryToConnect() {
        SharedPreferences sp = BradazoApp.getPreferences();
        long currentTime = System.currentTimeMillis();
        long lastSendTime = sp.getLong("try_to_connect_last_send_time", -1);
        int totalTryCount = sp.getInt("try_to_connect_count", 0) + 1;
        // This counter is only raised below when wifi is connected at the moment of the attempt,
        // so it never exceeds the total.
        int withConnectedWifiTryCount = sp.getInt("try_to_connect_with_connected_wifi_count", 0);

        if (isConnectedToWifi()) {
            Log.d(TAG, "sendTryToConnect() wifi connected");

            withConnectedWifiTryCount++;
        }

        Log.d(TAG, "sendTryToConnect()" +
                "\ncurrentTime = " + getFormattedTime(currentTime) +
                "\nlastSendTime = " + getFormattedTime(lastSendTime) +
                "\nconnectionCount = " + totalTryCount +
                "\nconnectionWithWifiCount = " + withConnectedWifiTryCount
        );

        // Thirty minutes is 1,800,000 ms. On the first call the stored time is -1, so the
        // difference is larger than that and a batch is sent at once.
        if (currentTime - lastSendTime >= (1000 * 60 * 30)) {

            Log.d(TAG, "sendTryToConnect()\n currentTime - lastSendTime >= 30 minutes");
            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("wifi")
                    .setAction("try to connect")
                    .setLabel("try to connect all")
                    .setValue(totalTryCount).build());

            app.getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("wifi")
                    .setAction("try to connect")
                    .setLabel("try to connect with connected wifi")
                    .setValue((long) withConnectedWifiTryCount).build());

            // After a batch is sent, both counters restart from zero. The attempt just reported is
            // not carried into the next window.
            totalTryCount = 0;
            withConnectedWifiTryCount = 0;
            sp.edit().putLong("try_to_connect_last_send_time", currentTime).apply();
        }

        // Runs on every call, so counts either grow by one or are reset after a send, and are kept
        // across process restarts.
        sp.edit().putInt("try_to_connect_count", totalTryCount).
                putInt("try_to_connect_with_connected_wifi_count", withConnectedWifiTryCount).apply();
    }

    public static void loginStarted() {
        Log.d(Constants.TAG, TAG + ":loginStarted()");
        logFirebaseEvent("login_start");
    }

    // The credentials kind is attached as a "provider" parameter so success, failure and start can
    // be told apart by sign-in method.
    public static void loginSuccessful(String credentialsKind) {
        Log.d(Constants.TAG, TAG + ":loginSuccessful()");
        Bundle params = new Bundle();
        params.putString("provider", credentialsKind);
        logFirebaseEvent("login_success", params);
    }

    public static void loginFailed(String credentialsKind) {
        Log.d(Constants.TAG, TAG + ":loginFailed()");
        Bundle params = new Bundle();
        params.putString("provider", credentialsKind);
        logFirebaseEvent("login_fail", params);
    }

    public static void registrationStarted() {
        Log.d(Constants.TAG, TAG + ":registrationStarted()");
        logFirebaseEvent("registration_start");

        // The analyzer is told of the registration start after the Firebase event, so the start is
        // recorded in both places.
        newUserAnalyzer.registrationStarted();
    }

    public static void registrationSuccessful(String credentialsKind) {
        Log.d(Constants.TAG, TAG + ":registrationSuccessful()");
        Bundle params = new Bundle();
        params.putString("provider", credentialsKind);
        logFirebaseEvent("registration_success", params);
        // Only success reaches the analyzer. Registration failures, like login events, go to
        // Firebase alone.
        newUserAnalyzer.registrationOk();
    }

    public static void registrationFailed(String credentialsKind) {
        Log.d(Constants.TAG, TAG + ":registrationFailed()");
        Bundle params = new Bundle();
        params.putString("provider", credentialsKind);
        logFirebaseEvent("registration_fail", params);
    }

    public static void cascoInterestFromAddProfile() {
        Log.d(TAG, "cascoInterestFromAddProfile()");
        newUserAnalyzer.cascoInterestFromAddProfile();
    }

    public static void cascoNotInterestFromAddProfile() {
        Log.d(TAG, "cascoNotInterestFromAddProfile()");
        newUserAnalyzer.cascoNotInterestFromAddProfile();
    }

    public static void profileAdded(String vendor, String year) {
        Log.d(Constants.TAG, TAG + ": profileAdded()");
        newUserAnalyzer.profileAdded(vendor, year);
    }

    public static void profileChosen() {
        Log.d(Constants.TAG, TAG + ":profileChosen()");
        logFirebaseEvent("profile_chose");
    }

    public static void wizardScene(int pageNumber) {
        Log.d(Constants.TAG, TAG + ":wizardScene()");
        // The page number becomes part of the event name, so page 2 is logged as "wizard_scene_2"
        // and each page counts as a separate event.
        logFirebaseEvent("wizard_scene_" + pageNumber);
    }

    public static void newWizardScene(int pageNumber) {
        Log.d(Constants.TAG, TAG + ":wizardScene()");
        // Uses the "new_wizard_scene_" prefix, so page 3 becomes "new_wizard_scene_3", kept apart
        // from the older wizard events.
        logFirebaseEvent("new_wizard_scene_" + pageNumber);
    }

    public static void newWizardOkClicked() {
        logFirebaseEvent("new_wizard_ok_clicked");
    }

    public static void newWizardCancelClicked() {
        logFirebaseEvent("new_wizard_cancel_clicked");
    }

    public static void cascoInterestFromWizard() {
        Log.d(TAG, "cascoInterestFromWizard()");
        newUserAnalyzer.cascoInterestFromWizard();
    }

    public static void cascoNotInterestFromWizard() {
        Log.d(TAG, "cascoNotInterestFromWizard()");
        newUserAnalyzer.cascoNotInterestFromWizard();
    }

    public static void cascoPhoneEnteredFromWizard(boolean isFromConfig) {
        Log.d(TAG, "cascoPhoneEnteredFromWizard() from config=" + isFromConfig);
        newUserAnalyzer.cascoPhoneEnteredFromWizard(isFromConfig);
    }

    public static void cascoPhoneCancelledFromWizard() {
        Log.d(TAG, "cascoPhoneCancelledFromWizard()");
        newUserAnalyzer.cascoPhoneCancelledFromWizard();
    }

    public static void wizardCompleted() {
        Log.d(Constants.TAG, TAG + ":wizardCompleted()");
        logFirebaseEvent("wizard_completed");

        newUserAnalyzer.wizardCompleted();
    }


    public static void mainActivityCreated() {
        Log.d(Constants.TAG, TAG + ":mainActivityCreated()");
        logFirebaseEvent("main_activity_created_v2");
    }

    public static void connectNowPressed() {
        Log.d(Constants.TAG, TAG + ":connectNowPressed()");
        newUserAnalyzer.connectNowPressed();
    }

    public static void connectedToDevice() {
        Log.d(Constants.TAG, TAG + ":connectedToDevice()");
        newUserAnalyzer.connectedToDevice();
    }

    public static void connectedToOBDDevice() {
        Log.d(Constants.TAG, TAG + ":connectedToOBDDevice()");
        newUserAnalyzer.connectedToOBDDevice();
    }

    public static void protocolsPassedWithoutDetecting(boolean dueToTimeouts) {
        Log.d(Constants.TAG, TAG + ":protocolsPassedWithoutDetecting");
        newUserAnalyzer.protocolsPassedWithoutDetecting(dueToTimeouts);
    }

    public static void connectedToECU() {
        Log.d(Constants.TAG, TAG + ":connectedToECU()");
        newUserAnalyzer.connectedToECU();
    }

    public static void protocolDetectedWithoutTimingsStandard() {
        Log.d(Constants.TAG, TAG + ":protocolDetectedWithoutTimingsStandard");
        // The analyzer is told first, then the versioned Firebase event is sent. The non-standard
        // variant below follows the same order.
        newUserAnalyzer.detectedWithoutTimingsStandard();
        logFirebaseEvent("without_timings_standard_v1");
    }

    public static void protocolDetectedWithoutTimingsNonStandard() {
        Log.d(Constants.TAG, TAG + ":protocolDetectedWithoutTimingsNonStandard");
        newUserAnalyzer.detectedWithoutTimingsNonStandard();
        logFirebaseEvent("without_timings_non_standard_v1");
    }

    public static void quitClicked() {
        Log.d(Constants.TAG, TAG + ":quitClicked()");
        newUserAnalyzer.quitClicked();
    }

    public static void quitCancelled() {
        Log.d(Constants.TAG, TAG + ":quitCancelled()");
        newUserAnalyzer.quitCancelled();
    }

    public static void quitCommitted() {
        Log.d(Constants.TAG, TAG + ":quitCommitted()");
        newUserAnalyzer.quitCommitted();
    }

    // Forwards to the analyzer only. speedNotZero further down is the method that logs a Firebase
    // event for a non-zero speed.
    public static void speedNon0() {
        newUserAnalyzer.speedNon0();
    }

    public static void troubleCodesFragmentOpened() {
        Log.d(Constants.TAG, TAG + ":troubleCodesFragmentOpened()");
        logFirebaseEvent("trouble_codes_opened_v2");
    }

    public static void troublesFound(@NonNull String dtcs) {
        Log.d(Constants.TAG, TAG + ":troublesFound()");

        // A trouble-code string identical to the last one sent is skipped, so repeated scans
        // showing the same codes produce one event. A changed string is saved first and then
        // reported.
        if (!BradazoApp.getConfig().loadLastSentTroubles().equals(dtcs)) {
            BradazoApp.getConfig().saveLastSentTroubles(dtcs);

            logFirebaseEvent("troubles_found_v3");
            newUserAnalyzer.troublesFound();
        }
    }

    public static void pendingTroublesFound(@NonNull String dtcs) {
        Log.d(TAG, "pendingTroublesFound()");

        // Pending codes use their own remembered string, so a change in pending codes is reported
        // even when the confirmed codes stay the same.
        if (!BradazoApp.getConfig().loadLastSentPendingTroubles().equals(dtcs)) {
            BradazoApp.getConfig().saveLastSentPendingTroubles(dtcs);

            logFirebaseEvent("pend_troubles_found_v1");
            newUserAnalyzer.pendingTroublesFound();
        }
    }

    public static void troublesShown() {
        Log.d(TAG, "troublesShown()");
        logFirebaseEvent("troubles_help_shown_v1");
        newUserAnalyzer.troublesShown();
    }

    public static void troublesHelpOpened() {
        Log.d(TAG, "troublesHelpOpened");
        logFirebaseEvent("troubles_help_opened_v1");
        newUserAnalyzer.troublesHelpOpened();
    }

    public static void troublesHelpSent() {
        Log.d(TAG, "troublesHelpSent");
        logFirebaseEvent("troubles_help_sent_v1");
        newUserAnalyzer.troublesHelpSent();
    }

    public static void troublesCleared() {
        Log.d(Constants.TAG, TAG + ":troublesCleared()");
        logFirebaseEvent("troubles_cleared_v3");
        // Resets the remembered confirmed-code string, so troublesFound compares later scans
        // against the cleared value rather than the codes sent before clearing.
        BradazoApp.getConfig().saveLastSentTroubles(null);

        newUserAnalyzer.troublesCleared();
    }

    public static void feedOpened() {
        Log.d(Constants.TAG, TAG + ":feedOpened()");
        logFirebaseEvent("feed_opened");
    }

    public static void profileOpened() {
        Log.d(Constants.TAG, TAG + ":profileOpened()");
        logFirebaseEvent("profile_opened");
    }


    public static void ratingsOpened() {
        Log.d(Constants.TAG, TAG + ":ratingsOpened()");
        logFirebaseEvent("ratings_opened");
    }


    public static void settingsOpened() {
        Log.d(Constants.TAG, TAG + ":settingsOpened()");
        logFirebaseEvent("settings_opened");
    }

    public static void helpOpened() {
        Log.d(Constants.TAG, TAG + ":helpOpened()");
        logFirebaseEvent("help_opened");
    }

    // The section title is appended to "help_", so "Pairing" becomes the event "help_Pairing". A
    // null or empty title sends nothing and only logs the matching placeholder.
    public static void helpSectionExpanded(String sectionTitle) {
        String title = "help_";

        if (null != sectionTitle) {
            if (!sectionTitle.equals("")) {
                // The returned name is the one actually sent, after any cut to 32 characters, so
                // the log line below shows the logged name.
                title = logFirebaseEvent(title + sectionTitle);
            } else
                title = "empty title";
        } else
            title = "null";

        Log.d(Constants.TAG, TAG + ":helpSectionExpanded() " + title);
    }
    public static void rateBannerWasShown() {
        Log.d(Constants.TAG, TAG + ":rateBannerWasShown()");
        logFirebaseEvent("rate_banner_was_shown_v2");
    }

    public static void rated(float rating) {
        Log.d(Constants.TAG, TAG + ":rated()");

        // Locale.ENGLISH fixes the decimal point regardless of device language, and the point is
        // then replaced, so a rating of 4.5 becomes the event "rating_is_4_5_v2".
        String num = String.format(Locale.ENGLISH, "%.1f", rating);
        num = num.replace(".", "_");
        logFirebaseEvent("rating_is_" + num + "_v2");
    }

    public static void ratedFromBanner() {
        Log.d(Constants.TAG, TAG + ":ratedFromBanner()");
        logFirebaseEvent("rated_from_banner_v2");
    }

    public static void notRatedFromBanner() {
        Log.d(Constants.TAG, TAG + ":notRatedFromBanner()");
        logFirebaseEvent("not_rated_from_banner_v2");
    }

    public static void reportedFromBanner() {
        Log.d(Constants.TAG, TAG + ":reportedFromBanner()");
        logFirebaseEvent("reported_from_banner_v2");
    }

    public static void createdMessageFromBanner() {
        Log.d(Constants.TAG, TAG + ":createdMessageFromBanner()");
        logFirebaseEvent("created_message_from_banner_v2");
    }

    public static void deletedMessageFromBanner() {
        Log.d(Constants.TAG, TAG + ":deletedMessageFromBanner()");
        logFirebaseEvent("deleted_message_from_banner_v2");
    }

    public static void notReportedFromBanner() {
        Log.d(Constants.TAG, TAG + ":notReportedFromBanner()");
        logFirebaseEvent("not_reported_from_banner_v2");
    }

    public static void rateBannerIgnored() {
        Log.d(Constants.TAG, TAG + ":rateBannerIgnored()");
        logFirebaseEvent("rate_banner_ignored_v2");
    }

    // Each casco banner step below logs its own versioned Firebase event and then forwards to the
    // matching analyzer method, so banner steps reach both backends.
    public static void cascoShow() {
        Log.d(Constants.TAG, TAG + ": cascoShow()");
        logFirebaseEvent("casco_show_v2");

        // The analyzer is told after the Firebase event, and only here is the banner display
        // reported to it.
        newUserAnalyzer.cascoShowBanner();
    }

    public static void cascoInterest() {
        Log.d(Constants.TAG, TAG + ": cascoInterest()");
        logFirebaseEvent("casco_interest_v2");
        newUserAnalyzer.cascoInterestFromBanner();
    }

    public static void cascoEnterPhone() {
        Log.d(Constants.TAG, TAG + ": cascoEnterPhone()");
        logFirebaseEvent("casco_enter_phone_v2");
        newUserAnalyzer.cascoPhoneEnterShowFromBanner();
    }

    public static void cascoPhoneEntered(boolean isFromConfig) {
        Log.d(Constants.TAG, TAG + ": cascoPhoneEntered()");
        logFirebaseEvent("casco_phone_entered_v2");
        // The flag is passed to the analyzer only. The Firebase event name is the same whether the
        // phone came from config or not.
        newUserAnalyzer.cascoPhoneEnteredFromBanner(isFromConfig);
    }

    public static void cascoPhoneCancelled() {
        Log.d(Constants.TAG, TAG + ": cascoPhoneCancelled()");
        logFirebaseEvent("casco_phone_cancelled_v2");
        newUserAnalyzer.cascoPhoneCancelledFromBanner();
    }

    public static void cascoPhoneCancelledDescrShow() {
        Log.d(Constants.TAG, TAG + ": cascoPhoneCancelledDescrShow()");
        logFirebaseEvent("casco_phone_cancelled_descr_v2");
        newUserAnalyzer.cascoPhoneCancelledDescrFromBannerShow();
    }

    public static void cascoPhoneCancelledSend() {
        Log.d(Constants.TAG, TAG + ": cascoPhoneCancelledSend()");
        logFirebaseEvent("casco_phone_cancelled_send");
        newUserAnalyzer.cascoPhoneCancelledDescrSent();
    }

    public static void cascoPhoneCancelDescrClosed() {
        Log.d(Constants.TAG, TAG + ": cascoPhoneCancelDescrClosed()");
        logFirebaseEvent("casco_phone_cancelled_closed");
        newUserAnalyzer.cascoPhoneCancelDescrClosed();
    }

    public static void cascoNotInterest() {
        Log.d(Constants.TAG, TAG + ": cascoNotInterest()");
        logFirebaseEvent("casco_not_interest_v2");
        newUserAnalyzer.cascoNotInterestFromBanner();
    }

    public static void cascoExplainShow() {
        Log.d(Constants.TAG, TAG + ": cascoExplainShow()");
        logFirebaseEvent("casco_explain_show_v2");
        newUserAnalyzer.cascoExplainFromBannerShow();
    }

    public static void cascoExplained() {
        Log.d(Constants.TAG, TAG + ": cascoExplained()");
        logFirebaseEvent("casco_explained_v2");
        newUserAnalyzer.cascoExplained();
    }

    public static void cascoExplainCancelled() {
        Log.d(Constants.TAG, TAG + ": cascoExplainCancelled()");
        logFirebaseEvent("casco_explain_cancelled_v2");
        newUserAnalyzer.cascoExplainCancelled();
    }

    public static void ageAndExperienceEnteredFromWizard() {
        Log.d(TAG, "ageAndExperienceEntered");
        logFirebaseEvent("casco_age_exp_ent_v1");
        newUserAnalyzer.ageAndExperienceEnteredFromWizard();
    }

    public static void ageAndExperienceSkippedFromWizard() {
        Log.d(TAG, "ageAndExperienceSkipped");
        logFirebaseEvent("casco_age_exp_skip_v1");
        newUserAnalyzer.ageAndExperienceSkippedFromWizard();
    }

    public static void writeTrip() {
        Log.d(Constants.TAG, TAG + ":writeTrip()");
        logFirebaseEvent("write_trip_v2");
    }

    public static void startMovementOk() {
        Log.d(Constants.TAG, TAG + ":startMovementOk()");
        logFirebaseEvent("start_movement_ok_v2");
    }

    public static void speedNotZero() {
        Log.d(Constants.TAG, TAG + ":speedNotZero");
        logFirebaseEvent("speed_not_zero_v2");
    }

    public static void engineIsOn() {
        Log.d(Constants.TAG, TAG + ":engineIsOn()");
        logFirebaseEvent("engine_is_on_v2");
    }

    public static void startMovementCancel() {
        Log.d(Constants.TAG, TAG + ":startMovementCancel()");
        logFirebaseEvent("start_movement_cancel_v2");
    }

    public static void firstTripStarted() {
        Log.d(Constants.TAG, TAG + ":firstTripStarted()");
        logFirebaseEvent("first_trip_start_v2");
    }

    public static void firstTripFinished() {
        Log.d(Constants.TAG, TAG + ":firstTripFinished()");
        logFirebaseEvent("first_trip_finish_v2");
    }

    public static void preferenceRate(){
        Log.d(Constants.TAG, TAG + "preferenceRate()");
        logFirebaseEvent("pref_rate_v1");
    }

    // Builds minutes:seconds from milliseconds without zero padding. For example, 125500 ms gives
    // 2 minutes and 5 seconds, written "2:5".
    private static String getFormattedDuration(long duration) {
        return (duration / (1000 * 60)) + ":" + (duration % (1000 * 60)) / 1000;
    }

    // Formats only the time of day in the default locale and time zone, so dates are lost. A -1
    // placeholder still formats as a clock time.
    private static String getFormattedTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(new Date(time));
    }

    // Sends the event with an empty parameter bundle and returns the name that was actually
    // logged.
    private static String logFirebaseEvent(String event) {
        Bundle params = new Bundle();
        return logFirebaseEvent(event, params);
    }

    // Wraps the label in a "label" parameter before sending. Note the capital B in the name, which
    // sets it apart from the two logFirebaseEvent overloads.
    private static String logFireBaseEvent(String event, String label) {
        Bundle params = new Bundle();
        params.putString("label", label);

        return logFirebaseEvent(event, params);
    }

    private static String logFirebaseEvent(String event, Bundle params) {
        // event names are cut to the maximum length accepted by Firebase
        final int MAX_LENGTH = 32;
        if (event.length() > MAX_LENGTH)
            event = event.substring(0, MAX_LENGTH);

        app.getFirebaseAnalytics().logEvent(event, params);
        // The possibly shortened name is returned, so callers such as helpSectionExpanded can log
        // exactly what was sent.
        return event;
    }
}
