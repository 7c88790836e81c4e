/*
 * Binds the loading entry at the top of the timeline: a fixed "loading" header, icon and blue
 * stripe, plus an animated dots image. The dots animation is started on every bind.
 */
package pro.bradazo.carmonitor.timeline.holder;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.model.TimelineLoading;

public class LoadingHolder extends BaseHeaderHolder<TimelineLoading> {
    private ImageView pointsView;
    private View descriptionHolder;

    public LoadingHolder(View root) {
        super(root);
        pointsView = (ImageView) root.findViewById(R.id.points);
        descriptionHolder = root.findViewById(R.id.descriptionHolder);
    }

    @Override
    public void bindItem(TimelineLoading item) {
        super.bindItem(item);
        headerView.setText(R.string.timelineLoading);
        circleView.setImageResource(R.drawable.loading);
        // The background is set before it is read below, so the cast gets this drawable, which
        // must be an AnimationDrawable.
        pointsView.setBackgroundResource(R.drawable.points);
        rightStripeView.setBackgroundResource(R.color.bradazoActionbarBlue);
        descriptionHolder.setBackgroundResource(R.color.bradazoActionbarBlue);
        headerView.setBackgroundResource(R.color.bradazoActionbarBlue);
        // The white colour is read through the application instance rather than through this row's
        // context.
        headerView.setTextColor(BradazoApp.getInstance().getResources().getColor(android.R.color.white));
        AnimationDrawable anim = (AnimationDrawable) pointsView.getBackground();
        anim.start();
    }
}
