package pro.bradazo.carmonitor.receivers;

import android.content.Context;
import android.content.Intent;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;

/**
 * Starts a connection attempt when the phone has booted or is put on charge (as in a car), sets
 * the daily log alarm again after a boot when it was on, and sends the logs when the SEND_LOGS
 * alarm that SendLogsAlarm sets fires.
 */
public class SystemBootReceiver extends SendLogsAlarm {

    private static final String TAG = SystemBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(Constants.TAG, TAG + ":onReceive() - " + action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Utils.sendConnectionIntentByReason(context.getApplicationContext(), ConnectionManager.ConnectionReason.BOOT_COMPLETED);
            if (BradazoApp.getConfig().loadSendLogsIntervalEnabled()) {
                setAlarm(context);
            }
        } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
            Utils.sendConnectionIntentByReason(context.getApplicationContext(), ConnectionManager.ConnectionReason.POWER_CONNECTION);
        } else {
            super.onReceive(context, intent);
        }
    }
}
