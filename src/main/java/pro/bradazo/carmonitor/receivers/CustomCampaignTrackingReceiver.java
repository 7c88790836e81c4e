/*
 * Reads the install "referrer" extra, extracts its utm_campaign value and stores it as the
 * "traffic_source" Firebase Analytics user property, or only logs it when the application object
 * is not BradazoApp.
 */
package pro.bradazo.carmonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import pro.bradazo.carmonitor.BradazoApp;

public class CustomCampaignTrackingReceiver extends BroadcastReceiver {
    private static final String TAG = CustomCampaignTrackingReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.hasExtra("referrer")) {
            String referrer = intent.getStringExtra("referrer");
            Log.d(TAG, "Referrer = " + referrer);
            // The referrer is parsed as "&"-separated key=value pairs:
            // "utm_source=a&utm_campaign=spring" gives "spring". A bare "utm_campaign" gives "", a
            // referrer without that key keeps "unknown", and if the key repeats, the last one
            // wins.
            String[] referrerParams = referrer.split("&");
            String campaign = "unknown";

            for (String param : referrerParams) {
                String[] values = param.split("=");
                switch(values[0]) {
                    case "utm_campaign":
                        campaign = values.length > 1 ? values[1] : "";
                        break;
                    default:
                        break;
                }
            }

            Context appContext = context.getApplicationContext();

            // The user property is set only when the application object is BradazoApp; otherwise the
            // campaign is just logged.
            if (appContext instanceof BradazoApp) {
                ((BradazoApp) appContext.getApplicationContext()).getFirebaseAnalytics().setUserProperty("traffic_source", campaign);
            } else {
                Log.d(TAG, "Context of BroadcastReceiver.onReceive() is not of BradazoApp");
            }

            Log.d(TAG, "Install campaign = " + campaign);
        }
    }
}
