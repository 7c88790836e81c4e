/*
 * Fetches remote config after a short delay, activates it if the fetch succeeded, then hands
 * control to the subclass's tryUpdate. That method can compare the app against the recommended and
 * minimum version values read here.
 */
package pro.bradazo.carmonitor.helpers;

import android.os.Handler;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import pro.bradazo.carmonitor.BradazoApp;

abstract class UpdateManager {

    private FirebaseRemoteConfig remoteConfig;

    UpdateManager() {
        remoteConfig = BradazoApp.getInstance().getFirebaseRemoteConfig();
    }

    /**
     * Implemented in child class.
     * Called after the remote config fetch completes.
     */
    protected abstract void tryUpdate();

    void checkUpdate() {

        // The Handler binds to the calling thread's Looper, so checkUpdate must run on a thread
        // that has one. The fetch itself starts 500 ms later.
        new Handler()
                .postDelayed(() -> remoteConfig
                        .fetch(60L)
                        .addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                remoteConfig.activateFetched();
                            }
                            // Runs even when the fetch fails, so the version getters then return
                            // the previously activated or default values.
                            tryUpdate();
                        }), 500);
    }

    int getRecommendedVersion() {

        return (int) remoteConfig.getLong("recommended_version");
    }

    int getMinSupportedVersion() {

        return (int) remoteConfig.getLong("min_supported_version");
    }
}
