/*
 * Schedules a repeating system alarm that broadcasts a CHECK_CONNECT intent back to this receiver,
 * which then asks for a single connection attempt with reason CONNECT_ONCE. The shared instance
 * from getInstance holds the AlarmManager and PendingIntent and is used to start and stop the
 * alarm. Instances the system creates for incoming broadcasts use the public constructor and only
 * run onReceive.
 */
package pro.bradazo.carmonitor.connection.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import pro.bradazo.carmonitor.Constants;
import pro.bradazo.carmonitor.connection.ConnectionManager;
import pro.bradazo.carmonitor.helpers.Utils;
import pro.bradazo.carmonitor.helpers.log.Log;

public class TripAlarmManager extends BroadcastReceiver {

    /**
     * 60 000 ms between alarms.
     */
    private static final long INTERVAL = 1 * 60 * 1000;
    private static final String TAG = TripAlarmManager.class.getSimpleName();
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TripAlarmManager instance = null;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;
    /**
     * Makes start and stop idempotent; a repeated call only logs an error.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Used by the system when it delivers the broadcast; its fields stay null, so only onReceive
     * may be called on such an instance.
     */
    public TripAlarmManager() {
    }

    private TripAlarmManager(Context context) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, TripAlarmManager.class);
        intent.setAction("pro.bradazo.carmonitor.INTENT_ACTION.CHECK_CONNECT");
        // An explicit intent aimed at this class with the action onReceive expects; stopAlarms
        // cancels the alarm through this same PendingIntent.
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    public static TripAlarmManager getInstance(Context context) {
        if (instance == null) {
            // The lock and second null check make concurrent first calls build one instance; the
            // first caller's context is the one used.
            synchronized (TripAlarmManager.class) {
                if (instance == null) {
                    instance = new TripAlarmManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Start checking if we need to connect
     */
    public synchronized void startAlarms() {
        if (!running.get()) {
            Log.d(Constants.TAG, TAG + " - startAlarms()");
            running.set(true);
            // ELAPSED_REALTIME counts from boot and does not wake the device; the first trigger at
            // 5 000 ms after boot is normally already past, so the first alarm comes promptly,
            // then one every 60 000 ms.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, 5 * 1000, INTERVAL, alarmIntent);
        } else {
            Log.e(Constants.TAG, TAG + " - already running");
        }
    }

    /**
     * Stop checking if we need to connect
     */
    public synchronized void stopAlarms() {
        if (running.get()) {
            Log.d(Constants.TAG, TAG + " - stopAlarms()");
            alarmMgr.cancel(alarmIntent);
            running.set(false);
        } else {
            Log.e(Constants.TAG, TAG + " - is not running");
        }
    }

    /**
     * Method that called periodically, and requests a connection attempt
     *
     * @param context {@link Context}
     * @param intent  {@link Intent}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(Constants.TAG, TAG + ":onReceive() - action=" + intent.getAction());

        // Only the CHECK_CONNECT action triggers a connection request; any other action is logged
        // as an error.
        switch (intent.getAction()) {
            case "pro.bradazo.carmonitor.INTENT_ACTION.CHECK_CONNECT":
                Utils.sendConnectionIntentByReason(context.getApplicationContext(),
                        ConnectionManager.ConnectionReason.CONNECT_ONCE);
                break;
            default:
                Log.e(Constants.TAG, TAG + ":onReceive() - action=" + intent.getAction());
        }
    }
}
