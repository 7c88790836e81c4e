/*
 * Wraps FirebaseAnalytics in a lazily created, shared instance, and holds the event-name constants
 * that the paywall screens log. logEvent rebuilds each name from a fixed version tag, the
 * registration path currently stored in preferences, and the event constant. Every event is sent
 * with an empty parameter Bundle.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.helpers.log.Log;

public class Analytics {

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created on the first getInstance call and reused afterwards. Only that first call's context
     * is used to obtain FirebaseAnalytics.
     */
    private static Analytics instance = null;
    /**
     * Static, yet assigned in the constructor, so every construction reassigns it from
     * BradazoApp.getPreferences().
     */
    private static SharedPreferences preferences;

    public static Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context);
        }
        return instance;
    }

    /**
     * Public, so a direct new bypasses the cached instance while still overwriting the static
     * preferences.
     */
    public Analytics(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        preferences = BradazoApp.getPreferences();
    }

    public void logEvent(String event) {
        // Empty, so events carry only their name and no parameters.
        Bundle bundle = new Bundle();
        // Logged name: "v<versionCode>_[<registration path>_]<event>"
        String versionCode = String.valueOf(276) + "_";
        // Read on every call, so a new path takes effect with the next event. Path "na" with
        // "aact_no_adapter" gives "v276_na_aact_no_adapter", and an empty path gives
        // "v276_aact_no_adapter".
        String pathToRegistration = preferences.getString("path_to_registration", "");
        if (!pathToRegistration.isEmpty()) {
            pathToRegistration = pathToRegistration + "_";
        }
        event = "v" + versionCode + pathToRegistration + event;
        Log.d(Constants.TAG, getClass().getSimpleName() + ":logEvent(event=" + event + ")");
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Screen prefixes with suffixes appended when the class initializes. For example,
     * WELCOME_ACTIVITY_GET_HELP is "wact_get_help" and CHECK_ENGINE_ACTIVITY_NO_THANKS is
     * "ceact_no_thanks".
     */
    public static String WELCOME_ACTIVITY = "wact";
    public static String WELCOME_ACTIVITY_GET_HELP = WELCOME_ACTIVITY + "_get_help";
    public static String WELCOME_ACTIVITY_NO_THANKS = WELCOME_ACTIVITY + "_no_thanks";

    public static String ADAPTER_ACTIVITY = "aact";
    public static String ADAPTER_ACTIVITY_NO_ADAPTER = ADAPTER_ACTIVITY + "_no_adapter";
    public static String ADAPTER_ACTIVITY_HAS_ADAPTER = ADAPTER_ACTIVITY + "_has_adapter";

    public static String CHECK_ENGINE_ACTIVITY = "ceact";
    public static String CHECK_ENGINE_ACTIVITY_CLEAR_ERRORS = CHECK_ENGINE_ACTIVITY + "_clear_errors";
    public static String CHECK_ENGINE_ACTIVITY_NO_THANKS = CHECK_ENGINE_ACTIVITY + "_no_thanks";

    /**
     * From here on the names are written out in full rather than built from a prefix constant, so
     * renaming a prefix does not change them.
     */
    public static String REGISTRATION_ACTIVITY_SEND_NUMBER = "ract_send_number";

    public static String OFFER_ACTIVITY_PAGE = "oact_page";
    public static String OFFER_ACTIVITY_START_PAYMENT = "oact_start_payment";
    public static String OFFER_ACTIVITY_NO_THANKS = "oact_no_thanks";
    public static String OFFER_ACTIVITY_FINISH_PAYMENT = "oact_finish_payment";
    public static String OFFER_ACTIVITY_CANCEL_PAYMENT = "oact_cancel_payment";

    public static String SPLASH_SCREEN_BLUETOOTH_NOT_ENABLED = "sscr_bl_not_enabled";
    public static String SPLASH_SCREEN_DEVICE_SELECTED = "sscr_dev_sel";
    public static String SPLASH_SCREEN_CONNECTED_TO_DEVICE = "sscr_conn_to_device";
    public static String SPLASH_SCREEN_NOT_CONNECTED_TO_DEVICE = "sscr_nconn_to_device";
    public static String SPLASH_SCREEN_CONNECTED_TO_ECU = "sscr_conn_to_ecu";
    public static String SPLASH_SCREEN_NOT_CONNECTED_TO_ECU = "sscr_nconn_to_ecu";
    public static String SPLASH_SCREEN_HAVE_ERRORS = "sscr_have_errors";
    public static String SPLASH_SCREEN_NO_ERRORS = "sscr_no_errors";
    public static String SPLASH_SCREEN_BANNER_IS_SHOWN = "sscr_banner_is_shown";
    public static String SPLASH_SCREEN_BANNER_GET_HELP = "sscr_banner_get_help";
    public static String SPLASH_SCREEN_BANNER_CLEAR_ERRORS = "sscr_banner_clear_err";

    public static String ERRORS_ACTIVITY_CLEAR_ERRORS = "eact_clear_err";
    public static String ERRORS_ACTIVITY_GET_HELP = "eact_get_help";
    public static String ERRORS_ACTIVITY_START_PAYMENT = "eact_start_pay";
    public static String ERRORS_ACTIVITY_NO_THANKS = "eact_no_thanks";
    public static String ERRORS_ACTIVITY_FINISH_PAYMENT = "eact_finish_pay";
    public static String ERRORS_ACTIVITY_CANCEL_PAYMENT = "eact_cancel_pay";

    public static String REGISTRATION_SUCCEED_WITH_ERRORS = "reg_succ_with_err";
    public static String REGISTRATION_SUCCEED_WITHOUT_ERRORS = "reg_succ_without_err";
    public static String REGISTRATION_SUCCEED_TOTAL = "reg_succ_total";

    public static String ERRORS_AFTER_REGISTRATION_SENT = "err_after_reg_sent";

    public static String GET_HELP_WITHOUT_ADAPTER_AFTER_REGISTRATION = "ghwa_after_reg";

    public static String WIZARD_PAGE = "wiz_page";
    public static String WIZARD_DIAGNOSTIC_PAGE = "wiz_diag_page";

    public static String WIZARD_CLEAR_ERRORS_STARTED = "wiz_ce_start";
    public static String WIZARD_CLEAR_ERRORS_CANCELLED = "wiz_ce_cancel";
    public static String WIZARD_CLEAR_ERRORS_SUCCEED = "wiz_ce_success";

    public static String WIZARD_DIAGNOSTICS_STARTED = "wiz_diag_start";
    public static String WIZARD_DIAGNOSTICS_CANCELLED = "wiz_diag_cancel";
    public static String WIZARD_DIAGNOSTICS_SUCCEED = "wiz_diag_success";

    public static String WIZARD_TARGET_ACTION = "wiz_target_act";
    public static String WIZARD_NO_THANKS = "wiz_no_thanks";

    public static String WIZARD_NO_REQUEST_REASON = "wiz_no_req_reason";

}
