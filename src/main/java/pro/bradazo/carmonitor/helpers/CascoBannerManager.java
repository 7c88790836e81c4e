/*
 * Drives a promotional banner in a timeline through a five-step state machine: ask for interest,
 * collect a phone number, or collect a free-text reason after a refusal or cancel. The constructor
 * picks the start state from a saved Bundle or from eligibility checks in canBeShown. Every change
 * goes through setState, which persists progress flags in preferences and tells the listener to
 * show or hide the banner. onBind then redraws the view holder for the current state and wires
 * button handlers that change state and rebind. Accepted phone numbers are sent both as a support
 * ticket and as an order request.
 */
package pro.bradazo.carmonitor.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Pattern;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.api.LeadvertexService;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.timeline.holder.CascoBannerViewHolder;

import rx.schedulers.Schedulers;

public class CascoBannerManager extends BannerManager {
    private static final String TAG = CascoBannerManager.class.getSimpleName();
    /**
     * Bundle key written by onSaveInstanceState and read back in the constructor, so the current
     * step survives activity recreation.
     */
    private static final String CASCO_STATE = "CASCO_STATE";
    private OnCascoShowListener onCascoShowListener;
    /**
     * Starts as null until the constructor's setState call, which is why that first call never
     * hits the same-state early return.
     */
    private STATE state;

    /**
     * Static, so each analytics "shown" event fires at most once per process, even across new
     * manager instances or repeated rebinds of the same state.
     */
    private static boolean checkInterestWasSent = false;
    private static boolean interestPhoneWasSent = false;
    private static boolean phoneCancelledDescrWasSent = false;
    private static boolean notInterestWasSent = false;

    /**
     * onShow fires on every change into a visible state and onHide on every change into NOT_SHOW;
     * a call to setState with the current state triggers neither.
     */
    public interface OnCascoShowListener {
        void onShow(CascoBannerManager cascoBannerManager);
        void onHide();
    }

    public CascoBannerManager(OnCascoShowListener onCascoShowListener, Bundle savedInstanceState, Activity activity) {
        super(activity);
        this.onCascoShowListener = onCascoShowListener;

        // A restored state wins over eligibility, so a banner mid-flow keeps its step after
        // recreation even if canBeShown would now return false.
        STATE state = null;
        if(savedInstanceState != null){
            state = (STATE) savedInstanceState.getSerializable(CASCO_STATE);
        }
        if(state == null){
            if(canBeShown()) {
                state = STATE.CHECK_INTEREST;
            } else {
                state = STATE.NOT_SHOW;
            }
        }
        setState(state);
    }

    private boolean canBeShown() {
        if( ! Locale.getDefault().getCountry().equals("RU")){
            return false;
        }
        // Set when the state moves from a shown state to NOT_SHOW, so after that the banner never
        // shows again on this device.
        if(preferences.getBoolean("is_casco_banner_already_shown", false)){
            return false;
        }
        if(!BradazoApp.getInstance().getFirebaseRemoteConfig().getBoolean("show_casco_banner")){
            return false;
        }
        // Only a device with no local trips can start the banner, but once CHECK_INTEREST has been
        // entered the started flag keeps it eligible after trips are recorded.
        if(BradazoApp.getConfig().getLocalTripsCount() == 0 || preferences.getBoolean("is_casco_banner_showing_started", false)){
            return true;
        }
        return false;
    }

    /**
     * Single entry point for state changes; it persists flags before notifying the listener, so
     * the listener sees preferences already updated.
     */
    private void setState(STATE state) {
        Log.d(TAG, "setState(): " + state);
        if(this.state == state){
            return;
        }
        STATE previousState = this.state;
        this.state = state;

        if(state == STATE.CHECK_INTEREST) {
            // Marks the flow as started, which later lets canBeShown pass the trip-count check.
            preferences.edit().putBoolean("is_casco_banner_showing_started", true).apply();
        }
        if(state == STATE.NOT_SHOW) {
            // A null previous state means the constructor chose NOT_SHOW directly, so the banner
            // was never displayed and must not be marked as already shown.
            if(previousState != null) {
                preferences.edit().putBoolean("is_casco_banner_already_shown", true).apply();
            }
            onCascoShowListener.onHide();
        } else {
            onCascoShowListener.onShow(this);
        }
    }

