/*
 * Adds phone-number login to LoginPresenter. It calls the client's phone endpoint and, on success,
 * stores the phone flag and number and sets an analytics property. The shared LoginCallback then
 * saves the token and notifies the view.
 */
package pro.bradazo.carmonitor.ui.fragments.login;

import android.content.Context;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.results.LoginResult;

class PhoneLoginPresenter extends LoginPresenter {

    PhoneLoginPresenter(LoginView loginView, Context context) {
        super(loginView, context);
    }

    /**
     * A two-argument overload rather than an override, so callers holding a LoginPresenter must
     * cast to reach it, as PhoneOrEmailLoginFragment does.
     */
    public void login(final String phone, String password) {
        interactionView.showProgress();
        interactionModel.loginByPhone(phone, password, new LoginCallback() {
            @Override
            public void success(Response<LoginResult> loginResultResponse, retrofit.client.Response response) {
                BradazoApp.getConfig().saveAuthByPhone(true); // следующий вход будет с помощью телефона
                BradazoApp.getConfig().savePhoneNumber(phone);
                BradazoApp.getInstance().getFirebaseAnalytics().setUserProperty("login_register", "login");
                super.success(loginResultResponse, response);
            }
        });
    }
}
