/*
 * Base for timeline banners, which bind themselves into a BannerViewHolder and sort by a fixed
 * ranking of their classes.
 */
package pro.bradazo.carmonitor.timeline.model;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import pro.bradazo.carmonitor.timeline.holder.BannerViewHolder;

public abstract class TimelineBanner extends TimelineRow implements Comparable<TimelineBanner> {

    private static List<Class<? extends TimelineBanner>> order = new ArrayList<>();

    static {
        order.add(TimelineCascoBanner.class);
        order.add(TimelineTechnicalWorksBanner.class);
        order.add(TimelineSoftUpdateBanner.class);
        order.add(TimelineWelcomeBanner.class);
        order.add(TimelineRateBanner.class);
    }

    @Override
    public final int compareTo(@NonNull TimelineBanner o) {
        // Yields index(o) minus index(this), so later list entries sort first: Rate (4) against
        // Casco (0) gives -4, placing Rate ahead; unlisted classes score -1 and sort after every
        // listed one.
        return -(order.indexOf(this.getClass()) - order.indexOf(o.getClass()));
    }

    public abstract void onBind(BannerViewHolder bannerViewHolder);

}
