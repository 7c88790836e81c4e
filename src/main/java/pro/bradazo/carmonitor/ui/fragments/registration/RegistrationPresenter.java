/*
 * Handles the server's reply to a registration request through the nested Retrofit callback, which
 * the concrete presenter passes to its request. On success it logs analytics, stores the returned
 * token and user id in the app config, registers with FCMHelper and sets Firebase user properties.
 * It then reports any errors that the splash screen saved in shared preferences, broadcasts a
 * local registration-completed event and updates the view last. On failure it logs the event and
 * hands the view a response built from the Retrofit error. Both paths use the inherited
 * interactionView, which may be null.
 */
package pro.bradazo.carmonitor.ui.fragments.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

import pro.bradazo.carmonitor.Config;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.Errors;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.fcm.FCMHelper;
import pro.bradazo.carmonitor.api.results.RegisterResult;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.obd.Protocol;
import pro.bradazo.carmonitor.ui.anotherpaywall.Analytics;
import pro.bradazo.carmonitor.ui.fragments.base.InteractionPresenter;

import retrofit.Callback;
import retrofit.RetrofitError;

abstract class RegistrationPresenter extends InteractionPresenter<RegistrationView> {

    RegistrationPresenter(@NonNull RegistrationView view, @NonNull Context context) {
        super(view, context);
    }

    class RegistrationCallback implements Callback<Response<RegisterResult>> {

        @Override
        public void success(Response<RegisterResult> answer, retrofit.client.Response response) {

            // Analytics events are sent before the token is read, so they are logged even if the
            // answer has no usable result.
            AnalyticsSender.registrationSuccessful("");
            Analytics analytics = Analytics.getInstance(BradazoApp.getInstance().getApplicationContext());
            analytics.logEvent(Analytics.REGISTRATION_SUCCEED_TOTAL);

            RegisterResult registerResult = answer.getTypedAnswer();
            BradazoApp.getConfig().saveToken(registerResult.getToken());
            BradazoApp.getConfig().saveUserID(registerResult.getUid());

            FCMHelper.getInstance().register();
            app.getFirebaseAnalytics().setUserProperty("login_register", "register");
            app.getFirebaseAnalytics().setUserProperty("user_type", "new");

            Config config = BradazoApp.getConfig();
            SharedPreferences preferences = BradazoApp.getPreferences();
            String phone = BradazoApp.getConfig().loadPhoneNumber();
            // Splash-screen errors are kept as one comma-separated string, for example "a,b" gives
            // the two entries "a" and "b".
            String troublesAsStr = preferences.getString("splash_screen_errors", "");
            List<String> troubles = Arrays.asList(troublesAsStr.split(","));

            // An empty stored string still splits into one empty entry, so the raw string's
            // emptiness is what chooses between the two events.
            if (!troublesAsStr.isEmpty() && (troubles.size() > 0)) {
                analytics.logEvent(Analytics.REGISTRATION_SUCCEED_WITH_ERRORS);
            } else {
                analytics.logEvent(Analytics.REGISTRATION_SUCCEED_WITHOUT_ERRORS);
            }

            // Report the errors collected on the splash screen
            if (!troublesAsStr.isEmpty() && (troubles != null) && (!troubles.isEmpty())) {
                // If no protocol is saved, the report carries an empty name and a standard flag of
                // false.
                Protocol protocol = config.loadProtocol();
                String protocolName = "";
                if (protocol != null) {
                    protocolName = protocol.getName();
                }
                Boolean protocolIsStandard = (protocol != null && protocol.isStandard());
                // The report is stamped with the current time in epoch milliseconds.
                Errors errors = new Errors(phone, System.currentTimeMillis(), troubles, protocolName, protocolIsStandard);
                RestClient.getInstance().sendErrors(errors);
            }

            Utils.emitLocalEvent(BradazoApp.getInstance(), "pro.bradazo.carmonitor.BROADCAST.REGISTRATION_COMPLETED");

            // The view may be detached by now; the token, user id and error report are already
            // handled, so only the UI update is skipped.
            if (interactionView != null) {
                interactionView.hideProgress();
                interactionView.onRegisterSuccess();
            }
        }

        @Override
        public void failure(RetrofitError error) {

            AnalyticsSender.registrationFailed("");

            if (interactionView != null) {

                interactionView.hideProgress();
                // The view's failure callback accepts null, so the converted response may be
                // absent.
                interactionView.onRegisterFail(getResponseByError(error));
            }
        }
    }
}
