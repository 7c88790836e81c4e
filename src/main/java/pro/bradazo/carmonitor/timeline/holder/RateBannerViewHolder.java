/*
 * Extends the banner row with a rating bar. The rating layout is inserted after the banner text
 * inside the root's first child before its views are looked up, because they exist only after that
 * insertion.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.Utils;

public class RateBannerViewHolder extends BannerViewHolder {
    public final View ratingStuff;
    public final RatingBar ratingBar;

    public RateBannerViewHolder(View root) {
        super(root);

        ViewGroup lay = (ViewGroup) root;
        Utils.addViewAfterView(
                (ViewGroup) lay.getChildAt(0),
                R.layout.rating_stuff,
                R.id.banner_text
        );

        ratingStuff = root.findViewById(R.id.ratingStuff);

        ratingBar = (RatingBar) root.findViewById(R.id.ratingBar);
        // Every new holder starts with no stars selected.
        ratingBar.setRating(0.f);
    }
}
