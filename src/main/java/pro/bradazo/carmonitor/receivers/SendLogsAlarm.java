/*
 * Schedules a daily inexact wake-up alarm around 08:00 whose broadcast carries the SEND_LOGS
 * action, and sends logs through Log.sendLogsToZendesk when that action is received. setAlarm and
 * stopAlarm also record in config whether the daily send is enabled.
 */
package pro.bradazo.carmonitor.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import pro.bradazo.carmonitor.BradazoApp;
import pro.bradazo.carmonitor.helpers.log.Log;

public class SendLogsAlarm extends BroadcastReceiver {

    public static final String SEND_LOGS = "SEND_LOGS";
    private static final int SEND_LOGS_REQUEST_CODE = 23;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(SEND_LOGS.equals(action)) {
            Log.sendLogsToZendesk(context);
        }
    }

    /**
     * The target, action and request code are the same on every call, so FLAG_UPDATE_CURRENT
     * yields one matching PendingIntent. That is what lets stopAlarm cancel the alarm set by
     * setAlarm. The broadcast is addressed to SystemBootReceiver with the SEND_LOGS action.
     */
    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, SystemBootReceiver.class);
        intent.setAction(SEND_LOGS);
        return PendingIntent.getBroadcast(context, SEND_LOGS_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void setAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        Calendar currDate = Calendar.getInstance();

        // Seconds and milliseconds keep their current values. At 09:30 today's 08:00 has passed,
        // so the first trigger moves to tomorrow; at 07:00 it stays today.
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);

        if (calendar.compareTo(currDate) < 0) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        alarmMgr.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                getPendingIntent(context)
        );

        BradazoApp.getConfig().saveSendLogsIntervalEnabled(true);

        // Logs are sent once immediately as well, without waiting for the first alarm.
        Log.sendLogsToZendesk(context);
    }

    public static void stopAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(getPendingIntent(context));
        BradazoApp.getConfig().saveSendLogsIntervalEnabled(false);
    }
}
