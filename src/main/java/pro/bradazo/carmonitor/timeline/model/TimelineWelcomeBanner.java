/*
 * Banner that asks the user to connect: it shows the text and left button, hides the right button
 * and text field, and opens SplashScreenActivity when the button is pressed.
 */
package pro.bradazo.carmonitor.timeline.model;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.timeline.holder.BannerViewHolder;
import pro.bradazo.carmonitor.ui.activities.SplashScreenActivity;

public class TimelineWelcomeBanner extends TimelineBanner {

    @Override
    public void onBind(BannerViewHolder bannerViewHolder) {
        // Every child's visibility is set on each bind, so nothing left by a previous bind of this
        // holder carries over.
        bannerViewHolder.itemView.setVisibility(View.VISIBLE);
        bannerViewHolder.textView.setVisibility(View.VISIBLE);
        bannerViewHolder.leftButton.setVisibility(View.VISIBLE);
        bannerViewHolder.rightButton.setVisibility(View.GONE);
        bannerViewHolder.editText.setVisibility(View.GONE);

        bannerViewHolder.textView.setText(R.string.timelineConnectDesc1);
        bannerViewHolder.leftButton.setText(R.string.shutterButtonConnectNow);
        bannerViewHolder.leftButton.setOnClickListener(v -> {
            // The analytics call comes before the activity starts, and the context is taken from
            // the item view at click time.
            AnalyticsSender.connectNowPressed();

            Context context = bannerViewHolder.itemView.getContext();
            Intent intent = new Intent(context, SplashScreenActivity.class);
            context.startActivity(intent);
        });
    }

}
