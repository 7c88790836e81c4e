/*
 * Timeline banner that hands binding to a CascoBannerManager and accepts only a
 * CascoBannerViewHolder.
 */
package pro.bradazo.carmonitor.timeline.model;

import pro.bradazo.carmonitor.helpers.CascoBannerManager;
import pro.bradazo.carmonitor.timeline.holder.BannerViewHolder;
import pro.bradazo.carmonitor.timeline.holder.CascoBannerViewHolder;

public class TimelineCascoBanner extends TimelineBanner {

    private CascoBannerManager cascoBannerManager;

    /**
     * Stored as given and used on every bind.
     */
    public TimelineCascoBanner(CascoBannerManager cascoBannerManager) {
        this.cascoBannerManager = cascoBannerManager;
    }

    @Override
    public void onBind(BannerViewHolder bannerViewHolder) {
        // Rejects any other holder type with IllegalArgumentException before the cast, since the
        // manager's onBind takes the Casco-specific holder.
        if (!(bannerViewHolder instanceof CascoBannerViewHolder)) {
            throw new IllegalArgumentException("bannerViewHolder should be instanceof CascoBannerViewHolder");
        }
        CascoBannerViewHolder cascoBannerViewHolder = (CascoBannerViewHolder) bannerViewHolder;

        cascoBannerManager.onBind(cascoBannerViewHolder);
    }

}
