/*
 * Routes an activity either to its normal flow or to a forced-update screen. When tryUpdate runs,
 * a minimum supported version below 276 runs the supplied callback; otherwise ForceUpdateActivity
 * is started and the given activity is finished.
 */
package pro.bradazo.carmonitor.helpers;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.ui.activities.ForceUpdateActivity;

import rx.functions.Action0;

public class ForceUpdateManager extends UpdateManager {
    private static final String TAG = ForceUpdateManager.class.getSimpleName();
    /**
     * Both references are nulled by onActivityDestroy, after which forceUpdate skips whichever
     * branch needs them.
     */
    private AppCompatActivity activity;
    private Action0 onActualVersionAction;


    public ForceUpdateManager(final AppCompatActivity activity, final Action0 onActualVersionAction) {
        this.activity = activity;
        this.onActualVersionAction = onActualVersionAction;
        checkUpdate();
    }


    /**
     * Call when the activity is destroyed, so a later tryUpdate neither runs the callback nor
     * starts a screen from the released activity.
     */
    public void onActivityDestroy() {
        activity = null;
        onActualVersionAction = null;
    }

    private void forceUpdate() {
        Log.e(Constants.TAG, TAG + ":forceUpdate(): MIN_SUPPORTED_VERSION: " + getMinSupportedVersion() + ", activity == null: " + (activity == null) + ", onActualVersionAction == null: " + (onActualVersionAction == null));
        // Example: a minimum of 275 runs the callback; 276 or more opens the update screen.
        if (getMinSupportedVersion() < 276) {
            if (onActualVersionAction != null) {
                onActualVersionAction.call();
            }
        } else if (activity != null) {
            activity.startActivity(new Intent(activity, ForceUpdateActivity.class));
            // Finishing removes the current screen, leaving only the update screen.
            activity.finish();
        }
    }


    @Override
    protected void tryUpdate() {
        forceUpdate();
    }
}
