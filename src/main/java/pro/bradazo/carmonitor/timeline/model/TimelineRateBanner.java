/*
 * Timeline banner whose binding is done by a RateBannerManager, for a RateBannerViewHolder only.
 */
package pro.bradazo.carmonitor.timeline.model;

import pro.bradazo.carmonitor.helpers.RateBannerManager;
import pro.bradazo.carmonitor.timeline.holder.BannerViewHolder;
import pro.bradazo.carmonitor.timeline.holder.RateBannerViewHolder;

public class TimelineRateBanner extends TimelineBanner {

    private RateBannerManager rateBannerManager;

    /**
     * Kept for every later bind.
     */
    public TimelineRateBanner(RateBannerManager rateBannerManager) {
        this.rateBannerManager = rateBannerManager;
    }

    @Override
    public void onBind(BannerViewHolder bannerViewHolder) {
        // Any other holder type raises IllegalArgumentException instead of a ClassCastException on
        // the cast below.
        if (!(bannerViewHolder instanceof RateBannerViewHolder)) {
            throw new IllegalArgumentException("bannerViewHolder should be instanceof RateBannerViewHolder");
        }
        RateBannerViewHolder rateBannerViewHolder = (RateBannerViewHolder) bannerViewHolder;

        rateBannerManager.onBind(rateBannerViewHolder);
    }

}
