/*
 * Banner that forwards binding of the generic BannerViewHolder to its TechnicalWorksManager
 * without checking the holder type.
 */
package pro.bradazo.carmonitor.timeline.model;

import pro.bradazo.carmonitor.helpers.TechnicalWorksManager;
import pro.bradazo.carmonitor.timeline.holder.BannerViewHolder;

public class TimelineTechnicalWorksBanner extends TimelineBanner {

    private TechnicalWorksManager technicalWorksManager;

    /**
     * The manager given here serves every bind of this banner.
     */
    public TimelineTechnicalWorksBanner(TechnicalWorksManager technicalWorksManager) {
        this.technicalWorksManager = technicalWorksManager;
    }

    @Override
    public void onBind(BannerViewHolder bannerViewHolder) {

        technicalWorksManager.onBind(bannerViewHolder);

    }
}
