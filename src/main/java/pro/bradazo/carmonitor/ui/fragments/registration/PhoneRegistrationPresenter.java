/*
 * Presenter for phone registration. register shows progress, sends phone and password to the
 * interaction model, and on success records the phone login in the config.
 */
package pro.bradazo.carmonitor.ui.fragments.registration;

import android.content.Context;

import pro.bradazo.carmonitor.Config;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.results.RegisterResult;

class PhoneRegistrationPresenter extends RegistrationPresenter {

    PhoneRegistrationPresenter(RegistrationView interactionView, Context context) {
        super(interactionView, context);
    }

    void register(final String phone, String password) {
        interactionView.showProgress();

        interactionModel.registerByPhone(phone, password, new RegistrationCallback() {
            @Override
            public void success(Response<RegisterResult> result, retrofit.client.Response response) {
                // Marks the account as phone-authenticated and stores the number before the parent
                // callback's success runs.
                Config config = BradazoApp.getConfig();
                config.saveAuthByPhone(true);
                config.savePhoneNumber(phone);
                super.success(result, response);
            }
        });
    }

}