    /**
     * Sets every child's visibility explicitly in each visible state, so views hidden by an
     * earlier state are restored when a reused holder is rebound.
     */
    private void updateItemsVisibility(CascoBannerViewHolder viewHolder) {
        switch (state) {
            case NOT_SHOW:
                viewHolder.itemView.setVisibility(View.GONE);
                break;
            case CHECK_INTEREST:
                viewHolder.itemView.setVisibility(View.VISIBLE);
                viewHolder.textView.setVisibility(View.VISIBLE);
                viewHolder.editText.setVisibility(View.GONE);
                viewHolder.leftButton.setVisibility(View.VISIBLE);
                viewHolder.rightButton.setVisibility(View.VISIBLE);
                viewHolder.cascoImageView.setVisibility(View.VISIBLE);
                viewHolder.phoneEditText.setVisibility(View.GONE);
                break;
            case INTEREST_PHONE:
                viewHolder.itemView.setVisibility(View.VISIBLE);
                viewHolder.textView.setVisibility(View.VISIBLE);
                viewHolder.editText.setVisibility(View.GONE);
                viewHolder.leftButton.setVisibility(View.VISIBLE);
                viewHolder.rightButton.setVisibility(View.VISIBLE);
                viewHolder.cascoImageView.setVisibility(View.GONE);
                viewHolder.phoneEditText.setVisibility(View.VISIBLE);
                break;
            case PHONE_CANCELLED:
                viewHolder.itemView.setVisibility(View.VISIBLE);
                viewHolder.textView.setVisibility(View.VISIBLE);
                viewHolder.editText.setVisibility(View.VISIBLE);
                viewHolder.leftButton.setVisibility(View.VISIBLE);
                viewHolder.rightButton.setVisibility(View.VISIBLE);
                viewHolder.cascoImageView.setVisibility(View.GONE);
                viewHolder.phoneEditText.setVisibility(View.GONE);
                break;
            case NOT_INTEREST_WRITE_TO_SUPPORT:
                viewHolder.itemView.setVisibility(View.VISIBLE);
                viewHolder.textView.setVisibility(View.VISIBLE);
                viewHolder.editText.setVisibility(View.VISIBLE);
                viewHolder.leftButton.setVisibility(View.VISIBLE);
                viewHolder.rightButton.setVisibility(View.VISIBLE);
                viewHolder.cascoImageView.setVisibility(View.GONE);
                viewHolder.phoneEditText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns true only when the phone was sent; callers move to NOT_SHOW on true and show a
     * format error on false.
     */
    private boolean sendPhoneToZendesk(String formattedPhone, boolean saved) {
        // Strips spaces, hyphens, plus signs and parentheses, e.g. "+7(912) 345-67-89" becomes
        // "79123456789".
        String cleanPhone = formattedPhone.replaceAll(" |-|\\+|\\(|\\)", "");
        // Requires exactly 11 digits: a leading 7 or 8, then 9, then nine more digits;
        // "79123456789" matches, "7912345678" (10 digits) does not.
        Pattern pattern = Pattern.compile("(7|8)9\\d{9}");
        // A saved number skips the format check, so with saved true this method always returns
        // true.
        if(saved || pattern.matcher(cleanPhone).matches()) {
            // The original formatted text, not the cleaned digits, is what gets sent in both the
            // ticket and the order.
            Log.sendLogsToZendeskCustomTicket(
                    activity, "CASCO interest from banner", formattedPhone,
                    "casco.banner@mail.example",
                    false, true, false, true, null);
            // Runs on the io scheduler; the result is ignored and errors are only printed, so the
            // toast and true return do not depend on this request succeeding.
            Log.getProfileInfoAsStringObservable(null)
                    .subscribeOn(Schedulers.io())
                    .flatMap(profileInfo -> LeadvertexService.getInstance().addOrder(formattedPhone, "Casco interest from banner\n" + profileInfo))
                    .subscribe(
                            response -> {},
                            Throwable::printStackTrace);
            Toast.makeText(activity, R.string.cascoThanks, Toast.LENGTH_LONG).show();

            AnalyticsSender.cascoPhoneEntered(saved);
            return true;
        }
        return false;
    }

    /**
     * Shared layout for both free-text states; the two runnables only carry state-specific
     * analytics, while hiding the banner is done here for both send and cancel.
     */
    private void showWriteToSupport(CascoBannerViewHolder viewHolder, @StringRes int descriptionResource,
                                    String subject, @NonNull Runnable sendRunnable, @NonNull Runnable cancelRunnable) {
        viewHolder.textView.setText(descriptionResource);
        viewHolder.leftButton.setText(R.string.bannerMessageSend);
        viewHolder.rightButton.setText(R.string.bannerMessageCancel);
        viewHolder.leftButton.setOnClickListener(view -> {
            String message = viewHolder.editText.getText().toString();
            // An empty message keeps the banner in its current state and only shows a toast.
            if (!message.isEmpty()) {
                Utils.hideSoftInputKeyboard(activity);
                sendRunnable.run();
                Log.sendMessageWithoutLogs(activity, subject, message, true);
                // Rebinding after NOT_SHOW makes updateItemsVisibility set the item view to GONE
                // right away.
                setState(STATE.NOT_SHOW);
                onBind(viewHolder);
            } else {
                Toast.makeText(activity, R.string.bannerToastMessageIsEmpty, Toast.LENGTH_SHORT).show();
            }
        });
        viewHolder.rightButton.setOnClickListener(view -> {
            cancelRunnable.run();
            Utils.hideSoftInputKeyboard(activity);
            setState(STATE.NOT_SHOW);
            onBind(viewHolder);
        });

        // Called during onBind, so the keyboard is requested on every rebind of these two states.
        Utils.showSoftInputKeyboard(viewHolder.editText);
    }

    /**
     * Each state branch replaces the button texts and click listeners, so a reused holder never
     * keeps handlers from an earlier state; handlers call setState then onBind to redraw in place.
     */
    public void onBind(CascoBannerViewHolder viewHolder) {
        updateItemsVisibility(viewHolder);

        switch (state) {
            case CHECK_INTEREST:
                if( ! checkInterestWasSent){
                    AnalyticsSender.cascoShow();
                    checkInterestWasSent = true;
                }
                viewHolder.textView.setText(R.string.cascoBannerText);
                viewHolder.leftButton.setText(R.string.cascoBannerInterest);
                viewHolder.rightButton.setText(R.string.cascoBannerNotInterest);
                viewHolder.leftButton.setOnClickListener(v -> {
                    AnalyticsSender.cascoInterest();
                    // A saved number skips the phone entry step entirely and goes straight to
                    // sending and hiding.
                    String savedPhone = BradazoApp.getConfig().loadPhoneNumber();
                    if(TextUtils.isEmpty(savedPhone)) {
                        setState(STATE.INTEREST_PHONE);
                        onBind(viewHolder);
                    } else {
                        if(sendPhoneToZendesk(savedPhone, true)) {
                            setState(STATE.NOT_SHOW);
                            onBind(viewHolder);
                        }
                    }
                });
                viewHolder.rightButton.setOnClickListener(v -> {
                    AnalyticsSender.cascoNotInterest();
                    setState(STATE.NOT_INTEREST_WRITE_TO_SUPPORT);
                    onBind(viewHolder);
                });
                break;
            case INTEREST_PHONE:
                if( ! interestPhoneWasSent){
                    AnalyticsSender.cascoEnterPhone();
                    interestPhoneWasSent = true;
                }
                viewHolder.textView.setText(R.string.cascoBannerEnterPhone);
                // Pre-fills a prefix only when the field is empty, so text the user already typed
                // survives rebinding.
                if (viewHolder.phoneEditText.getText() == null || viewHolder.phoneEditText.getText().length() == 0) {
                    viewHolder.phoneEditText.setText("+7(9");
                }
                viewHolder.phoneEditText.setSelection(viewHolder.phoneEditText.getText().length()); //to move cursor to end
                viewHolder.leftButton.setText(R.string.bannerMessageSend);
                viewHolder.rightButton.setText(R.string.bannerMessageCancel);
                viewHolder.leftButton.setOnClickListener(view -> {
                    String formattedPhone = viewHolder.phoneEditText.getText().toString();
                    // With saved false the number must match the pattern; on failure the state
                    // stays INTEREST_PHONE so the user can correct it.
                    if (sendPhoneToZendesk(formattedPhone, false)) {
                        setState(STATE.NOT_SHOW);
                        onBind(viewHolder);
                    } else {
                        Toast.makeText(activity, R.string.checkPhoneFormat, Toast.LENGTH_LONG).show();
                    }
                });
                viewHolder.rightButton.setOnClickListener(v -> {
                    // Cancelling phone entry does not hide the banner; it moves to the free-text
                    // step instead.
                    AnalyticsSender.cascoPhoneCancelled();
                    Utils.hideSoftInputKeyboard(activity);
                    setState(STATE.PHONE_CANCELLED);
                    onBind(viewHolder);
                });

                Utils.showSoftInputKeyboard(viewHolder.phoneEditText);
                break;
            case PHONE_CANCELLED:
                if( ! phoneCancelledDescrWasSent){
                    AnalyticsSender.cascoPhoneCancelledDescrShow();
                    phoneCancelledDescrWasSent = true;
                }
                // PHONE_CANCELLED and NOT_INTEREST_WRITE_TO_SUPPORT differ only in text, ticket
                // subject and analytics events.
                showWriteToSupport(viewHolder, R.string.cascoBannerPhoneCancelledDescription,
                        "CASCO phone cancelled",
                        () -> {
                            AnalyticsSender.cascoPhoneCancelledSend();
                        }, () -> {
                            AnalyticsSender.cascoPhoneCancelDescrClosed();
                        });
                break;
            case NOT_INTEREST_WRITE_TO_SUPPORT:
                if( ! notInterestWasSent){
                    AnalyticsSender.cascoExplainShow();
                    notInterestWasSent = true;
                }
                showWriteToSupport(viewHolder, R.string.cascoBannerExplain,
                        "CASCO not interest",
                        () -> {
                            AnalyticsSender.cascoExplained();
                        }, () -> {
                            AnalyticsSender.cascoExplainCancelled();
                        });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Stored as a Serializable enum, which the constructor casts back to STATE.
        outState.putSerializable(CASCO_STATE, state);
    }

    /**
     * NOT_SHOW is both the initial hidden state and the terminal state after any send or cancel.
     */
    private enum STATE {
        NOT_SHOW, CHECK_INTEREST, INTEREST_PHONE, PHONE_CANCELLED, NOT_INTEREST_WRITE_TO_SUPPORT
    }

    @Override
    public void updateVisibility() {
        if(canBeShown()){
            if(state == STATE.NOT_SHOW){
                setState(STATE.CHECK_INTEREST);
            }
        }
    }
}
