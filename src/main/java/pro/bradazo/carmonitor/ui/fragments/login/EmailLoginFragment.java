/*
 * Email-only login screen: it sets the email hint and input type, hides the phone format note, and
 * sends credentials through the shared presenter with no social source or token.
 */
package pro.bradazo.carmonitor.ui.fragments.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.View;

import pro.bradazo.carmonitor.R;

public class EmailLoginFragment extends LoginFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so the base class has already configured the identifier field before
        // the phone note is hidden.
        view.findViewById(R.id.phoneFormatNote).setVisibility(View.GONE);
    }

    @Override
    protected int getPhoneOrEmailHintStringId() {
        return R.string.loginYourEmail;
    }

    @Override
    protected int getPhoneOrEmailInputType() {
        return InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    /**
     * Null source and auth code make the presenter perform a plain email-and-password login.
     */
    protected void login (String email, String password) {
        presenter.login(email, password, null, null);
    }
}
