/*
 * Base registration form shared by the email and phone variants. onCreateView inflates the form
 * and wires the submit and login buttons. It creates the subclass's presenter unless the config
 * already holds a token, in which case it goes straight to the profile screen. The submit handler
 * reads and trims the three fields, runs the three validators, and shows every error at once; only
 * when all pass does it hide the keyboard and call onFieldSuccessfullyEntered. Subclasses supply
 * the presenter, the email-or-phone validator and the action taken on valid input.
 */
package pro.bradazo.carmonitor.ui.fragments.registration;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.ui.components.PrefixedEditText;
import pro.bradazo.carmonitor.ui.fragments.ProfileAddFragment;
import pro.bradazo.carmonitor.ui.fragments.base.InteractionFragment;
import pro.bradazo.carmonitor.ui.fragments.login.LoginFragment;
import pro.bradazo.carmonitor.ui.fragments.login.PhoneOrEmailLoginFragment;

public abstract class RegistrationFragment extends InteractionFragment implements RegistrationView {

    private static final String TAG = RegistrationFragment.class.getSimpleName();

    /**
     * Set in onCreateView only when no token is stored; otherwise it stays null.
     */
    protected RegistrationPresenter presenter;

    protected TextInputLayout userNameInputLayout;
    protected TextInputLayout emailOrPhoneInputLayout;
    protected TextInputLayout passwordInputLayout;

    private View.OnClickListener registerButtonClick = view -> {
        String userName = userNameInputLayout.getEditText().getText().toString().trim();
        PrefixedEditText prefixedEditText = ((PrefixedEditText)emailOrPhoneInputLayout.getEditText());
        // The prefix is joined in front of the text before trimming, so validators see the whole
        // value; for example, prefix "+" and text "123" give "+123".
        String email = (prefixedEditText.getPrefix() + prefixedEditText.getText().toString()).trim();
        String password = passwordInputLayout.getEditText().getText().toString().trim();

        String userNameError = getUsernameFieldError(userName);
        String emailError = getEmailOrPhoneFieldError(email);
        String passwordError = getPasswordFieldError(password);

        // All three layouts are updated on every attempt, and null values clear the messages left
        // from a previous attempt.
        showRegistrationErrorMessages(userNameError, emailError, passwordError);
        if (emailError == null && userNameError == null && passwordError == null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            // Subclasses receive the trimmed values; the email argument holds the email or phone
            // string.
            onFieldSuccessfullyEntered(userName, email, password);
        }

    };

    private View.OnClickListener loginButtonClick = view -> {
        AnalyticsSender.loginStarted();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        LoginFragment f = new PhoneOrEmailLoginFragment();
        ft.replace(R.id.startFragmentContainer, f);
        ft.addToBackStack(null);
        ft.commit();
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields such as presenter keep
        // their values.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected int getPhoneOrEmailInputLayoutId() {
        return R.id.startRegistrationPhoneOrEmailInputLayout;
    }

    protected String getUsernameFieldError(String username) {
        return TextUtils.isEmpty(username) ?
                getResources().getString(R.string.loginErrorNoName) : null;
    }

    private String getPasswordFieldError(String password) {
        // Length is checked after trimming: "abc12" (5 characters) gets the error, while "abc123"
        // passes.
        return password.length() < 6 ?
                getResources().getString(R.string.loginErrorTooShortPassword) : null;
    }

    protected abstract void onFieldSuccessfullyEntered(String userName, String email, String password);

    protected abstract String getEmailOrPhoneFieldError(String emailOrPhone);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.BradazoTheme_Login);
        // Inflating through a cloned inflater applies the login theme to this form's views only.
        inflater = inflater.cloneInContext(contextThemeWrapper);
        View root = inflater.inflate(R.layout.start_register, container, false);

        userNameInputLayout = (TextInputLayout) root.findViewById(R.id.startRegistrationUserNameInputLayout);
        emailOrPhoneInputLayout = (TextInputLayout) root.findViewById(getPhoneOrEmailInputLayoutId());

        passwordInputLayout = (TextInputLayout) root.findViewById(R.id.startRegistrationPasswordInputLayout);
        TextView privacyPolicy = (TextView)root.findViewById(R.id.startRegistrationPrivacyPolicy);
        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        root.findViewById(R.id.startRegistrationSubmit).setOnClickListener(registerButtonClick);
        root.findViewById(R.id.startLoginSubmit).setOnClickListener(loginButtonClick);


        // With a stored token, no presenter is created and the user goes straight to the profile
        // screen; onDestroyView checks for the resulting null presenter.
        if (!BradazoApp.getConfig().hasToken()) {
            presenter = createRegistrationPresenter(getContext());
        } else {
            onRegisterSuccess();
        }

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Resize mode keeps the form visible above the soft keyboard; onDestroy sets the window's
        // mode again when the fragment goes away.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // presenter is null here when the token path in onCreateView skipped creating one.
            presenter.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    private void showRegistrationErrorMessages(String userNameError,
                                               String emailError,
                                               String passwordError) {
        userNameInputLayout.setError(userNameError);
        emailOrPhoneInputLayout.setError(emailError);
        passwordInputLayout.setError(passwordError);
    }

    @Override
    public void onRegisterSuccess() {
        android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Replace whatever is in the fragment_container view with this fragment
        ft.replace(R.id.startFragmentContainer, new ProfileAddFragment());
        // commitAllowingStateLoss lets the replacement go through even after the activity's state
        // has been saved, where commit would throw.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onRegisterFail(Response<?> error) {
        // The message id is resolved first. Codes 2, 4 and 5 show it inline on the email or phone
        // field; any other error, including a null one, falls through to a toast unless the id is
        // -1.
        int errorTextId = getActionFailErrorTextId(error);

        if (error != null && error.getError() != null) {
            switch (error.getError().getCode()) {
                case 2:
                case 4:
                case 5:
                    showRegistrationErrorMessages(null, getString(errorTextId), null);
                    return;
            }
        }

        if (errorTextId != -1) {
            Toast.makeText(getActivity(), errorTextId, Toast.LENGTH_SHORT).show();
        }
    }

    // Lets subclasses supply their own presenter
    protected abstract RegistrationPresenter createRegistrationPresenter(Context context);

}
