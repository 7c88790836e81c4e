/*
 * Callbacks through which a registration presenter reports success or failure; a failure's
 * response may be null.
 */
package pro.bradazo.carmonitor.ui.fragments.registration;

import android.support.annotation.Nullable;

import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.ui.fragments.base.InteractionView;

interface RegistrationView extends InteractionView {

    void onRegisterSuccess();

    void onRegisterFail(@Nullable Response<?> response);
}
