/*
 * Login screen accepting an email or a phone number in one plain-text field; it uses
 * PhoneLoginPresenter and routes each submission by the identifier's shape.
 */
package pro.bradazo.carmonitor.ui.fragments.login;

import android.content.Context;
import android.text.InputType;
import android.util.Patterns;

import pro.bradazo.carmonitor.R;

public class PhoneOrEmailLoginFragment extends LoginFragment {

    @Override
    protected int getPhoneOrEmailHintStringId() {
        return R.string.loginYourEmailOrPhone;
    }

    @Override
    protected int getPhoneOrEmailInputType() {
        return InputType.TYPE_CLASS_TEXT;
    }

    @Override
    protected PhoneLoginPresenter createPresenter(Context context) {
        return new PhoneLoginPresenter(this, context);
    }

    @Override
    protected void login(String phoneOrEmail, String password) {
        if (Patterns.EMAIL_ADDRESS.matcher(phoneOrEmail).matches()) {
            presenter.login(phoneOrEmail, password, null, null);
        } else if (phoneOrEmail.startsWith("+")) {
            ((PhoneLoginPresenter)presenter).login(phoneOrEmail, password);
        } else {
            emailOrPhoneInputLayout.getEditText().setError(getString(R.string.errorCheckFields));
        }
    }

}
