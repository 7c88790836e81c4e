/*
 * Base login screen. It inflates the login layout in a login theme, validates the identifier and
 * password, and passes them to a LoginPresenter through the subclass's login hook. It also
 * launches Google sign-in and toggles a password recovery mode. If a token is already stored, no
 * presenter is created and the fragment replaces itself with the profiles list. Presenter results
 * come back through the LoginView methods, which show toasts or swap the fragment container.
 */
package pro.bradazo.carmonitor.ui.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.entity.RestError;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.ui.OnBackClickListener;
import pro.bradazo.carmonitor.ui.activities.social.GoogleSignIn;
import pro.bradazo.carmonitor.ui.fragments.ProfilesListFragment;
import pro.bradazo.carmonitor.ui.fragments.base.InteractionFragment;

public abstract class LoginFragment extends InteractionFragment implements LoginView, OnBackClickListener {

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Request code that identifies the Google sign-in result in onActivityResult.
     */
    private static final int REQUEST_GOOGLE_AUTH = 1000;
    protected TextInputLayout emailOrPhoneInputLayout;
    private TextInputLayout passwordInputLayout;
    protected LoginPresenter presenter;
    private View loginStuffView;
    private Button passwordSendButton;
    /**
     * True while the login fields are hidden and only the send-password button shows;
     * onBackClicked reads it.
     */
    private boolean isRecoveryMode;

    private View.OnClickListener loginButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phoneOrEmail = emailOrPhoneInputLayout.getEditText().getText().toString().trim().toLowerCase();
            String password = passwordInputLayout.getEditText().getText().toString();
            boolean error = false;

            // Both checks run before returning so both fields can show errors at once; a
            // 5-character password is rejected locally without any request.
            if (password.length() < 6) {
                passwordInputLayout.setError(getString(R.string.loginErrorTooShortPassword));
                error = true;
            }
            // The identifier passes if it matches the email pattern or Utils.checkIsSomeNumber
            // accepts it; a subclass's login may still reject it.
            if (!Patterns.EMAIL_ADDRESS.matcher(phoneOrEmail).matches()
                    &&
                    !Utils.checkIsSomeNumber(phoneOrEmail)) {
                emailOrPhoneInputLayout.setError(getString(R.string.errorCheckFields));
                error = true;
            }

            if (error) return;

