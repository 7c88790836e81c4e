/*
 * Runs a five-page question wizard and the purchase flow that follows it. Question fragments call
 * saveAnswer or nextPage, which use the currentPage index and swap the shown fragment through
 * loadPage. A yes jumps straight to the final diagnostics page and stores that question's text in
 * preferences as the request reason. If the user steps past every question, the final page is
 * shown only when a stored reason exists. Billing results arrive in onPurchasesUpdated, which
 * records timestamps and analytics and, on success or error, opens the start screen in a cleared
 * task.
 */
package pro.bradazo.carmonitor.ui.materialwizard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.SplashScreenActivity;
import pro.bradazo.carmonitor.ui.activities.StartActivity;
import pro.bradazo.carmonitor.ui.anotherpaywall.Analytics;
import pro.bradazo.carmonitor.ui.anotherpaywall.BaseActivity;

public class MaterialWizard extends BaseActivity {
    /**
     * Page indexes run from 0 to 4; index PAGE_COUNT - 1 is the diagnostics page, reached either
     * by a yes or by stepping past the questions.
     */
    private static final int PAGE_COUNT = 5;

    /**
     * Index of the current question. nextPage advances it; saveAnswer reads it but leaves it
     * unchanged.
     */
    private int currentPage = 0;
    private Analytics analytics;
    private SharedPreferences preferences;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_material_wizard);
        analytics = Analytics.getInstance(this);
        preferences = BradazoApp.getPreferences();

        // Resets the stored yes-answer index to -1 on each start, so no question counts as
        // answered until saveAnswer runs.
        BradazoApp.getConfig().saveIndexOfYesAnswer(-1);

        loadPage(currentPage);
    }

    public void saveAnswer() {
        // Event names are 1-based: a yes on index 2 logs WIZARD_PAGE followed by "_3_yes".
        analytics.logEvent(Analytics.WIZARD_PAGE + "_" + (currentPage + 1) + "_yes");
        BradazoApp.getConfig().saveIndexOfYesAnswer(currentPage);

        String comment = getCommentMessage(currentPage);
        // Question marks are removed so the question text can be stored as a reason string.
        comment = comment.replace("?", "");
        preferences.edit().putString("wizard_request_reason", comment).apply();

        loadPage(PAGE_COUNT - 1);
    }

    public void nextPage() {
        currentPage++;

        // Below index 4 the next question is shown; otherwise the wizard decides whether the
        // diagnostics page is worth showing.
        if (currentPage < PAGE_COUNT - 1) {
            loadPage(currentPage);
        } else {
            // The reason is read back from preferences, so a value written earlier by saveAnswer
            // still counts here.
            String reason = preferences.getString("wizard_request_reason", "");

            // With no reason, the last screen is skipped and flagged as not shown, and the wizard
            // exits.
            if (reason.isEmpty()) {
                analytics.logEvent(Analytics.WIZARD_NO_REQUEST_REASON);
                preferences.edit().putBoolean("wizard_last_screen_not_shown", true).apply();
                finishWizard();
            } else {
                loadPage(currentPage);
            }
        }
    }

    private void loadPage(int page) {
        // Each load logs a 1-based page event before the swap; an index outside 0 to 4 only logs.
        analytics.logEvent(Analytics.WIZARD_PAGE + "_" + (page + 1));

        switch (page) {
            case 0: {
                replaceCurrentFragment(new LightFragment());
                break;
            }
            case 1: {
                replaceCurrentFragment(new FuelFragment());
                break;
            }
            case 2: {
                replaceCurrentFragment(new EngineFragment());
                break;
            }
            case 3: {
                replaceCurrentFragment(new TransmissionFragment());
                break;
            }
            case 4: {
                replaceCurrentFragment(new DiagnosticsFragment());
                break;
            }
        }
    }

    /**
     * Marks the wizard as done and opens the splash screen. NEW_TASK together with CLEAR_TASK
     * removes the existing task, including this activity, so back cannot return here.
     */
    public void performConnection() {
        BradazoApp.getConfig().saveWasWizard(true);
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Works like performConnection but opens the start screen. It is the exit after a successful
     * purchase or a billing error.
     */
    public void performRegistration() {
        BradazoApp.getConfig().saveWasWizard(true);
        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Exit used when no reason exists: stores the registration path marker, then leaves through
     * performConnection.
     */
    private void finishWizard() {
        BradazoApp.getConfig().saveWasWizard(true);
        preferences.edit().putString("path_to_registration", "rns").apply();
        performConnection();
    }

    /**
     * No back-stack entry is kept, so back leaves the activity instead of returning to an earlier
     * question.
     */
    private void replaceCurrentFragment(Fragment newFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager
                .beginTransaction()
                .disallowAddToBackStack()
                .replace(R.id.fragmentContainer, newFragment)
                .commit();
    }

    /**
     * Maps indexes 0 to 3 to question text; any other index, including the diagnostics page 4,
     * yields "", which nextPage treats as no reason.
     */
    private String getCommentMessage(int indexOfYes) {
        String message = "";

        switch (indexOfYes) {
            case 0: {
                message = getString(R.string.wizardLight);
                break;
            }
            case 1: {
                message = getString(R.string.wizardFuel);
                break;
            }
            case 2: {
                message = getString(R.string.wizardEngine);
                break;
            }
            case 3: {
                message = getString(R.string.wizardTransmission);
                break;
            }
        }

        return message;
    }

    /**
     * Records the start of a known sku with an event and a millisecond timestamp; any sku, known
     * or not, is then passed to purchaseItem.
     */
    public void startPayment(String sku) {
        Log.e(Constants.TAG, "ErrorsActivity - start");
        long currentTime = System.currentTimeMillis();

        if ("clear_errors".equals(sku)) {
            analytics.logEvent(Analytics.WIZARD_CLEAR_ERRORS_STARTED);
            preferences.edit().putLong("payments_clear_errors_started", currentTime).apply();
        } else if ("diagnostic".equals(sku)) {
            analytics.logEvent(Analytics.WIZARD_DIAGNOSTICS_STARTED);
            preferences.edit().putLong("payments_diagnostics_started", currentTime).apply();
        }

        purchaseItem(sku);
    }

    /**
     * Only a cancel keeps the user in the wizard. OK goes through finishPayment, and every other
     * code goes straight to performRegistration.
     */
    @Override public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d(Constants.TAG, "MaterialWizard - onPurchasesUpdated(responseCode=" + responseCode + ")");

        if (responseCode == BillingClient.BillingResponse.OK) {
            finishPayment(purchases);
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            cancelPayment(purchases);
        } else {
            Log.e(Constants.TAG, "MaterialWizard - purchase responseCode=" + responseCode);
            performRegistration();
        }
    }

    /**
     * Stores a cancel timestamp for each known sku; a null list records nothing.
     */
    private void cancelPayment(List<Purchase> purchases) {
        Log.e(Constants.TAG, "MaterialWizard - purchase USER_CANCELED");
        long currentTime = System.currentTimeMillis();

        if (purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                if ("diagnostic".equals(purchases.get(i).getSku())) {
                    analytics.logEvent(Analytics.WIZARD_DIAGNOSTICS_CANCELLED);
                    preferences.edit().putLong("payments_diagnostics_cancelled", currentTime).apply();
                } else if ("clear_errors".equals(purchases.get(i).getSku())) {
                    analytics.logEvent(Analytics.WIZARD_CLEAR_ERRORS_CANCELLED);
                    preferences.edit().putLong("payments_clear_errors_cancelled", currentTime).apply();
                }
            }
        }
    }

    /**
     * For each known sku, writes the same success time under two keys in one edit.
     */
    private void finishPayment(List<Purchase> purchases) {
        Log.d(Constants.TAG, "MaterialWizard - purchase OK");
        long currentTime = System.currentTimeMillis();

        if (purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                if ("diagnostic".equals(purchases.get(i).getSku())) {
                    analytics.logEvent(Analytics.WIZARD_DIAGNOSTICS_SUCCEED);
                    preferences
                            .edit()
                            .putLong("payments_diagnostics_succeed", currentTime)
                            .putLong("payments_diagnostics_success_message_pending", currentTime)
                            .apply();
                } else if ("clear_errors".equals(purchases.get(i).getSku())) {
                    analytics.logEvent(Analytics.WIZARD_CLEAR_ERRORS_SUCCEED);
                    preferences
                            .edit()
                            .putLong("payments_clear_errors_succeed", currentTime)
                            .putLong("payments_clear_errors_success_message_pending", currentTime)
                            .apply();
                }
            }
        }

        // Reached even when the list is null, so an OK result always leaves the wizard.
        performRegistration();
    }
}
