/*
 * Tests OfferActivity's pager. On page 3, the buy button runs a purchase that ends unpaid, so only
 * the cancelled mark is stored. The showSpecialistsButton ignores clicks until five seconds of
 * looper time have passed, then starts StartActivity and records offer_activity_no_thanks.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall.offer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferActivityTest {

    @Test
    public void buyingTheDiagnosticEndsUnpaidAndNoThanksOpensOnlyAfterTheCountdown() {
        SharedPreferences preferences = BradazoApp.getPreferences();
        OfferActivity activity = Robolectric.buildActivity(OfferActivity.class).setup().get();
        ViewPager pages = (ViewPager) activity.findViewById(R.id.container);
        // Jumps to page index 3 without animation; the ViewPager's fragment tag
        // android:switcher:<id>:3 is then used to find that page's fragment.
        pages.setCurrentItem(3, false);
        // Idled so the page fragment's view exists before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // the product page's "buy": Play's purchase flow ends unpaid
        activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":3")
                .getView().findViewById(R.id.buyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.getLong("payments_diagnostics_cancelled", 0) > 0);
        assertEquals(0, preferences.getLong("payments_diagnostics_succeed", 0));
        assertEquals(0, preferences.getLong("payments_diagnostics_success_message_pending", 0));

        // "no thanks" on the last page answers only after five seconds
        View noThanks = activity.findViewById(R.id.showSpecialistsButton);
        // This first click comes before the looper's clock has moved, so nothing is started.
        noThanks.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Moves the looper's clock forward five seconds, running whatever the countdown posted,
        // after which the same click is answered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        noThanks.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(preferences.getLong("offer_activity_no_thanks", 0) > 0);
    }
}
