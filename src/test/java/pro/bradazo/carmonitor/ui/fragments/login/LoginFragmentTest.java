/*
 * Drives the start screen's login through Robolectric against the Backend test helper. Each test
 * first creates an account, then opens the login screen with loginScreen and submits credentials
 * through logIn or the Google button. It then waits for Config to hold a token and checks the
 * stored user id and, where asserted, the fragment shown next. The cases are an email with a wrong
 * and then the right password, a phone number typed differently from how it was registered, and a
 * Google account.
 */
package pro.bradazo.carmonitor.ui.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.Config;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.RestClient;
import pro.bradazo.carmonitor.api.entity.Response;
import pro.bradazo.carmonitor.api.results.RegisterResult;
import pro.bradazo.carmonitor.ui.activities.StartActivity;
import pro.bradazo.carmonitor.ui.activities.social.GoogleSignIn;
import pro.bradazo.carmonitor.ui.fragments.ProfileAddFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneSignsIn() {
        Backend.signUp("lev@mail.example", "Lev");
        Config config = BradazoApp.getConfig();
        int uid = config.loadUserID();
        // Overwrites the stored token so that the hasToken checks below reflect only what the
        // login screen saves; the uid read above is kept for the comparison after a successful
        // login.
        config.saveToken("");

        StartActivity activity = loginScreen();
        // The address has a capital letter and a trailing space. The saved-email check below
        // expects it lowercased and trimmed, so the login has to normalize what is typed.
        logIn(activity, "Lev@mail.example ", "secret2");
        // A refused login surfaces as a toast, so the wait ends on the first toast rather than on
        // a token.
        Backend.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.loginIncorrectPassOrEmail), ShadowToast.getTextOfLatestToast());
        assertFalse(config.hasToken());

        logIn(activity, "Lev@mail.example ", "secret1");
        // A retry on the same screen must reach the same account: the user id has to match the one
        // read right after signup.
        Backend.await(config::hasToken);
        assertEquals(uid, config.loadUserID());
        assertEquals("lev@mail.example", config.loadUserEmail());
        // on to the user's vehicles: with none yet, the screen to add one
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.startFragmentContainer)
                instanceof ProfileAddFragment);
    }

    @Test
    public void aPhoneRegisteredInItsMaskedFormSignsInByItsDigits() {
        // the phone registration screen sends the number as its mask shows it
        int uid = Integer.parseInt(Backend.<Response<RegisterResult>>result(callback -> RestClient.getInstance()
                .registerByPhone("+7(916)123-45-67", "secret1", callback)).getTypedAnswer().getUid());

        StartActivity activity = loginScreen();
        // The number is typed as the plus and bare digits, while registration sent the masked form
        // with brackets and dashes; both must resolve to the same uid.
        logIn(activity, "+79161234567", "secret1");
        Backend.await(BradazoApp.getConfig()::hasToken);
        assertEquals(uid, BradazoApp.getConfig().loadUserID());
    }

    @Test
    public void anAccountSignedUpWithGoogleSignsInWithGoogleOnAFreshInstall() {
        // signed up with Google as the registration screen does it: no password, source and code
        int uid = Integer.parseInt(Backend.<Response<RegisterResult>>result(callback -> RestClient.getInstance()
                .register("gus@mail.example", "Gus", null, "", null, GoogleSignIn.GOOGLE_PLUS, "code-1", callback))
                .getTypedAnswer().getUid());

        // "Sign in with Google": the app's sign-in screen asks Google, which answers with the account
        StartActivity activity = loginScreen();
        activity.findViewById(R.id.googleLogin).performClick();
        // The click starts GoogleSignIn for a result; its intent is kept so the result can be
        // routed back to this activity later.
        Intent signInScreen = shadowOf(activity).getNextStartedActivityForResult().intent;
        GoogleSignIn signIn = Robolectric.buildActivity(GoogleSignIn.class, signInScreen).setup().get();
        // Running the main looper lets GoogleSignIn launch its own sign-in request, whose intent
        // is answered next.
        ShadowLooper.idleMainLooper();
        // The reply carries the account under EXTRA_SIGN_IN_ACCOUNT, which GoogleSignInApi turns
        // into a successful result (status 0). Its server auth code, code-2, differs from the
        // code-1 sent at signup.
        shadowOf(signIn).receiveResult(shadowOf(signIn).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignInApi.EXTRA_SIGN_IN_ACCOUNT,
                        new GoogleSignInAccount("gus@mail.example", "Gus", null, "code-2")));
        // Hands the code and intent that GoogleSignIn finished with back to the start screen, as
        // the answer to the request it started.
        shadowOf(activity).receiveResult(signInScreen, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        Config config = BradazoApp.getConfig();
        Backend.await(config::hasToken);
        assertEquals(uid, config.loadUserID());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.startFragmentContainer)
                instanceof ProfileAddFragment);
    }

    /** The start screen opens on registration; its login button leads to the login screen. */
    private static StartActivity loginScreen() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Runs a second's worth of the main looper's tasks, delayed ones included, so the startup
        // work is done before the button is pressed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The same button id serves as the link to the login screen here and as the submit button
        // in logIn.
        activity.findViewById(R.id.startLoginSubmit).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Fills both fields and presses submit. The outcome arrives later, so callers wait on a toast
     * or a token.
     */
    private static void logIn(StartActivity activity, String email, String password) {
        ((TextInputLayout) activity.findViewById(R.id.startLoginPhoneOrEmailInputLayout)).getEditText().setText(email);
        ((TextInputLayout) activity.findViewById(R.id.startLoginPasswordInputLayout)).getEditText().setText(password);
        activity.findViewById(R.id.startLoginSubmit).performClick();
    }
}
