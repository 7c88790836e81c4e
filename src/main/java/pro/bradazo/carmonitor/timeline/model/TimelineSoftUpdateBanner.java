/*
 * Banner that passes the plain BannerViewHolder straight to its SoftUpdateManager for binding,
 * with no type check.
 */
package pro.bradazo.carmonitor.timeline.model;

import pro.bradazo.carmonitor.helpers.SoftUpdateManager;
import pro.bradazo.carmonitor.timeline.holder.BannerViewHolder;

public class TimelineSoftUpdateBanner extends TimelineBanner {

    private SoftUpdateManager softUpdateManager;

    /**
     * The manager is the only state; onBind needs it non-null.
     */
    public TimelineSoftUpdateBanner(SoftUpdateManager softUpdateManager) {
        this.softUpdateManager = softUpdateManager;
    }

    @Override
    public void onBind(BannerViewHolder bannerViewHolder) {

        softUpdateManager.onBind(bannerViewHolder);

    }

}
