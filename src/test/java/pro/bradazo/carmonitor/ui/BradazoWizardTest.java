/*
 * Two wizard checks. The first starts MainActivity with a token and profile but no finished
 * wizard, expects it to finish and open BradazoWizard, moves to the last page and presses the
 * no-adapter button, which must lead back to MainActivity and mark the wizard as done. The second
 * checks that sendPhone stores age and experience as strings in the "general_preferences" file,
 * then calls the order service directly.
 */
package pro.bradazo.carmonitor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.LeadvertexService;
import pro.bradazo.carmonitor.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BradazoWizardTest {

    @Test
    public void theFirstMainScreenGoesThroughTheWizardWhichEndsInTheMainScreen() {
        // The wizard flag is left unset, which is what sends the main screen to the wizard.
        BradazoApp.getConfig().saveToken("token");
        BradazoApp.getConfig().saveProfileId("7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent toWizard = shadowOf(main).getNextStartedActivity();
        assertEquals(BradazoWizard.class.getName(), toWizard.getComponent().getClassName());

        // five intro slides, then "no adapter yet"
        BradazoWizard wizard = Robolectric.buildActivity(BradazoWizard.class, toWizard).setup().get();
        assertEquals(6, wizard.viewPager.getAdapter().getCount());
        // Index 5 is the sixth and last page; the jump is made without smooth scrolling.
        wizard.viewPager.setCurrentItem(5, false);
        // Running the main looper lets the page change be handled, which stores 5 as the last seen
        // scene.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, BradazoApp.getConfig().loadLastSeenWizardScene());
        wizard.findViewById(R.id.wizardNoAdapterButton).performClick();

        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(BradazoApp.getConfig().isWasWizard());
    }

    @Test
    public void aCascoRequestKeepsAgeAndExperienceAndTheOrderServiceTakesIt() {
        BradazoWizard wizard = Robolectric.buildActivity(BradazoWizard.class).setup().get();
        wizard.sendPhone("+7(912)345-67-89", new Pair<>(34, 12));
        SharedPreferences general = wizard.getSharedPreferences("general_preferences", Context.MODE_PRIVATE);
        assertEquals("34", general.getString("age", null));
        assertEquals("12", general.getString("experience", null));

        // the order service answers with an object, which comes back as the reply's text
        String reply = LeadvertexService.getInstance().addOrder("79123456789", "Casco from wizard").toBlocking().single();
        assertTrue(reply.startsWith("{\"OK\""));
    }
}
