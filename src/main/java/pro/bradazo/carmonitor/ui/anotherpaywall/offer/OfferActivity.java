/*
 * Runs a paged offer screen whose final page holds back the "no thanks" button for a countdown
 * before it leads to StartActivity. Page changes drive the countdown: onPageSelected resets the
 * shared counter times and restarts the tick Runnable on a main-thread Handler. tick reposts
 * itself each second until the counter reaches zero, then attaches noThanksListener. Each page
 * view is logged with a 1-based number. The purchase path records diagnostic payment timestamps
 * and restarts at StartActivity on success or failure, while a cancel leaves the screen open.
 */
package pro.bradazo.carmonitor.ui.anotherpaywall.offer;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.ui.activities.StartActivity;
import pro.bradazo.carmonitor.ui.anotherpaywall.Analytics;
import pro.bradazo.carmonitor.ui.anotherpaywall.BaseActivity;
import pro.bradazo.carmonitor.ui.anotherpaywall.DummyContent;
import pro.bradazo.carmonitor.ui.anotherpaywall.offer.fragments.SpecialistsFragment;

public class OfferActivity
        extends BaseActivity
        implements ViewPager.OnPageChangeListener, SpecialistsFragment.OnListFragmentInteractionListener {

    public static final long SECONDS_TO_WAIT = 5L;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private CircleIndicator mCircleIndicator;
    private Button mNoThanksButton;
    /**
     * Seconds left on the countdown. tick decrements it, and onPageSelected resets it to
     * SECONDS_TO_WAIT.
     */
    private long times = SECONDS_TO_WAIT;
    private Handler handler;
    // Counts down once per second, then enables the "no thanks" button
    private Runnable tick = new Runnable() {
        @Override
        public void run() {

            // With SECONDS_TO_WAIT at 5, the button shows 5, 4, 3, 2, 1 at one-second steps. On
            // the sixth run, about five seconds after landing, it gets its final text and click
            // listener.
            if (times == 0) {
                mNoThanksButton.setText(R.string.offer_activity_no_thanks);
                mNoThanksButton.setOnClickListener(noThanksListener);
            } else {
                mNoThanksButton.setText("Продолжить через " + times + " секунд...");
                times--;
                // Reposting only in this branch ends the chain once the counter reaches zero.
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(this);

        mCircleIndicator = findViewById(R.id.indicator);
        mCircleIndicator.setViewPager(mViewPager);

        // No listener is attached here, so the button does nothing until a countdown completes.
        mNoThanksButton = findViewById(R.id.showSpecialistsButton);

        // Bound to the main looper so tick runs on the UI thread, where it may change the button.
        handler = new Handler(getMainLooper());

        // onPageSelected is not called for the page shown at start, so the first page view is
        // logged here.
        analytics.logEvent(Analytics.OFFER_ACTIVITY_PAGE + "_1");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // total is the page count plus one, so total - 2 is the last page index. With 3 pages,
        // total is 4 and position 2 starts the countdown.
        int total = mViewPager.getAdapter().getCount() + 1;
        // The listener is cleared on every page change, so leaving and returning to the last page
        // makes the user wait again.
        mNoThanksButton.setOnClickListener(null);

        if (position == total - 2) {
            mNoThanksButton.setText("");
            times = SECONDS_TO_WAIT;
            // Pending ticks are removed first to keep a single chain. Without this, swiping back
            // and forth would run several chains and count down faster.
            handler.removeCallbacks(tick);
            handler.post(tick);
        } else {
            mNoThanksButton.setText("");
            // Leaving the last page stops the countdown and blanks the button.
            handler.removeCallbacks(tick);
        }

        analytics.logEvent(Analytics.OFFER_ACTIVITY_PAGE + "_" + (position + 1));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The framework action bar is hidden on each focus gain; the null check covers a theme
            // that provides none.
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Records the decline time and leaves through goToRegistration. Only tick attaches it, at the
     * end of a countdown.
     */
    private View.OnClickListener noThanksListener = view -> {
        preferences.edit()
                .putLong("offer_activity_no_thanks", System.currentTimeMillis())
                .apply();
        analytics.logEvent(Analytics.OFFER_ACTIVITY_NO_THANKS);
        goToRegistration();
    };

    @Override
    public void onListFragmentInteraction(DummyContent.DummyItem item) {
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        Log.d(Constants.TAG, "OfferActivity - onPurchasesUpdated(responseCode="
                + responseCode + ")");

        // OK finishes the purchase, and a cancel records the time and stays on this screen. Any
        // other code is logged and goes to StartActivity.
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
            Log.e(Constants.TAG, "OfferActivity - purchase responseCode=" + responseCode);
            goToRegistration();
        }
    }

    public void startPayment() {
        // A missing key reads as 0. So the start event and both timestamps are written only while
        // no pending start message is stored; later attempts skip straight to billing.
        long diagnosticsStartMessage = preferences
                .getLong("payments_diagnostics_start_message_pending", 0);
        if (diagnosticsStartMessage == 0L) {
            analytics.logEvent(Analytics.OFFER_ACTIVITY_START_PAYMENT);
            long currentTime = System.currentTimeMillis();
            preferences.edit()
                    .putLong("payments_diagnostics_started", currentTime)
                    .putLong("payments_diagnostics_start_message_pending", currentTime)
                    .apply();
        }

        // The purchase is requested every time, whether or not the timestamps above were written.
        purchaseItem("diagnostic");
    }

    private void cancelPayment() {
        Log.e(Constants.TAG, "OfferActivity - purchase USER_CANCELED");
        analytics.logEvent(Analytics.OFFER_ACTIVITY_CANCEL_PAYMENT);
        long currentTime = System.currentTimeMillis();
        preferences.edit()
                .putLong("payments_diagnostics_cancelled", currentTime)
                .apply();
    }

    private void finishPayment() {
        Log.d(Constants.TAG, "OfferActivity - purchase OK");
        analytics.logEvent(Analytics.OFFER_ACTIVITY_FINISH_PAYMENT);
        long currentTime = System.currentTimeMillis();
        // Both timestamps share one time value and are stored before the navigation below.
        preferences.edit()
                .putLong("payments_diagnostics_succeed", currentTime)
                .putLong("payments_diagnostics_success_message_pending", currentTime)
                .apply();
        goToRegistration();
    }

    private void goToRegistration() {
        Intent intent = new Intent(this, StartActivity.class);
        // Clearing the task removes this screen and the rest of the back stack, so Back cannot
        // return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
