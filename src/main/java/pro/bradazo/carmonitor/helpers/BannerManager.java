/*
 * Base for banner controllers: each one keeps its host activity and the app preferences, calls
 * Utils.fetchRemoteConfig when built, and leaves updateVisibility to subclasses.
 */
package pro.bradazo.carmonitor.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import pro.bradazo.carmonitor.BradazoApp;

public abstract class BannerManager {

    protected Activity activity;
    protected SharedPreferences preferences;

    BannerManager(Activity activity) {
        this.activity = activity;
        preferences = BradazoApp.getPreferences();
        Utils.fetchRemoteConfig();
    }

    public abstract void updateVisibility();
    /**
     * Does nothing by default; subclasses may override it to save their own state.
     */
    public void onSaveInstanceState(Bundle outState) {}
}
