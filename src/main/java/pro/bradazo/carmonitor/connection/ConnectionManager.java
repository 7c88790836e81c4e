/*
 * Forwards local broadcasts to ConnectionManagerService by starting it with an intent that copies
 * the received action and extras. register subscribes this receiver through LocalBroadcastManager
 * to three actions, so only broadcasts sent within the app through that manager arrive. unregister
 * drops that subscription.
 */
package pro.bradazo.carmonitor.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class ConnectionManager extends BroadcastReceiver {

    /**
     * Extra keys whose string values differ from the constant names; IGNORE_OPTIMIZE_EXTRA is
     * "FORCE", for example.
     */
    public static final String IGNORE_OPTIMIZE_EXTRA = "FORCE";
    public static final String MAC_EXTRA = "MAC";
    public static final String DURATION_SECONDS_EXTRA = "DURATION";
    public static final String FREQUENCY_SECONDS_EXTRA = "FREQUENCY";
    public static final String DETECT_PROTOCOL_WITHOUT_IGNITION_CLICK = "DETECT_PROTOCOL_WITHOUT_IGNITION_CLICK";

    @Override
    public void onReceive(Context context, Intent serviceIntent) {
        // Intents without an action are dropped, since the service tells requests apart by action.
        if (serviceIntent != null && serviceIntent.getAction() != null) {
            Intent intent = new Intent(context, ConnectionManagerService.class);
            intent.setAction(serviceIntent.getAction());
            // putExtras copies every extra, such as the MAC, duration and frequency values, from
            // the broadcast to the service intent unchanged.
            intent.putExtras(serviceIntent);
            context.startService(intent);
        }
    }

    public void register(Context context) {
        final IntentFilter intentFilter = new IntentFilter();
        // Senders must use these exact strings, including the leading dot, for the filter to
        // match.
        intentFilter.addAction(".BROADCAST_EVENT.START_CONNECTION_ATTEMPT");
        intentFilter.addAction(".BROADCAST_EVENT.TRY_OPTIMIZE");
        intentFilter.addAction(".BROADCAST_EVENT.STOP_ALL_CONNECTIONS");

        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    public enum ConnectionReason {
        AR,
        BOOT_COMPLETED,
        POWER_CONNECTION,
        CONNECT_ONCE
    }

}
