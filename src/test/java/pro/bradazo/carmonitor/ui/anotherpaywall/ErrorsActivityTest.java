/*
 * Checks the paid clear-errors flow of ErrorsActivity. Error codes stored under
 * splash_screen_errors fill the list, and a click on the clear button runs the billing flow, which
 * records only a cancellation. The test then calls onPurchasesUpdated itself with an OK response
 * and a clear_errors purchase. That records success, marks a message as pending and starts
 * StartActivity. Running TripLoaderService with the requests type afterwards sends the order and
 * clears the pending mark.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import pro.bradazo.carmonitor.Backend;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.services.TripLoaderService;
import pro.bradazo.carmonitor.ui.activities.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorsActivityTest {

    @Test
    public void clearingTheErrorsIsOrderedOnlyOncePlayAnswersPaid() throws Exception {
        Backend.signUp("max@mail.example", "Max");
        // The new profile id is saved as current before the activity is built.
        BradazoApp.getConfig().saveProfileId(Backend.addProfile("1", 2016));
        SharedPreferences preferences = BradazoApp.getPreferences();
        // Two comma-separated codes, so the list below must have two rows.
        preferences.edit().putString("splash_screen_errors", "P0133,P0300").apply();
        ErrorsActivity activity = Robolectric.buildActivity(ErrorsActivity.class).setup().get();
        assertEquals(2, ((ListView) activity.findViewById(R.id.errors_list)).getAdapter().getCount());

        // Play's purchase flow ends unpaid: the purchase is logged as cancelled, nothing is ordered
        activity.findViewById(R.id.clearErrorsButton).performClick();
        ShadowLooper.idleMainLooper();
        // Each payments_* value is a long; the test only distinguishes set (above 0) from unset
        // (the default 0).
        assertTrue(preferences.getLong("payments_clear_errors_cancelled", 0) > 0);
        assertEquals(0, preferences.getLong("payments_clear_errors_succeed", 0));
        assertEquals(0, preferences.getLong("payments_clear_errors_success_message_pending", 0));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the test answers for Play: paid
        activity.onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase("{\"productId\":\"clear_errors\"}", "")));
        assertTrue(preferences.getLong("payments_clear_errors_succeed", 0) > 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // the paid order reaches the backend with the stored requests, and is then no longer pending
        assertTrue(preferences.getLong("payments_clear_errors_success_message_pending", 0) > 0);
        // handleIntent runs the service's work directly; the pending mark clears only once the
        // backend call returns, so the test waits instead of asserting at once.
        Robolectric.buildIntentService(TripLoaderService.class, new Intent().putExtra("type", "requests")).create().handleIntent();
        Backend.await(() -> preferences.getLong("payments_clear_errors_success_message_pending", 0) == 0);
    }
}
