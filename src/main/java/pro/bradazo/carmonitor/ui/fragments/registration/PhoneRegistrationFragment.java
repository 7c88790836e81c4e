/*
 * Phone variant of the registration form. It hides the name field and adds a checkbox that
 * switches between a fixed masked format and free entry. The number is validated against the
 * chosen format, and registration sends only phone and password. refreshMask runs once the view is
 * built and again on each checkbox change, swapping the text watcher and the field prefix
 * together.
 */
package pro.bradazo.carmonitor.ui.fragments.registration;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.InputType;
import android.view.View;

import com.vicmikhailau.maskededittext.MaskedFormatter;
import com.vicmikhailau.maskededittext.MaskedWatcher;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.ui.components.PrefixedEditText;

public class PhoneRegistrationFragment extends RegistrationFragment {

    private MaskedWatcher phoneMaskedWatcher;

    private String russianMask = "+7(9##)###-##-##";
    /**
     * The prefix is the mask up to its first '#'. For "+7(9##)###-##-##", indexOf('#') is 4,
     * giving "+7(9", and the formatter gets the remainder "##)###-##-##".
     */
    private String russianInitString = russianMask.substring(0, russianMask.indexOf('#'));
    private MaskedFormatter russianPhoneMaskedFormatter = new MaskedFormatter(russianMask.substring(russianMask.indexOf('#')));

    private AppCompatCheckBox otherFormatCheckBox;

    @Override
    protected String getUsernameFieldError(String username) {
        // The name field is hidden in onViewCreated, so its value is not validated.
        return null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        otherFormatCheckBox = (AppCompatCheckBox) view.findViewById(R.id.otherFormatCheckBox);
        otherFormatCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            refreshMask();
        });
        otherFormatCheckBox.setVisibility(View.VISIBLE);

        // The watcher must exist before refreshMask runs at the end of this method, since
        // refreshMask adds it to or removes it from the field.
        phoneMaskedWatcher = new MaskedWatcher(russianPhoneMaskedFormatter, emailOrPhoneInputLayout.getEditText());

        userNameInputLayout.setVisibility(View.GONE);
        // Show the soft keyboard explicitly when the phone field gains focus
        emailOrPhoneInputLayout.getEditText().setOnFocusChangeListener((view1, b) -> {
            if (b) {
                Utils.showSoftInputKeyboard(view1);
            }
        });

        refreshMask();
    }

    private void refreshMask() {
        String prefix;
        if (otherFormatCheckBox.isChecked()) {
            // Free format detaches the mask watcher and prefixes only "+"; otherwise the watcher
            // formats what is typed after the fixed prefix.
            emailOrPhoneInputLayout.getEditText().removeTextChangedListener(phoneMaskedWatcher);
            prefix = "+";
        } else {
            emailOrPhoneInputLayout.getEditText().addTextChangedListener(phoneMaskedWatcher);
            prefix = russianInitString;
        }
        ((PrefixedEditText)emailOrPhoneInputLayout.getEditText()).setPrefix(prefix);
        // Clearing the text stops input typed under one format from remaining under the other.
        emailOrPhoneInputLayout.getEditText().setText("");
    }

    @Override
    protected int getPhoneOrEmailHintStringId() {
        return R.string.loginYourPhone;
    }

    @Override
    protected int getPhoneOrEmailInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }

    @Override
    protected RegistrationPresenter createRegistrationPresenter(Context context) {
        return new PhoneRegistrationPresenter(this, context);
    }

    /**
     * userName is ignored here; the email parameter carries the phone string the base class built
     * from the prefix and the field text.
     */
    @Override
    protected void onFieldSuccessfullyEntered(String userName, String email,
                                              String password) {
        ((PhoneRegistrationPresenter) presenter).register(email, password);
    }

    @Override
    protected String getEmailOrPhoneFieldError(String emailOrPhone) {
        // The validator follows the checkbox state, so it matches the mask that refreshMask
        // applied.
        if (!otherFormatCheckBox.isChecked()) {
            if (!Utils.checkIsValidRussianNumber(emailOrPhone)) {
                return getString(R.string.checkPhoneFormat);
            }
        } else {
            if (!Utils.checkIsSomeNumber(emailOrPhone)) {
                return getString(R.string.checkPhoneFormat2);
            }
        }
        return null;
    }
}
