/*
 * Checks that NewUserAnalyzer, fed the wizard's steps in order (registration, a profile, casco
 * interest), reports a phone entered with the flag set to true as "nu_cas_phone_auto_from_wiz_v1".
 * Events go into a list through the method reference, and only the last one is checked.
 */
package pro.bradazo.carmonitor.helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NewUserAnalyzerTest {

    @Test
    public void aPhoneTakenFromTheSettingsInTheWizardIsReportedAsAutomatic() {
        // the app's start events run, as on a phone, so none is left for the next test's app
        ShadowLooper.idleMainLooper();
        List<String> events = new ArrayList<>();
        NewUserAnalyzer analyzer = new NewUserAnalyzer(events::add);
        analyzer.registrationStarted();
        analyzer.registrationOk();
        analyzer.profileAdded("Lada", "2015");
        analyzer.cascoInterestFromWizard();
        analyzer.cascoPhoneEnteredFromWizard(true);
        // The last event is the one raised for the phone entry.
        assertEquals("nu_cas_phone_auto_from_wiz_v1", events.get(events.size() - 1));
    }
}
