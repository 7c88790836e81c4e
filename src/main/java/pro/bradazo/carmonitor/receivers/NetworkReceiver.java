/*
 * On connectivity and Wi-Fi broadcasts, determines whether Wi-Fi, mobile or no data network is
 * connected. It stores that as a numeric state in State and emits the local NETWORK.STATE_CHANGED
 * event, handled by EventReceiver, only when the state differs from the stored one. Along the way
 * it logs Wi-Fi supplicant and on/off changes with analytics events. It emits a TRY_OPTIMIZE event
 * while Wi-Fi is connected and a preference allows it, and on CONNECTIVITY_ACTION starts
 * ZendeskService when pending Zendesk messages are stored.
 */
package pro.bradazo.carmonitor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.R;
import pro.bradazo.carmonitor.db.ZendeskDBHelper;
import pro.bradazo.carmonitor.helpers.AnalyticsSender;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;
import pro.bradazo.carmonitor.helpers.state.State;
import pro.bradazo.carmonitor.services.ZendeskService;

public class NetworkReceiver extends BroadcastReceiver {
    public static final String TAG = NetworkReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Constants.TAG, TAG + ":onReceive() - action=" + intent.getAction());
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Connectivity is queried from ConnectivityManager rather than taken from the intent, so
        // the state calculation below works the same whichever registered action arrived.
        boolean wifi = wifiInfo != null && wifiInfo.isConnected();
        boolean mobile = mobileInfo != null && mobileInfo.isConnected();

        // This block only logs and sends analytics; any exception is swallowed so the network
        // state update below still runs.
        try {
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wInfo = wifiManager.getConnectionInfo();
                SupplicantState sState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                printLogs(wInfo, sState);

            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    Log.d(Constants.TAG, TAG + " wifi disabled");
                } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    Log.d(Constants.TAG, TAG + " wifi enabled");
                }
            }
        } catch (Exception e) {

        }

        // network state: 0 - none, 1 - wifi, 2 - mobile
        int newState;

        // Wi-Fi takes precedence when both are connected, giving 1. With only mobile connected the
        // state is 2, and with neither it is 0.
        if(wifi) {
            newState = 1;

            String key = context.getString(R.string.prefKeyNotConnectWhenWifi);
            // The preference defaults to true when unset, so TRY_OPTIMIZE is emitted on every
            // broadcast received while Wi-Fi is connected unless the setting has been turned off.
            boolean notConnectWhenWifi = BradazoApp.getPreferences().getBoolean(key, true);

            if(notConnectWhenWifi) {
                Utils.emitLocalEvent(context, ".BROADCAST_EVENT.TRY_OPTIMIZE");
            }
        }
        else newState = mobile ? 2 : 0;

        // Comparing with the stored state keeps repeated broadcasts for the same network from
        // triggering another upload and request flush in EventReceiver.
        if(State.getInstance(context).getNetworkState() != newState){
            State.getInstance(context).setNetworkState(newState);

            Utils.emitLocalEvent(context, "pro.bradazo.carmonitor.BROADCAST_EVENT.NETWORK.STATE_CHANGED");
        }

        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo network = conMgr.getActiveNetworkInfo();
            // Pending Zendesk messages are pushed only on CONNECTIVITY_ACTION with an available
            // active network, not on the Wi-Fi specific actions.
            if (network != null && network.isAvailable()) {

                boolean zendeskMessagesExist = ZendeskDBHelper.checkZendeskMessagesExist(context);
                if (zendeskMessagesExist) {
                    Log.d(TAG, "create intent upload pending zendesk messages");
                    Intent msgIntent = new Intent(context, ZendeskService.class);
                    context.startService(msgIntent);
                }
            }
        }
    }

    /**
     * A null WifiInfo is skipped. Only ASSOCIATED, COMPLETED and DISCONNECTED are logged, the last
     * two also send a Wi-Fi analytics event, and other supplicant states are ignored.
     */
    private void printLogs(WifiInfo w, SupplicantState sState){
        if(w != null) {

            String ssid = w.getSSID();

            if (SupplicantState.ASSOCIATED == sState) {
                Log.d(Constants.TAG, TAG + ":printLogs():  associated with " + ssid);

            } else if (SupplicantState.COMPLETED == sState) {
                AnalyticsSender.sendWifiConnected();
                Log.d(Constants.TAG, TAG + ":printLogs():  fully connected to " + ssid);

            } else if (SupplicantState.DISCONNECTED == sState) {
                AnalyticsSender.sendWifiDisconnected();
                Log.d(Constants.TAG, TAG + ":printLogs():  disconnected from " + ssid);
            }
        }
    }
}
