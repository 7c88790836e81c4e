/*
 * Email variant of the registration form, with an added Google sign-in path. Typed input is first
 * confirmed in RecheckEmailDialogFragment, which reports the answer by calling onActivityResult on
 * this fragment directly. The GoogleSignIn activity returns its result through the same method.
 * Both paths end in EmailRegistrationPresenter.register: the typed path passes name and password,
 * and the Google path passes display name, image URL, source and token. Request codes keep the two
 * results apart, and any other code is passed to the parent.
 */
package pro.bradazo.carmonitor.ui.fragments.registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.InputType;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.ui.activities.social.GoogleSignIn;

public class EmailRegistrationFragment extends RegistrationFragment {

    private static final String TAG = EmailRegistrationFragment.class.getSimpleName();

    /**
     * Request code the recheck dialog passes when it calls its target's onActivityResult; it
     * differs from REQUEST_GOOGLE_AUTH so each result reaches its own branch.
     */
    private static final int RECHECK_EMAIL_REQUEST_CODE = 1001;

    /**
     * Request code for the GoogleSignIn activity started from the Google button; its result comes
     * back through onActivityResult.
     */
    private static final int REQUEST_GOOGLE_AUTH = 1000;

    private SignInButton googleRegistrationButton;

    @Override
    protected int getPhoneOrEmailHintStringId() {
        return R.string.loginYourEmail;
    }

    @Override
    protected int getPhoneOrEmailInputType() {
        return InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }

