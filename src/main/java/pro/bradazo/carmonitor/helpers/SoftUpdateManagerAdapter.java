/*
 * Adapts SoftUpdateManager to BannerManager: it builds the manager with the given listener and
 * forwards each visibility update to tryUpdate, which picks onShow or onHide.
 */
package pro.bradazo.carmonitor.helpers;

import android.app.Activity;

public class SoftUpdateManagerAdapter extends BannerManager {

    private SoftUpdateManager softUpdateManager;

    public SoftUpdateManagerAdapter(OnSoftUpdateShowListener onSoftUpdateShowListener, Activity activity) {
        super(activity);
        softUpdateManager = new SoftUpdateManager(onSoftUpdateShowListener);
    }

    @Override
    public void updateVisibility() {
        softUpdateManager.tryUpdate();
    }

    public interface OnSoftUpdateShowListener {
        void onShow(SoftUpdateManager softUpdateManager);
        void onHide();
    }
}
