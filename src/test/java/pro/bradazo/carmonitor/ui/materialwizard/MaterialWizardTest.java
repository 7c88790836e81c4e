/*
 * Walks the diagnostics wizard from the welcome screen. Answering no and then yes must land on the
 * fuel page, whose help button leads on to StartActivity and marks the wizard as seen in Config.
 */
package pro.bradazo.carmonitor.ui.materialwizard;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.StartActivity;
import pro.bradazo.carmonitor.ui.anotherpaywall.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaterialWizardTest {

    @Test
    public void theFirstYesLeadsToItsDiagnosticsPageAndOnToRegistration() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.getHelpButton).performClick();
        // The wizard is built from the intent the welcome screen started, so any extras that
        // screen put on it reach the wizard.
        MaterialWizard wizard = Robolectric.buildActivity(MaterialWizard.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();

        // the light is fine, the fuel consumption has gone up
        wizard.findViewById(R.id.noButton).performClick();
        // Idling the main looper runs whatever the answer posted, so the next click meets the
        // updated page.
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.yesButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wizard.getString(R.string.wizardFuel), ((TextView) wizard.findViewById(R.id.firstStageCaption)).getText().toString());
        TextView getHelp = (TextView) wizard.findViewById(R.id.getHelpButton);
        // The label is checked against literal text, not a resource id.
        assertEquals("Уменьшить расход топлива", getHelp.getText().toString());

        getHelp.performClick();
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // The flag must already be saved by the time the next screen has been started.
        assertTrue(BradazoApp.getConfig().isWasWizard());
    }
}
