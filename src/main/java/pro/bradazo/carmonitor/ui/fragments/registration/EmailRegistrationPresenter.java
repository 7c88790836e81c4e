/*
 * Presenter for email and Google registration. register shows progress, forwards all seven fields
 * to the interaction model, and on success stores the email in the app config.
 */
package pro.bradazo.carmonitor.ui.fragments.registration;

import android.content.Context;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.results.RegisterResult;

class EmailRegistrationPresenter extends RegistrationPresenter {

    EmailRegistrationPresenter(RegistrationView registrationView, Context context) {
        super(registrationView, context);
    }

    public void register(final String email, final String fullName, String login, final String imageUrl, String password,
                         final String source, String authCode) {
        interactionView.showProgress();

        interactionModel.register(email, fullName, login, imageUrl, password, source, authCode, new RegistrationCallback() {
            @Override
            public void success(Response<RegisterResult> result, retrofit.client.Response response) {
                // The email is saved before the parent callback's success runs, so whatever that
                // callback triggers can already read it.
                BradazoApp.getConfig().saveUserEmail(email);
                super.success(result, response);
            }
        });
    }
}
