/*
 * Getter and setter pair for an Activity reference held by an implementer.
 */
package pro.bradazo.carmonitor.ui.activities;

import android.app.Activity;

public interface LaunchedActivity {
    Activity getActivity();

    void setActivity(Activity activity);
}
