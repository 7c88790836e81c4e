/*
 * Presenter for login and password recovery. It shows progress and calls the REST client. On
 * success it stores the token and user id, registers for push messages and sets an analytics
 * property before notifying the view. Both callbacks call hideProgress, but only while the view is
 * still attached. Subclasses reuse LoginCallback and override success to store extra data before
 * delegating to it.
 */
package pro.bradazo.carmonitor.ui.fragments.login;

import android.content.Context;
import android.util.Patterns;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.fcm.FCMHelper;
import pro.bradazo.carmonitor.api.results.LoginResult;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.ui.fragments.base.InteractionPresenter;

import retrofit.Callback;
import retrofit.RetrofitError;

class LoginPresenter extends InteractionPresenter<LoginView> {

    LoginPresenter(LoginView interactionView, Context context) {
        super(interactionView, context);
    }

    public void login(final String email, String password, String source, String authCode) {
        interactionView.showProgress();

        // The anonymous callback saves the email before the shared success logic; for social login
        // this is the email from the sign-in result.
        interactionModel.login(email, password, source, authCode, new LoginCallback() {
            @Override
            public void success(Response<LoginResult> loginResultResponse, retrofit.client.Response response) {
                BradazoApp.getConfig().saveUserEmail(email);
                super.success(loginResultResponse, response);
            }
        });
    }

    /**
     * Shared by email, social and phone login. Storage, push registration and analytics run even
     * after the view has detached; only the view calls are skipped.
     */
    protected class LoginCallback implements Callback<Response<LoginResult>> {
        @Override
        public void success(Response<LoginResult> loginResultResponse, retrofit.client.Response response) {
            AnalyticsSender.loginSuccessful("");

            LoginResult loginResult = loginResultResponse.getTypedAnswer();

            // The token saved here is what LoginFragment.onCreateView checks to skip the login
            // form on a later start.
            BradazoApp.getConfig().saveToken(loginResult.getToken());
            BradazoApp.getConfig().saveUserID(loginResult.getUid());

            FCMHelper.getInstance().register();

            app.getFirebaseAnalytics().setUserProperty("user_type", "retained");

            if (interactionView != null) {
                interactionView.hideProgress();
                interactionView.onLoginSuccess();
            }
        }

        @Override
        public void failure(RetrofitError error) {
            AnalyticsSender.loginFailed("");

            if (interactionView != null) {
                interactionView.hideProgress();
                interactionView.onLoginFail(getResponseByError(error));
            }
        }
    }

    void recovery (String emailOrPhone) {
        // Only an email or a string starting with "+" is sent. For example, "12345" skips the
        // request and reports failure with a null response, without showing progress.
        if (Patterns.EMAIL_ADDRESS.matcher(emailOrPhone).matches()
                ||
                emailOrPhone.startsWith("+")) {

            interactionView.showProgress();
            interactionModel.recoveryPassword(emailOrPhone, new Callback<Response<?>>(){
                @Override
                public void success(Response<?> response, retrofit.client.Response response2) {
                    if (interactionView != null) {
                        interactionView.hideProgress();
                        interactionView.onRecoverySuccess();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (interactionView != null) {
                        interactionView.hideProgress();
                        interactionView.onRecoveryFail(getResponseByError(error));
                    }
                }
            });
        } else {
            interactionView.onRecoveryFail(null);
        }
    }
}
