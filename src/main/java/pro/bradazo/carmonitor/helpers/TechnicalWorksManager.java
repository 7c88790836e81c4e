/*
 * Shows a red warning banner while the remote config flag "technical_works" is on, unless the user
 * dismissed it less than ten minutes ago. updateVisibility checks both conditions and notifies the
 * listener. onBind sets up a single button whose click stores the dismissal time in preferences
 * and hides the banner, which keeps canBeShown false for the next ten minutes.
 */
package pro.bradazo.carmonitor.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.timeline.holder.BannerViewHolder;

public class TechnicalWorksManager extends BannerManager {

    private OnTechnicalWorksShowListener onTechnicalWorksShowListener;
    private FirebaseRemoteConfig remoteConfig;
    private SharedPreferences preferences;

    public TechnicalWorksManager(OnTechnicalWorksShowListener onTechnicalWorksShowListener, Activity activity) {
        super(activity);
        this.onTechnicalWorksShowListener = onTechnicalWorksShowListener;

        remoteConfig = BradazoApp.getInstance().getFirebaseRemoteConfig();
        preferences = BradazoApp.getPreferences();
    }

    public void onBind(BannerViewHolder vh) {
        vh.itemView.setVisibility(View.VISIBLE);
        vh.textView.setVisibility(View.VISIBLE);
        vh.editText.setVisibility(View.GONE);
        vh.leftButton.setVisibility(View.VISIBLE);
        // Only the left button is used; the right one is hidden, so the banner offers just the
        // dismiss action.
        vh.rightButton.setVisibility(View.GONE);

        vh.leftButton.setText(R.string.technicalWorksHide);
        vh.textView.setText(R.string.technicalWorksBannerAttention);

        int redColor = activity.getResources().getColor(R.color.bradazoGayRed);
        vh.leftButton.setTextColor(redColor);
        vh.textView.setTextColor(redColor);

        vh.leftButton.setOnClickListener(v -> {
            long now = System.currentTimeMillis();
            preferences.edit().putLong("TECHNICAL_WORKS_BANNER_HIDE_TIME", now).apply();
            onTechnicalWorksShowListener.onHide();
        });
    }

    private boolean canBeShown() {
        boolean technicalWorks = remoteConfig.getBoolean("technical_works");
        // A missing hide time defaults to 0, so before any dismissal only the remote flag matters.
        // A dismissal at time t hides the banner until t plus 600,000 ms.
        long lastHideTime = preferences.getLong("TECHNICAL_WORKS_BANNER_HIDE_TIME", 0);
        long timeDiff = System.currentTimeMillis() - lastHideTime;

        return technicalWorks && timeDiff >= 10 * 60 * 1000; // 10 minutes
    }

    @Override
    public void updateVisibility() {
        if (canBeShown()) {
            onTechnicalWorksShowListener.onShow(this);
        } else {
            // onHide also runs whenever the conditions fail, so a banner shown earlier disappears
            // once the flag turns off or right after a dismissal.
            onTechnicalWorksShowListener.onHide();
        }
    }

    public interface OnTechnicalWorksShowListener {
        void onShow(TechnicalWorksManager technicalWorksManager);

        void onHide();
    }
}
