/*
 * Shows the stored list of errors and offers two routes: open the offer screen, or pay to clear
 * the errors through an in-app purchase. Clicking clear records a start timestamp and passes the
 * "clear_errors" item to the inherited purchaseItem. The billing result comes back through
 * onPurchasesUpdated, which stores success or cancel timestamps in shared preferences. On success
 * or any other error it restarts at StartActivity.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall;

import android.support.v7.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.StartActivity;
import pro.bradazo.carmonitor.ui.anotherpaywall.offer.OfferActivity;

public class ErrorsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_errors);

        ListView list = findViewById(R.id.errors_list);
        // The stored value is one comma-separated string, so "a,b" gives two rows. When the key is
        // missing, the empty default splits into a single empty entry, so the list shows one blank
        // row rather than none.
        List<String> troubles = Arrays
                .asList(preferences.getString("splash_screen_errors", "")
                        .split(","));
        ErrorsListAdapter<String> adapter = new ErrorsListAdapter<>(this, troubles);
        list.setAdapter(adapter);

        Button getHelpButton = findViewById(R.id.getHelpButton);
        getHelpButton.setOnClickListener(view -> {
            analytics.logEvent(Analytics.ERRORS_ACTIVITY_GET_HELP);
            Intent intent = new Intent(this, OfferActivity.class);
            startActivity(intent);
        });

        Button clearErrorsButton = findViewById(R.id.clearErrorsButton);
        clearErrorsButton.setOnClickListener(view -> {
            analytics.logEvent(Analytics.ERRORS_ACTIVITY_CLEAR_ERRORS);
            startPayment();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the action bar each time the window regains focus, so it stays hidden after
        // dialogs or returning from other screens.
        if (hasFocus) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d(Constants.TAG, "ErrorsActivity - onPurchasesUpdated(responseCode="
                + responseCode + ")");

        // OK completes the purchase. A user cancel only records the time and leaves this screen
        // open. Every other code is logged and sends the user on to StartActivity without
        // recording a payment.
        if(responseCode == BillingClient.BillingResponse.OK)
        {
            finishPayment();
        }
        else if (responseCode == BillingClient.BillingResponse.USER_CANCELED)
        {
            cancelPayment();
        }
        else
        {
            Log.e(Constants.TAG, "ErrorsActivity - purchase responseCode=" + responseCode);
            goToRegistration();
        }
    }

    public void startPayment() {
        Log.e(Constants.TAG, "ErrorsActivity - start");
        analytics.logEvent(Analytics.ERRORS_ACTIVITY_START_PAYMENT);
        long currentTime = System.currentTimeMillis();
        // The attempt time is saved before the billing flow opens, so it exists even if no result
        // ever arrives.
        preferences.edit()
                .putLong("payments_clear_errors_started", currentTime)
                .apply();
        purchaseItem("clear_errors");
    }

    private void cancelPayment() {
        Log.e(Constants.TAG, "ErrorsActivity - purchase USER_CANCELED");
        analytics.logEvent(Analytics.ERRORS_ACTIVITY_CANCEL_PAYMENT);
        long currentTime = System.currentTimeMillis();
        preferences.edit()
                .putLong("payments_clear_errors_cancelled",
                        currentTime)
                .apply();
    }

    private void finishPayment() {
        Log.d(Constants.TAG, "ErrorsActivity - purchase OK");
        analytics.logEvent(Analytics.ERRORS_ACTIVITY_FINISH_PAYMENT);
        long currentTime = System.currentTimeMillis();
        // Both keys get the same time value and are written before the navigation below.
        preferences.edit()
                .putLong("payments_clear_errors_succeed",
                        currentTime)
                .putLong("payments_clear_errors_success_message_pending",
                        currentTime)
                .apply();
        goToRegistration();
    }

    private void goToRegistration() {
        Intent intent = new Intent(this, StartActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every activity in the current task, so Back
        // cannot return to this screen after leaving.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