    /**
     * Replaces the default text of the Google sign-in button with the registration label.
     */
    private void setTextToGoogleButton() {
        if (googleRegistrationButton != null) {
            // Stops at the first TextView child, so later children keep their text; a null button
            // or one with no TextView child is left unchanged.
            for (int i = 0; i < googleRegistrationButton.getChildCount(); i++) {
                View v = googleRegistrationButton.getChildAt(i);
                if (v instanceof TextView) {
                    TextView tv = (TextView)v;
                    tv.setText(R.string.loginGoogleRegister);
                    return;
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button comes from the layout inflated in RegistrationFragment.onCreateView; its
        // label is replaced before the click listener is attached.
        googleRegistrationButton = (SignInButton) view.findViewById(R.id.googleRegister);
        setTextToGoogleButton();
        googleRegistrationButton.setOnClickListener(view1 -> {
            Log.e(Constants.TAG, TAG + " - GoogleSignIn button pressed...");
            Intent intent = new Intent(getActivity(), GoogleSignIn.class);
            // The activity's result returns to onActivityResult with REQUEST_GOOGLE_AUTH.
            startActivityForResult(intent, REQUEST_GOOGLE_AUTH);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The recheck dialog calls this method itself with RECHECK_EMAIL_REQUEST_CODE, so both of
        // this fragment's request codes are handled here before falling back to the parent.
        if (requestCode == RECHECK_EMAIL_REQUEST_CODE) {
            // If positive clicked, we must send http request to register new user
            if (resultCode == RecheckEmailDialogFragment.RESULT_POSITIVE) {

                // These extras are put into the Intent by RecheckEmailDialogFragment.onClick for
                // the positive button only.
                String email = data.getStringExtra(RecheckEmailDialogFragment.EMAIL_KEY);
                String userName = data.getStringExtra(RecheckEmailDialogFragment.NAME_KEY);
                String password = data.getStringExtra(RecheckEmailDialogFragment.PASSWORD_KEY);

                ((EmailRegistrationPresenter)presenter).register(email, userName, userName,
                        null, password, null, null);
            }
            // If negative clicked, we must just focus at wrong email field
            else if (resultCode == RecheckEmailDialogFragment.RESULT_NEGATIVE) {
                // The negative answer arrives with null data, so nothing is read from it here;
                // focus returns to the field so the address can be corrected.
                emailOrPhoneInputLayout.getEditText().requestFocus();
            }
        } else if (requestCode == REQUEST_GOOGLE_AUTH) {
            // A signed-in result carries the profile extras read by socialRegister. Any other code
            // is ignored.
            if (resultCode == GoogleSignIn.RESULT_SIGN_IN_OK) {
                socialRegister(data);
            } else if (resultCode == GoogleSignIn.RESULT_SIGN_IN_CANCELED) {
                Toast.makeText(getActivity(), R.string.errorSignInCanceled, Toast.LENGTH_SHORT).show();
            } else if (resultCode == GoogleSignIn.RESULT_NO_INTERNET) {
                Toast.makeText(getActivity(), R.string.errorCheckYourInternetConnectivity, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the profile extras returned by the GoogleSignIn activity and registers with them;
     * login and password go as null, and image URL, source and token fill the slots the typed path
     * leaves null.
     */
    private void socialRegister(Intent intent) {
        String email = intent.getStringExtra("email");
        String displayName = intent.getStringExtra("display_name");
        String imageUrl = intent.getStringExtra("image_url");
        String source = intent.getStringExtra("source");
        String authToken = intent.getStringExtra("auth_token");
        ((EmailRegistrationPresenter)presenter).register(email, displayName, null,
                imageUrl, null, source, authToken);

    }

    @Override
    protected RegistrationPresenter createRegistrationPresenter(Context context) {
        // The presenter returned here is cast to EmailRegistrationPresenter in onActivityResult
        // and socialRegister, so the type must match.
        return new EmailRegistrationPresenter(this, context);
    }

    @Override
    protected void onFieldSuccessfullyEntered(String userName, String email,
                                              String password) {
        // Registration is held until the user confirms the address: the dialog keeps the three
        // values in its arguments and hands them back through onActivityResult.
        RecheckEmailDialogFragment recheckDialog =
                RecheckEmailDialogFragment.factory(email, password, userName);
        // The dialog's onClick calls back the target fragment, so the target must be set before
        // the dialog is shown.
        recheckDialog.setTargetFragment(this, RECHECK_EMAIL_REQUEST_CODE);
        recheckDialog.show(getActivity().getSupportFragmentManager(), "recheckEmailDialog");
    }

    @Override
    protected String getEmailOrPhoneFieldError(String emailOrPhone) {
        // Matches the platform email pattern against the value the base class built from the
        // field's prefix and text; null means the field is valid.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailOrPhone).matches()) {
            return getResources().getString(R.string.loginErrorWrongEmailPattern);
        }
        return null;
    }

    /**
     * Confirmation dialog that shows the typed email and reports Yes or No to its target fragment
     * with RECHECK_EMAIL_REQUEST_CODE.
     */
    public static class RecheckEmailDialogFragment extends DialogFragment
            implements DialogInterface.OnClickListener {

        /**
         * Result codes passed to the target's onActivityResult.
         */
        public static final int RESULT_POSITIVE = 1;
        public static final int RESULT_NEGATIVE = 0;

        public static final String EMAIL_KEY = "EMAIL";
        public static final String NAME_KEY = "NAME";
        public static final String PASSWORD_KEY = "PASSWORD";

        private String email;
        private String name;
        private String password;

        /**
         * Values travel in the arguments Bundle so they are available again when the framework
         * recreates the dialog.
         */
        public static RecheckEmailDialogFragment factory(String email, String password, String name) {
            RecheckEmailDialogFragment fragment = new RecheckEmailDialogFragment();
            Bundle args = new Bundle();
            args.putString(EMAIL_KEY, email);
            args.putString(PASSWORD_KEY, password);
            args.putString(NAME_KEY, name);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Expects the arguments set by factory; the three values are read back under the same
            // keys.
            email = getArguments().getString(EMAIL_KEY);
            password = getArguments().getString(PASSWORD_KEY);
            name = getArguments().getString(NAME_KEY);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The resource string is a format pattern: String.format places the email into it, and
            // Html.fromHtml renders the result.
            String shtml = getResources().getString(R.string.loginCheckEmailTyped);

            TextView textview = new TextView(new ContextThemeWrapper(getActivity(), R.style.BradazoTheme));
            textview.setText(Html.fromHtml(String.format(shtml, email)));
            // The multi-line flag together with setSingleLine(false) lets a long message wrap.
            textview.setInputType(textview.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            textview.setSingleLine(false);
            textview.setPadding(10,10,10,10);
            // Both buttons route to this fragment's onClick.
            builder.setView(textview)
                    .setPositiveButton(R.string.labelYes, this)
                    .setNegativeButton(R.string.labelNo, this);

            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The dialog is dismissed before the result is reported; getTargetFragment relies on
            // setTargetFragment from onFieldSuccessfullyEntered.
            dismiss();
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                getTargetFragment().onActivityResult(RECHECK_EMAIL_REQUEST_CODE, RESULT_NEGATIVE, null);
            } else if (which == DialogInterface.BUTTON_POSITIVE) {
                // The positive answer hands back all three values, so the target registers without
                // reading its input fields again.
                Intent data = new Intent();
                data.putExtra(EMAIL_KEY, email);
                data.putExtra(NAME_KEY, name);
                data.putExtra(PASSWORD_KEY, password);
                getTargetFragment().onActivityResult(RECHECK_EMAIL_REQUEST_CODE, RESULT_POSITIVE, data);
            }
        }
    }

}