            Utils.hideSoftInputKeyboard(getActivity());
            login(phoneOrEmail, password);
        }
    };

    protected abstract void login (String phoneOrEmail, String password);


    /**
     * Uses the same trim and lower-case as login; the presenter decides whether the format is
     * acceptable.
     */
    private View.OnClickListener passwordSendButtonClick = v -> {
        String emailOrPhone = emailOrPhoneInputLayout.getEditText().getText().toString().trim().toLowerCase();
        recovery(emailOrPhone);
    };

    private View.OnClickListener passwordRecoveryClickListener = v -> setRecoveryMode(true);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps its fields across configuration changes; views and the
        // presenter are still rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    protected @IdRes int getPhoneOrEmailInputLayoutId() {
        return R.id.startLoginPhoneOrEmailInputLayout;
    }

    protected LoginPresenter createPresenter(Context context) {
        return new LoginPresenter(this, context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The login theme applies only to views inflated through the cloned inflater, not to the
        // hosting activity.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.BradazoTheme_Login);

        View root = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.start_login, container, false);

        SignInButton googleLoginButton = (SignInButton) root.findViewById(R.id.googleLogin);
        googleLoginButton.setOnClickListener(v -> {
            Log.e(Constants.TAG, TAG + " - GoogleSignIn button pressed...");
            Intent intent = new Intent(getActivity(), GoogleSignIn.class);
            startActivityForResult(intent, REQUEST_GOOGLE_AUTH);
        });

        emailOrPhoneInputLayout    = (TextInputLayout) root.findViewById(getPhoneOrEmailInputLayoutId());
        passwordInputLayout = (TextInputLayout) root.findViewById(R.id.startLoginPasswordInputLayout);
        TextView privacyPolicy = (TextView) root.findViewById(R.id.startLoginPrivacyPolicy);

        privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        root.findViewById(R.id.startLoginSubmit).setOnClickListener(loginButtonClick);

        loginStuffView = root.findViewById(R.id.loginStuff);
        Button passwordRecoveryButton = (Button) root.findViewById(R.id.passwordRecovery);
        passwordRecoveryButton.setOnClickListener(passwordRecoveryClickListener);
        passwordSendButton = (Button) root.findViewById(R.id.passwordSend);
        passwordSendButton.setOnClickListener(passwordSendButtonClick);

        // With a stored token, no presenter is created here and the screen is replaced with the
        // profiles list while the view is still being created.
        if (!BradazoApp.getConfig().hasToken()) {
            presenter = createPresenter(getContext());
        } else {
            onLoginSuccess();
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter may be absent after the stored-token path; detaching it makes late
        // callbacks skip this fragment's views.
        if (presenter != null) {
            presenter.onDestroyView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes other than the three handled are ignored without feedback.
        if (requestCode == REQUEST_GOOGLE_AUTH) {
            if (resultCode == GoogleSignIn.RESULT_SIGN_IN_OK) {
                socialLogin(data);
            } else if (resultCode == GoogleSignIn.RESULT_SIGN_IN_CANCELED) {
                Toast.makeText(getActivity(), R.string.errorSignInCanceled, Toast.LENGTH_SHORT).show();
            } else if (resultCode == GoogleSignIn.RESULT_NO_INTERNET) {
                Toast.makeText(getActivity(), R.string.errorCheckYourInternetConnectivity, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads extras set by GoogleSignIn; a null password together with a source and auth token
     * selects social login in the presenter.
     */
    private void socialLogin(Intent intent) {
        final String email = intent.getStringExtra("email");
        final String authToken = intent.getStringExtra("auth_token");
        final String source = intent.getStringExtra("source");

        presenter.login(email, null, source, authToken);
    }

    /**
     * Switches between the login fields and the send-password button, keeping isRecoveryMode in
     * step for onBackClicked.
     */
    private void setRecoveryMode(boolean isRecoveryMode) {
        this.isRecoveryMode = isRecoveryMode;

        if (isRecoveryMode) {
            loginStuffView.setVisibility(View.GONE);

            passwordSendButton.setVisibility(View.VISIBLE);
            passwordSendButton.setOnClickListener(passwordSendButtonClick);
        } else {
            loginStuffView.setVisibility(View.VISIBLE);
            passwordSendButton.setVisibility(View.GONE);
        }
    }

    private void recovery(String emailOrPhone) {
        presenter.recovery(emailOrPhone);
    }

    @Override
    public void onLoginSuccess() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.startFragmentContainer, new ProfilesListFragment());
        // Allowing state loss lets this run from a network callback, or from onCreateView, even
        // after state has been saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onLoginFail(Response<?> errorResponse) {
        RestError.Error error = errorResponse != null ? errorResponse.getError() : null;
        int errorTextId;
        // Code 11 gets its own text because the base map lacks it; every other case, including a
        // null response, goes through getActionFailErrorTextId.
        if (error != null && error.getCode() == 11) {
            errorTextId = R.string.errorNotRegistered;
        } else {
            errorTextId = getActionFailErrorTextId(errorResponse);
        }
        Toast.makeText(getActivity(), errorTextId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onBackClicked() {
        // In recovery mode, back leaves recovery and returns false; otherwise it returns true.
        boolean consumed = false;

        if (isRecoveryMode) {
            setRecoveryMode(false);
        } else {
            consumed = true;
        }

        return consumed;
    }

    @Override
    public void onRecoverySuccess() {
        setRecoveryMode(false);
        // Focus moves to the password field once the login fields reappear.
        passwordInputLayout.getEditText().requestFocus();
    }

    @Override
    public void onRecoveryFail(Response<?> errorResponse) {
        // Shows the same toast for any failure, including the null response passed when the
        // identifier format is rejected.
        Toast.makeText(getActivity(), R.string.checkYourEmail, Toast.LENGTH_SHORT).show();
    }
}
