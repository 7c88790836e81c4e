/*
 * Drives a rating banner through three states: hidden, asking for a star rating, and asking for a
 * written message. The state is restored from the saved bundle or, on first creation, derived from
 * canBeShown. setState tells the listener to show or hide the banner. onBind configures the view
 * holder for the current state and wires buttons whose handlers change the state and rebind the
 * same holder. Moving to NOT_SHOW stores a preference flag that keeps canBeShown false afterwards.
 */
package pro.bradazo.carmonitor.helpers;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.timeline.holder.RateBannerViewHolder;

public class RateBannerManager extends BannerManager {

    private static final String TAG = RateBannerManager.class.getSimpleName();
    private static final String RATE_BANNER_STATE = "RATE_BANNER_STATE";
    private OnRateShowListener onRateShowListener;

    /**
     * This flag is static, so the shown-analytics event is sent at most once per process across
     * all instances.
     */
    private static boolean rateBannerShownWasSent = false;

    /**
     * The field starts at NOT_SHOW, so the constructor's setState with NOT_SHOW changes nothing
     * and fires no listener call, while RATE or MESSAGE fires onShow.
     */
    private STATE state = STATE.NOT_SHOW;

    public RateBannerManager(OnRateShowListener onRateShowListener, Bundle savedInstanceState, Activity activity) {
        super(activity);

        this.onRateShowListener = onRateShowListener;

        STATE localState = null;
        if(savedInstanceState != null) {
            // A restored state takes priority over canBeShown, so a banner that was in MESSAGE
            // before the bundle was saved comes back in MESSAGE.
            localState = (STATE) savedInstanceState.getSerializable(RATE_BANNER_STATE);
        }

        if(localState == null) {
            if(canBeShown()) {
                localState = STATE.RATE;
            } else {
                localState = STATE.NOT_SHOW;
            }
        }

        setState(localState);
    }

    public void setState(STATE state) {
        Log.d(TAG, "setState(): " + state);

        // Repeated calls with the same state do nothing, so the listener and the preference write
        // run only on actual transitions.
        if(this.state != state) {
            this.state = state;

            if(state == STATE.NOT_SHOW) {
                onRateShowListener.onHide();
                preferences.edit().putBoolean("is_rate_banner_already_shown", true).apply();
            } else {
                onRateShowListener.onShow(this);
            }
        }
    }

    private boolean canBeShown() {
        boolean remoteConfigShowBanner = BradazoApp.getInstance().getFirebaseRemoteConfig().getBoolean("show_rate_banner");
        boolean isRateBannerAlreadyShown = preferences.getBoolean("is_rate_banner_already_shown", false);

        int localTrips = BradazoApp.getConfig().getLocalTripsCount();

        // Only exactly one local trip qualifies; 0 or 2 trips both give false. The remote flag
        // "show_rate_banner" must also be on, and the already-shown preference must still be
        // false.
        boolean isSmallNumberOfTrips = localTrips <= 0;
        boolean isOneTrip = localTrips == 1;

        return !isSmallNumberOfTrips && !isRateBannerAlreadyShown && isOneTrip && remoteConfigShowBanner;
    }

    @Override
    public void updateVisibility() {
        // This only promotes a hidden banner; an active RATE or MESSAGE state is never reset here.
        if(canBeShown() && state == STATE.NOT_SHOW) {
            setState(STATE.RATE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The state is stored under the same key the constructor reads, and it can be put as a
        // Serializable because Java enums are serializable.
        state.putSerializable(RATE_BANNER_STATE, this.state);
    }

    private void updateItemsVisibility(RateBannerViewHolder vh) {
        // NOT_SHOW collapses the whole item, RATE shows the rating controls and hides the text
        // field, and MESSAGE does the reverse.
        switch (state) {
            case NOT_SHOW: {
                vh.itemView.setVisibility(View.GONE);
                break;
            }
            case RATE: {
                vh.itemView.setVisibility(View.VISIBLE);

                vh.textView.setVisibility(View.VISIBLE);

                vh.editText.setVisibility(View.GONE);

                vh.leftButton.setVisibility(View.VISIBLE);
                vh.rightButton.setVisibility(View.VISIBLE);

                vh.ratingStuff.setVisibility(View.VISIBLE);

                break;
            }
            case MESSAGE: {
                vh.itemView.setVisibility(View.VISIBLE);

                vh.textView.setVisibility(View.VISIBLE);
                vh.editText.setVisibility(View.VISIBLE);

                vh.leftButton.setVisibility(View.VISIBLE);
                vh.rightButton.setVisibility(View.VISIBLE);

                vh.ratingStuff.setVisibility(View.GONE);
            }
        }
    }

    public void onBind(RateBannerViewHolder vh) {
        updateItemsVisibility(vh);

        switch (state) {
            case RATE: {

                if (!rateBannerShownWasSent) {
                    AnalyticsSender.rateBannerWasShown();
                    rateBannerShownWasSent = true;
                }

                vh.textView.setText(R.string.rateBannerText);

                vh.rightButton.setText(R.string.rateBannerButtonNotRate);
                vh.rightButton.setOnClickListener(v -> {
                    setState(STATE.NOT_SHOW);
                    // Every handler rebinds the same holder right after changing state, so
                    // visibility, texts and click listeners match the new state at once.
                    onBind(vh);

                    AnalyticsSender.notRatedFromBanner();
                });

                vh.leftButton.setText(R.string.rateBannerButtonRate);
                vh.leftButton.setOnClickListener(v -> {
                    AnalyticsSender.ratedFromBanner();
                    AnalyticsSender.rated(vh.ratingBar.getRating());

                    // The rating is logged before this branch. Only a full five-star rating leads
                    // to Utils.rateInMarket; any lower rating, such as 4, switches to MESSAGE to
                    // ask for written feedback.
                    if (vh.ratingBar.getRating() == 5) {
                        setState(STATE.NOT_SHOW);
                        onBind(vh);

                        Utils.rateInMarket(activity);
                    } else {
                        setState(STATE.MESSAGE);
                        onBind(vh);
                    }
                });

                break;
            }
            case MESSAGE: {
                vh.textView.setText(R.string.writeToTheSupportMessage);
                vh.editText.setFocusableInTouchMode(true);
                vh.editText.setSelected(true);
                Utils.showSoftInputKeyboard(vh.editText);

                vh.rightButton.setText(R.string.bannerMessageCancel);
                vh.rightButton.setOnClickListener(v -> {
                    Utils.hideSoftInputKeyboard(activity);
                    AnalyticsSender.deletedMessageFromBanner();

                    setState(STATE.NOT_SHOW);
                    onBind(vh);
                });

                vh.leftButton.setText(R.string.bannerMessageSend);
                vh.leftButton.setOnClickListener(v -> {
                    String messageToSupport = vh.editText.getText().toString();
                    // An empty message keeps the banner in MESSAGE and only shows a toast.
                    if (!messageToSupport.isEmpty()) {
                        Utils.hideSoftInputKeyboard(activity);

                        AnalyticsSender.reportedFromBanner();
                        Log.sendMessageToSupport(activity,"From rate banner", messageToSupport);


                        setState(STATE.NOT_SHOW);
                        onBind(vh);
                    } else {
                        Toast.makeText(activity, R.string.bannerToastMessageIsEmpty, Toast.LENGTH_SHORT).show();
                    }
                });

                break;
            }
        }
    }

    private enum STATE {
        NOT_SHOW, RATE, MESSAGE
    }


    public interface OnRateShowListener {
        void onShow(RateBannerManager rateBannerManager);

        void onHide();
    }


}
