/*
 * Callbacks a LoginPresenter reports to, adding login and recovery results to the progress pair;
 * the failure methods may receive a null Response.
 */
package pro.bradazo.carmonitor.ui.fragments.login;

import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.ui.fragments.base.InteractionView;

interface LoginView extends InteractionView {
    void onLoginSuccess ();
    void onLoginFail (Response<?> errorResponse);
    void onRecoverySuccess();
    void onRecoveryFail(Response<?> errorResponse);
}
