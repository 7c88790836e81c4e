package pro.bradazo.carmonitor.ui.fragments.login;

import android.support.design.widget.TextInputLayout;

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
import pro.bradazo.carmonitor.ui.activities.StartActivity;
import pro.bradazo.carmonitor.ui.fragments.ProfileAddFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneSignsIn() {
        Backend.signUp("lev@mail.example", "Lev");
        Config config = BradazoApp.getConfig();
        int uid = config.loadUserID();
        config.saveToken("");

        // the start screen opens on registration; its login button leads to the login screen
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.startLoginSubmit).performClick();
        ShadowLooper.idleMainLooper();

        logIn(activity, "Lev@mail.example ", "secret2");
        Backend.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.loginIncorrectPassOrEmail), ShadowToast.getTextOfLatestToast());
        assertFalse(config.hasToken());

        logIn(activity, "Lev@mail.example ", "secret1");
        Backend.await(config::hasToken);
        assertEquals(uid, config.loadUserID());
        assertEquals("lev@mail.example", config.loadUserEmail());
        // on to the user's vehicles: with none yet, the screen to add one
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.startFragmentContainer)
                instanceof ProfileAddFragment);
    }

    private static void logIn(StartActivity activity, String email, String password) {
        ((TextInputLayout) activity.findViewById(R.id.startLoginPhoneOrEmailInputLayout)).getEditText().setText(email);
        ((TextInputLayout) activity.findViewById(R.id.startLoginPasswordInputLayout)).getEditText().setText(password);
        activity.findViewById(R.id.startLoginSubmit).performClick();
    }
}
