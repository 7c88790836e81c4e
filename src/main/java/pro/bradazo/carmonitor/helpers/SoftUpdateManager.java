/*
 * Shows a banner suggesting an app update when getRecommendedVersion returns more than 276 and the
 * user has not dismissed the banner within the last six hours. tryUpdate evaluates that condition
 * and tells the listener to show or hide. onBind fills the holder, and its hide button stores the
 * dismissal time that canBeShown measures against.
 */
package pro.bradazo.carmonitor.helpers;

import android.content.SharedPreferences;
import android.view.View;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.holder.BannerViewHolder;

public class SoftUpdateManager extends UpdateManager {

    private SoftUpdateManagerAdapter.OnSoftUpdateShowListener onSoftUpdateShowListener;
    private SharedPreferences preferences;

    SoftUpdateManager(SoftUpdateManagerAdapter.OnSoftUpdateShowListener onSoftUpdateShowListener) {
        this.onSoftUpdateShowListener = onSoftUpdateShowListener;

        preferences = BradazoApp.getPreferences();
    }

    private boolean canBeShown() {
        long updateBannerHideTime = preferences.getLong("update_banner_hide_time", 0);
        // With no stored hide time the default is 0, so the difference equals the current epoch
        // time and the time check passes. After a dismissal it passes again once 21,600,000 ms
        // have elapsed.
        long timeDiff = System.currentTimeMillis() - updateBannerHideTime;

        return getRecommendedVersion() > 276 && timeDiff >= 21600000; // 6 hours
    }

    public void onBind(BannerViewHolder vh) {

        vh.itemView.setVisibility(View.VISIBLE);
        vh.textView.setVisibility(View.VISIBLE);
        vh.editText.setVisibility(View.GONE);

        vh.leftButton.setVisibility(View.VISIBLE);
        vh.rightButton.setVisibility(View.VISIBLE);

        vh.textView.setText(R.string.updateAppNotification);

        vh.leftButton.setText(R.string.updateAppButton);
        vh.rightButton.setText(R.string.updateAppHideButton);

        // The update button reuses Utils.rateInMarket, the same helper the rate banner calls after
        // a five-star rating.
        vh.leftButton.setOnClickListener(v -> Utils.rateInMarket(v.getContext()));
        vh.rightButton.setOnClickListener(v -> {
            preferences.edit().putLong("update_banner_hide_time", System.currentTimeMillis()).apply();
            onSoftUpdateShowListener.onHide();
        });

    }

    @Override
    protected void tryUpdate() {
        if(canBeShown()) {
            onSoftUpdateShowListener.onShow(this);
        } else {
            onSoftUpdateShowListener.onHide();
        }
    }
}
