/*
 * Checks the app's entry screen in two setups. First it resolves the launcher intent from the
 * package manager, confirms that it names StartActivity, and builds that class from the intent,
 * expecting email registration on a fresh install. Then, with a system property and the ru_RU
 * default locale set, it fills the phone registration form, submits it and waits for a token. It
 * expects the stored number in masked form and ProfileAddFragment shown next, and a finally block
 * restores both settings.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.fragments.ProfileAddFragment;
import pro.bradazo.carmonitor.ui.fragments.registration.EmailRegistrationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherFromTheManifestShowsRegistrationOnAFreshInstall() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());

        // Builds the class named by the launch intent, not StartActivity directly, so the
        // manifest's launcher entry is what gets exercised.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Advances the main looper's clock by one second, running tasks posted with delays up to
        // then, before the fragment container is inspected.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.startFragmentContainer)
                instanceof EmailRegistrationFragment);

        // in Russia with the remote flag on, registration is by phone: the digits typed after the
        // mask's prefix make the number
        Locale locale = Locale.getDefault();
        // Set before the activity is built, so its setup already sees the flag and the locale.
        System.setProperty("remoteconfig.registration_by_number", "true");
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            StartActivity byPhone = Robolectric.buildActivity(StartActivity.class).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            EditText number = ((TextInputLayout) byPhone.findViewById(R.id.startRegistrationPhoneOrEmailInputLayout)).getEditText();
            // typed into, the field has the focus
            shadowOf(byPhone).setCurrentFocus(number);
            // The nine typed digits fill the mask after its fixed part: 552014863 becomes
            // +7(955)201-48-63, so the 9 right after "+7(" comes from the mask and not from the
            // input.
            number.setText("552014863");
            ((TextInputLayout) byPhone.findViewById(R.id.startRegistrationPasswordInputLayout)).getEditText().setText("secret1");
            byPhone.findViewById(R.id.startRegistrationSubmit).performClick();
            // Registration completes asynchronously, and the wait ends once the config holds a
            // token.
            Backend.await(BradazoApp.getConfig()::hasToken);
            assertEquals("+7(955)201-48-63", BradazoApp.getConfig().loadPhoneNumber());
            assertTrue(byPhone.getSupportFragmentManager().findFragmentById(R.id.startFragmentContainer)
                    instanceof ProfileAddFragment);
        } finally {
            // Restored even when an assertion fails, because system properties and the default
            // Locale are JVM-wide and would otherwise leak into later tests.
            System.clearProperty("remoteconfig.registration_by_number");
            Locale.setDefault(locale);
        }
    }
}
